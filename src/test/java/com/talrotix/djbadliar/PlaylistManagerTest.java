/*
 * Parameterized over two playlist manager classes whose static methods differ in name, so the test
 * reaches them by reflection, by name and argument count. Each test builds start intents from the
 * manager's own action prefix, and the extras share one key prefix. The test then runs Host until
 * the named broadcast arrives and checks its extras, the manager's static current playlist and the
 * files that Playlist.Serializer reads back. Because the current playlist is static, setUp clears
 * it before every test.
 */
package com.talrotix.djbadliar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.ContextWrapper;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

/**
 * Each job on both playlist managers, through their own actions, extras and broadcasts.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extra keys use this one prefix for both managers; actions and broadcasts use each manager's
     * own prefix.
     */
    private static final String EXTRA = "com.talrotix.djbadliar.PlaylistManager.extra.";

    @Parameters(name = "{0}")
    public static List<Object[]> managers() {
        return Arrays.asList(new Object[][] {
                {Audioplayer_1590681232_ac2c38a3b6_PlaylistManager.class, "getStatus", "isLoading", "isSaving"},
                {Audioplayer_1590708075_346ad776d7_PlaylistManager.class, "readStatus", "isLoadingOrExpanding", "isSavingOrExpanding"}});
    }

    private final Class<?> manager;
    private final String[] statusCalls;
    private final String prefix;
    private Host host;

    public PlaylistManagerTest(Class<?> manager, String status, String loading, String saving) throws Exception {
        this.manager = manager;
        // Index 0 reads the status; indexes 1 to 3 are the boolean checks that
        // statusCallsAnswerFromTheStoredStatus goes through in this order.
        this.statusCalls = new String[] {status, "isExpanding", loading, saving};
        // getActionPrefix is static, so it is invoked with no receiver.
        this.prefix = (String) manager.getMethod("getActionPrefix").invoke(null);
    }

    private Object call(String name, Object... args) throws Exception {
        // The first declared method with a matching name and parameter count is taken; argument
        // types are not compared.
        for (Method method : manager.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                // The receiver is null because only static methods are called this way.
                return method.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    private Intent intent(String action, String filename) {
        // The explicit component lets both Android and Host.start route the intent to this manager
        // class.
        return new Intent(prefix + "action." + action, null, host.app, manager).putExtra(EXTRA + "FILENAME", filename);
    }

    private Intent send(Intent intent, String answer) {
        return host.send(intent, prefix + "broadcast." + answer);
    }

    private String status(Intent broadcast) {
        return broadcast.getStringExtra(EXTRA + "STATUS");
    }

    private Intent expand(String filename) {
        return intent("EXPAND", filename)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_1590681232_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_1590681232_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_1590681232_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_1590681232_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", filename != null);
    }

    private static Playlist playlist(String... files) {
        Playlist.Builder builder = new Playlist.Builder("set-1", "Set one");
        builder.description = "Friday";
        builder.artwork = "cover.png";
        builder.artist = "DJ";
        builder.album = "Live";
        // The same array is passed for all four track fields, so every field of a track is its
        // file name. For example, playlist("a.wav") has one track whose title, url, description
        // and type are all "a.wav".
        return builder.addTracks(files, files, files, files).build();
    }

    private static String describe(Playlist p) {
        // Flattens the header fields and every track, in order, into one string, so two playlists
        // can be compared by value.
        StringBuilder text = new StringBuilder(p.id + "|" + p.title + "|" + p.description + "|" + p.artwork
                + "|" + p.artist + "|" + p.album);
        for (AudioItem track : p.tracks) {
            text.append("|").append(track.title).append(",").append(track.url).append(",")
                    .append(track.description).append(",").append(track.type);
        }
        return text.toString();
    }

    private Playlist readBack(String filename) throws Exception {
        Playlist.Serializer serializer = new Playlist.Serializer();
        // Reads the named file from the app's files directory before the playlist is built from
        // it.
        serializer.read(host.app, filename);
        return serializer.getPlaylist(host.app);
    }

    @Before
    public void setUp() throws Exception {
        host = new Host();
        host.listen(prefix + "broadcast.PLAYLIST_LOADED", prefix + "broadcast.PLAYLIST_NOT_LOADED",
                prefix + "broadcast.PLAYLIST_EXPANDED", prefix + "broadcast.PLAYLIST_SAVED", prefix + "broadcast.ERROR");
        // The cast makes the varargs a one-element array holding null; a bare null would be taken
        // as the array itself and break args.length.
        call("setCurrentPlaylist", (Playlist) null);
    }

    @Test
    public void loadReadsFreshPlaylistsAndReportsMissingEmptyAndStaleOnes() throws Exception {
        new Playlist.Serializer(playlist("a.wav", "b.wav")).write(host.app, "saved");
        Intent loaded = send((Intent) call("createLoadIntent", host.app, "saved"), "PLAYLIST_LOADED");
        assertEquals("set-1", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(describe(playlist("a.wav", "b.wav")), describe((Playlist) call("getCurrentPlaylist")));
        assertEquals(PlaylistStatus.FRESH, call(statusCalls[0], host.app));

        assertEquals("NOT_FOUND", status(send((Intent) call("createLoadIntent", host.app, "missing"), "PLAYLIST_NOT_LOADED")));
        // An empty filename is answered on the ERROR broadcast, while a missing file is answered
        // with PLAYLIST_NOT_LOADED.
        assertEquals("ERROR_LOADING", status(send((Intent) call("createLoadIntent", host.app, ""), "ERROR")));
        // Sleeping 5 ms makes the saved file older than the 1 ms maximum age given next, so it
        // counts as stale.
        Thread.sleep(5);
        assertEquals("STALE", status(send(intent("LOAD", "saved").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L), "PLAYLIST_NOT_LOADED")));
        // Mode 0 is private; a file holding a single byte is not a readable playlist.
        try (OutputStream out = host.app.openFileOutput("broken", 0)) {
            out.write(1);
        }
        // A file that cannot be read is answered with PLAYLIST_NOT_LOADED and ERROR_LOADING, not
        // with the ERROR broadcast.
        assertEquals("ERROR_LOADING", status(send((Intent) call("createLoadIntent", host.app, "broken"), "PLAYLIST_NOT_LOADED")));
    }

    @Test
    public void expandAddsTheArraysTracksKeepsTheDetailsAndSaves() throws Exception {
        call("setCurrentPlaylist", playlist());
        // Two answers are expected here, so the intent goes in directly instead of through send,
        // after the list is cleared.
        host.broadcasts.clear();
        host.app.startService(expand("expanded"));
        // Saving follows the expansion, so once SAVED has arrived, EXPANDED must already be in the
        // list.
        assertTrue(host.runUntilReceived(prefix + "broadcast.PLAYLIST_SAVED"));
        assertTrue(host.received(prefix + "broadcast.PLAYLIST_EXPANDED") != null);

        Playlist expanded = (Playlist) call("getCurrentPlaylist");
        // The expanded playlist must be the very instance that AudioService holds, not a copy.
        assertSame(expanded, ReflectionHelpers.getStaticField(AudioService.class, "playlist"));
        String[] urls = host.app.getResources().getStringArray(R.array.playlist_1590681232_files);
        assertEquals(urls.length, expanded.tracks.size());
        assertEquals(urls[1], expanded.tracks.get(1).url);
        assertEquals(host.app.getResources().getStringArray(R.array.playlist_1590681232_titles)[1], expanded.tracks.get(1).title);
        // The original playlist has no tracks, so its description is the header alone. Matching it
        // as a prefix shows the header fields survive the expansion unchanged.
        assertEquals(describe(playlist()), describe(expanded).substring(0, describe(playlist()).length()));
        assertEquals(describe(expanded), describe(readBack("expanded")));

        call("setCurrentPlaylist", (Playlist) null);
        // With no current playlist the expansion fails with ERROR_EXPANDING; expand(null) asks for
        // no save, so only this error is expected.
        assertEquals("ERROR_EXPANDING", status(send(expand(null), "ERROR")));
    }

    @Test
    public void saveWritesTheCurrentPlaylistOrReportsWhatIsMissing() throws Exception {
        call("setCurrentPlaylist", playlist("c.wav"));
        assertEquals("mine", send(intent("SAVE", "mine"), "PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals(describe(playlist("c.wav")), describe(readBack("mine")));

        // A missing filename fails the save even though a current playlist is set.
        assertEquals("ERROR_SAVING", status(send(intent("SAVE", null), "ERROR")));
        call("setCurrentPlaylist", (Playlist) null);
        assertEquals("ERROR_SAVING", status(send(intent("SAVE", "mine"), "ERROR")));
    }

    @Test
    public void cancelEndsALoadOrAnExpansionUnderWay() throws Exception {
        new Playlist.Serializer(playlist("a.wav")).write(host.app, "saved");
        // Both starts are delivered to the same instance before the looper runs, so CANCEL arrives
        // while the load is still under way.
        host.start((Intent) call("createLoadIntent", host.app, "saved"));
        host.start(intent("CANCEL", null));
        assertTrue(host.runUntilReceived(prefix + "broadcast.ERROR"));
        assertEquals("CANCELLED_LOADING", status(host.received(prefix + "broadcast.ERROR")));
        assertNull(host.received(prefix + "broadcast.PLAYLIST_LOADED"));

        // Waits until the manager has stopped itself and been destroyed, so the expansion below
        // starts on a new instance; the result is not checked.
        host.runUntil(() -> !host.services.containsKey(manager));
        host.broadcasts.clear();
        call("setCurrentPlaylist", playlist());
        host.start(expand(null));
        host.start(intent("CANCEL", null));
        assertTrue(host.runUntilReceived(prefix + "broadcast.ERROR"));
        assertEquals("CANCELLED_EXPANDING", status(host.received(prefix + "broadcast.ERROR")));
    }

    @Test
    public void statusCallsAnswerFromTheStoredStatus() throws Exception {
        call("setCurrentPlaylist", playlist("c.wav"));
        send(intent("SAVE", "mine"), "PLAYLIST_SAVED");
        // The status calls get a Context other than the one the manager ran under, so they must
        // answer from the stored status.
        ContextWrapper fresh = new ContextWrapper(host.app);
        assertEquals(PlaylistStatus.SAVED, call(statusCalls[0], fresh));
        // The preferences name is the action prefix without its final character.
        String prefs = prefix.substring(0, prefix.length() - 1);
        // Rows follow the stored statuses EXPANDING, LOADING and SAVING; columns follow
        // isExpanding, the loading check and the saving check. For example, a stored LOADING gives
        // false, true, false, while EXPANDING makes all three true.
        boolean[][] expected = {{true, true, true}, {false, true, false}, {false, false, true}};
        String[] stored = {"EXPANDING", "LOADING", "SAVING"};
        for (int i = 0; i < stored.length; i++) {
            // commit writes synchronously, so the next status call already sees the new value.
            host.app.getSharedPreferences(prefs, 0).edit().putString("STATUS", stored[i]).commit();
            for (int j = 0; j < 3; j++) {
                assertEquals(stored[i] + " " + statusCalls[j + 1], expected[i][j], call(statusCalls[j + 1], fresh));
            }
        }
    }
}
