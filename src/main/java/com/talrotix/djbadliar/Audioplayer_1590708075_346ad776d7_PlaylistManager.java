/*
 * An IntentService that loads, expands and saves a playlist one intent at a time on its worker
 * thread, and reports each outcome as a local broadcast. Progress is kept as a PlaylistStatus in a
 * volatile field and also in private shared preferences, so static helpers such as readStatus can
 * query it without a reference to the service. The loaded or expanded playlist lives in a static
 * field shared across service instances; expand and save act on it, so a load or
 * setCurrentPlaylist must come first. Cancel intents are caught in onStartCommand on the main
 * thread, which flags the serializer and builder that the worker checks after each step.
 */
package com.talrotix.djbadliar;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1590708075_346ad776d7_PlaylistManager extends IntentService {

    private static final String ACTIVITY_PACKAGE = "com.talrotix.djbadliar";

    private static final String ACTION_PREFIX = ACTIVITY_PACKAGE + ".Audioplayer_1590708075_346ad776d7.PlaylistManager" + ".action.";

    private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
    private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";

    /**
     * Extras use a shorter prefix than actions and broadcasts, so extra keys cannot be built from
     * ACTION_PREFIX.
     */
    private static final String EXTRA_PREFIX = ACTIVITY_PACKAGE + ".PlaylistManager" + ".extra.";

    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    private static final String BROADCAST_PREFIX = ACTIVITY_PACKAGE + ".Audioplayer_1590708075_346ad776d7.PlaylistManager" + ".broadcast.";

    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    private static final String PREFS_NAME = ACTIVITY_PACKAGE + ".Audioplayer_1590708075_346ad776d7.PlaylistManager";

    /**
     * Outlives any one service instance; written by a successful load, a successful expand and
     * setCurrentPlaylist, and read by expand and save.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because the worker thread writes these while onStartCommand and onDestroy read or
     * set them on the main thread.
     */
    private volatile PlaylistStatus status;
    private volatile boolean cancelled;
    private volatile Playlist.Serializer loader;
    private volatile Playlist.Builder builder;

    private LocalBroadcastManager localBroadcastManager;

    public Audioplayer_1590708075_346ad776d7_PlaylistManager() {
        super(Audioplayer_1590708075_346ad776d7_PlaylistManager.class.getSimpleName());
        // Only the in-memory status starts as UNKNOWN; the persisted status keeps its last value
        // until setStatus runs.
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Puts a max age of 0, which turns off the staleness check in loadPlaylist; an intent without
     * this extra gets the one-day default instead.
     */
    static Intent createLoadIntent
            (Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1590708075_346ad776d7_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns a playlist only when the read neither failed nor was cancelled and the data is not
     * stale; every other path returns null with the status explaining why. On success it also
     * hands the playlist to AudioService before returning.
     */
    private Playlist loadPlaylist
            (String filename, long maxAgeMillisecs)
    {
        Playlist playlist = null;

        loader = new Playlist.Serializer();
        if (loader == null)
            return playlist;

        try {
            // Taken before the read, so the time the read itself takes does not count toward the
            // data's age.
            long timeNow = System.currentTimeMillis();

            loader.read(this, filename);

            // On cancel the status is left as the caller set it, a failed read is ERROR_LOADING,
            // and null is returned.
            if (!loader.isCancelled()
                    && !loader.hasFailed()) {
                // With a max age of 86400000 and a timestamp two days old, the age is 172800000,
                // which exceeds the limit, so the status becomes STALE and null is returned; a
                // negative age, meaning a timestamp in the future, is also treated as stale.
                long ageMillisecs = timeNow - loader.timestamp;

                if (maxAgeMillisecs > 0
                        && (ageMillisecs < 0
                        || ageMillisecs > maxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
            } else if (loader.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        catch (FileNotFoundException fnfe) {
            // This catch must precede the IOException one because FileNotFoundException is its
            // subclass.
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Reads the persisted status, so it reflects the last setStatus of any instance; it gives
     * UNKNOWN when nothing was ever stored.
     */
    static PlaylistStatus readStatus
            (ContextWrapper contextWrapper)
    {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences settings = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if (settings != null && settings.contains("STATUS"))
            status = PlaylistStatus.valueOf
                    (settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

        return status;
    }

    /**
     * Returns the stem shared by every action and broadcast name, since PREFS_NAME plus a dot is
     * the common start of ACTION_PREFIX and BROADCAST_PREFIX.
     */
    public static String getActionPrefix() {
        return PREFS_NAME + ".";
    }
    static void setCurrentPlaylist
            (Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename skips straight to ERROR_SAVING and an error
     * broadcast; a successful write broadcasts the filename and returns before the error lines.
     */
    private void savePlaylist
            (Playlist currentPlaylist, String filename)
    {
        if (currentPlaylist != null
                && (filename != null && !"".equals(filename))) {
            // Set again here because the expand path calls this with the status at EXPANDED;
            // onDestroy relies on SAVING to leave an ongoing write uncancelled.
            setStatus(PlaylistStatus.SAVING);

            loader = new Playlist.Serializer(currentPlaylist);
            if (loader == null)
                return;

            try {
                loader.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            }
            catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the field and the preferences together; commit writes synchronously, so readStatus
     * sees the new value once this returns.
     */
    private void setStatus
            (PlaylistStatus newStatus)
    {
        status = newStatus;

        putStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved
            (String filename)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void putStatus (String key, PlaylistStatus status) {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings == null)
            return;

        SharedPreferences.Editor editor = settings.edit();
        if (editor != null) {
            editor.putString(key, status.name());
            editor.commit();
        }
    }

    /**
     * Carries the current status name so receivers can tell which failure occurred, which means
     * setStatus must run before this; filename and playlist id are added only when non-null.
     */
    private void broadcastError
            (String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        localBroadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These three helpers read the persisted status rather than the instance field, so they work
     * from any context.
     */
    static boolean isExpanding (ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding (ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding (ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained here because every broadcast helper uses it, and onHandleIntent only runs after
        // onCreate.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // An active read or write is marked cancelled unless a save is under way, so a save is not
        // cut short; a builder still adding tracks or building is cancelled too.
        if (status != PlaylistStatus.SAVING
                && (loader != null && (loader.isReading() || loader.isWriting())))
            loader.state = Playlist.Serializer.State.CANCELLED;
        if (builder != null
                && (builder.isAddingTracks() || builder.isBuilding()))
            builder.cancel();
        super.onDestroy();
    }

    /**
     * IntentService runs this on its worker thread, handling queued intents one at a time in
     * arrival order.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent == null)
            return;

        String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            // Set before the filename check so isLoadingOrExpanding reports the load from its very
            // start.
            setStatus(PlaylistStatus.LOADING);

            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // defaults to one day
            long maxAgeMillisecs = intent.getLongExtra(
                    EXTRA_MAX_AGE_MILLISECS, 86400000L);
            if (filename == null
                    || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

            // Checked after the load because a cancel arriving meanwhile marks the loader, and
            // this status replaces whatever loadPlaylist set; cancelled is never reset, so once
            // set every later load on this instance ends here.
            if (cancelled
                    || ((loader != null && loader.isCancelled())
                    || (builder != null && builder.isCancelled()))) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            // The not-loaded broadcast carries the status loadPlaylist left, such as STALE,
            // NOT_FOUND or ERROR_LOADING.
            if (playlist == null)
                broadcastPlaylistNotLoaded(filename, null);
            else if (playlist != null) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Stored before sending so receivers that call getCurrentPlaylist get the new
                // playlist.
                currentPlaylist = playlist;
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                localBroadcastManager.sendBroadcast(broadcastIntent);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            // Builds a new playlist from the current one's metadata plus four string-array
            // resources whose ids arrive as extras, defaulting to 0 when absent.
            setStatus(PlaylistStatus.EXPANDING);

            Playlist currentPlaylist = Audioplayer_1590708075_346ad776d7_PlaylistManager.currentPlaylist;
            if (currentPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            // Kept so the error broadcasts below can name the source playlist even after the
            // static field is replaced.
            String sourcePlaylistId = currentPlaylist.id;
            int filesArrayId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesArrayId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsArrayId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesArrayId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String saveToFilename = intent.getStringExtra(EXTRA_FILENAME);
            boolean saveAfterExpanding = false;
            // A null filename passes this check, so saving may still be requested; savePlaylist
            // then rejects the null name with ERROR_SAVING.
            if (!"".equals(saveToFilename))
                saveAfterExpanding =
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, saveAfterExpanding);

            Playlist newPlaylist = null;
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, currentPlaylist.id);
            } else {
                Resources resources = getResources();

                if (resources != null) {
                    builder = new Playlist.Builder(currentPlaylist.id, currentPlaylist.title);

                    if (builder != null) {
                        String[] filesArray = resources.getStringArray(filesArrayId);
                        String[] titlesArray = resources.getStringArray(titlesArrayId);
                        String[] descriptionsArray = resources.getStringArray(descriptionsArrayId);
                        String[] trackTypesArray = resources.getStringArray(trackTypesArrayId);

                        builder.description = currentPlaylist.description;
                        builder.album = currentPlaylist.album;
                        builder.artist = currentPlaylist.artist;
                        builder.artwork = currentPlaylist.artwork;

                        newPlaylist = builder.addTracks(filesArray, titlesArray, descriptionsArray,
                                trackTypesArray).build();
                    }
                }
            }

            // A cancel that arrives during building takes priority over any playlist the builder
            // returned.
            if (builder != null && builder.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, sourcePlaylistId);
                return;
            }

            // On success the status becomes EXPANDED, AudioService is told, the static playlist is
            // replaced and the broadcast sent; a requested save then moves the status on to SAVED
            // or ERROR_SAVING.
            if (newPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(newPlaylist);
                if (newPlaylist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    Audioplayer_1590708075_346ad776d7_PlaylistManager.currentPlaylist = newPlaylist;
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                }
                if (saveAfterExpanding)
                    savePlaylist(newPlaylist, saveToFilename);
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, sourcePlaylistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // Acts on the static current playlist; with none loaded, savePlaylist ends in
            // ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);

            Playlist currentPlaylist = Audioplayer_1590708075_346ad776d7_PlaylistManager.currentPlaylist;
            String filename = intent.getStringExtra(EXTRA_FILENAME);

            savePlaylist(currentPlaylist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // cancelling is handled in onStartCommand
        }
    }

    private void broadcastPlaylistNotLoaded
            (String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, so a cancel reaches
     * work already in progress; the cancel intent is still queued by super and does nothing in
     * onHandleIntent.
     */
    @Override
    public int onStartCommand
            (Intent intent, int flags, int startId)
    {
        if (intent != null
                && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null)
                loader.state = Playlist.Serializer.State.CANCELLED;
            if (builder != null)
                builder.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
