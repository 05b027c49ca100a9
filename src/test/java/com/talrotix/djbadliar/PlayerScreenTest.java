/*
 * Runs the same player-screen scenarios against each of two screen classes, with a new local media
 * server and Host for every test. Tests open the screen through Host.launch, tap or long-press
 * rows found through Host.rows and Host.list, and wait on services and the main looper with
 * runUntil. Downloads are made to stall or fail by setting Host.hold and Host.failing between
 * steps. Track metadata and lookup failures are staged on ShadowMediaMetadataRetriever before a
 * long press asks for a report.
 */
package com.talrotix.djbadliar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlayerScreenTest {

    /**
     * Each run is named after its screen class.
     */
    @Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][] {
                {Audioplayer_1590681232_ac2c38a3b6.class, "playlist_1590681232_ac2c38a3b6", "audio_cache_1590681232_ac2c38a3b6", 3},
                {Audioplayer_1590708075_346ad776d7.class, "playlist_1590708075_346ad776d7", "audio_cache_1590708075_346ad776d7", 2}});
    }

    private final Class<? extends PlayerActivity> screen;
    private final String playlistFile;
    private final String cacheFile;
    private final int trackCount;
    private HttpServer media;
    private Host host;

    public PlayerScreenTest(Class<? extends PlayerActivity> screen, String playlistFile, String cacheFile, int trackCount) {
        this.screen = screen;
        this.playlistFile = playlistFile;
        this.cacheFile = cacheFile;
        this.trackCount = trackCount;
    }

    @Before
    public void setUp() throws Exception {
        // The media server is started before the screen can ask for any file, and it is stopped in
        // tearDown so port 8765 is free for the next test.
        media = Host.serveMedia();
        host = new Host();
    }

    @After
    public void tearDown() {
        media.stop(0);
    }

    @Test
    public void openingExpandsSavesAndListsThePlaylistThenLoadsItBack() {
        Activity first = host.launch(screen);
        assertEquals(trackCount, Host.rows(first).size());
        // The playlist is saved in the background, so the test waits for the file instead of
        // checking at once.
        assertTrue(host.runUntil(() -> first.getFileStreamPath(playlistFile).exists()));
        assertTrue(AudioCacheService.getCache(cacheFile) != null);

        // A second launch of the same screen must show the rows of the first, now loaded from the
        // saved file.
        Activity second = host.launch(screen);
        assertEquals(Host.rows(first), Host.rows(second));
    }

    private String row(Activity activity, int position) {
        return Host.rows(activity).get(position);
    }

    private void tap(Activity activity, int position) {
        // Laying the list out first makes sure the row views exist before getChildAt is used.
        Host.rows(activity);
        Host.list(activity).getChildAt(position).performClick();
    }

    @Test
    public void tappingPlaysCancelsAndShowsFailures() {
        PlayerActivity activity = host.launch(screen);
        AudioService audio = host.service(AudioService.class);
        tap(activity, 0);
        assertTrue(host.runUntil(() -> audio.player.isPlaying()));
        // The foreground notification of the playing service must carry the screen's title.
        assertEquals(activity.getTitle(),
                shadowOf(audio).getLastForegroundNotification().extras.getString("android.title"));

        // With a latch of 1 the server holds every request. The second tap on row 1 comes while
        // its download is still waiting, and the later assertion shows that this tap cancels it.
        Host.hold = new CountDownLatch(1);
        tap(activity, 1);
        tap(activity, 1);
        // Delivers every queued start without waiting for a condition, before the held request is
        // released.
        host.runUntil(() -> true);
        Host.hold.countDown();
        assertTrue(host.runUntil(() -> row(activity, 1).endsWith(activity.getString(R.string.download_cancelled))));

        // From here the server answers 404, so the next download of row 1 must end as failed.
        Host.failing = true;
        tap(activity, 1);
        assertTrue(host.runUntil(() -> row(activity, 1).endsWith(activity.getString(R.string.download_failed))));
    }

    private String waitForReport(Activity activity, int position) {
        Host.rows(activity);
        Host.list(activity).getChildAt(position).performLongClick();
        // A long press first shows a progress dialog, which an alert dialog replaces once the
        // report is ready.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(host.runUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing()));
        Dialog report = ShadowDialog.getLatestDialog();
        return ((TextView) report.findViewById(R.id.report_fields)).getText().toString();
    }

    @Test
    public void longPressReportsTrackInfoAndSendsIt() {
        PlayerActivity activity = host.launch(screen);
        AudioService audio = host.service(AudioService.class);
        tap(activity, 0);
        assertTrue(host.runUntil(() -> audio.player.isPlaying()));
        AudioItem track = activity.getCurrentPlaylist().tracks.get(0);
        String path = activity.cacheManager.getFilePath(track.url);
        // The staged metadata is keyed by the cached file's path, so only a track that was
        // downloaded gets it.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Nightshift");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_GENRE, "House");

        // Fields with no staged metadata come out as empty strings in the report text.
        assertEquals(activity.getString(R.string.report_fields, track.title, "Nightshift", "", "House", track.url),
                waitForReport(activity, 0));
        // Showing the report is expected to stop playback.
        assertTrue(host.runUntil(() -> !audio.player.isPlaying()));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.runUntil(() -> true);
        // The positive button starts a chooser; the ACTION_SEND intent it wraps is read from
        // EXTRA_INTENT.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("Artist: Nightshift"));

        // No metadata was staged for track 1, so every metadata field in its report is empty.
        AudioItem uncached = activity.getCurrentPlaylist().tracks.get(1);
        assertEquals(activity.getString(R.string.report_fields, uncached.title, "", "", "", uncached.url),
                waitForReport(activity, 1));

        // Makes the retriever throw for the cached file, so the next long press on row 0 must end
        // in the toast instead of a report.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(path), new IllegalArgumentException());
        Host.list(activity).getChildAt(0).performLongClick();
        assertTrue(host.runUntil(() -> activity.getString(R.string.unable_to_get_track_info).equals(ShadowToast.getTextOfLatestToast())));
        assertNull(shadowOf(activity).getDialogById(3));
    }
}
