/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread,
 * picking the job from the intent action. Each job records its progress as a PlaylistStatus, both
 * in a field and in private SharedPreferences. The static getStatus, isLoading, isExpanding and
 * isSaving helpers read it back from any context without binding, and each job reports its outcome
 * through local broadcasts. The loaded or expanded playlist lives in a static field that outlives
 * the service and is also handed to AudioService. Expand and save work on that stored playlist, so
 * a load or a call to setCurrentPlaylist must come first. Cancel requests arrive through
 * onStartCommand on the main thread and flag the running Serializer or Builder, which the worker
 * checks after each step.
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

public class Audioplayer_1590681232_ac2c38a3b6_PlaylistManager extends IntentService {

    /** Name of the shared preferences; also the prefix of intent actions and broadcasts **/
    private static final String PACKAGE_NAME =
            "com.talrotix.djbadliar.Audioplayer_1590681232_ac2c38a3b6.PlaylistManager";

    /**
     * Every action and broadcast name is PACKAGE_NAME plus a dot plus a suffix. Calling this from
     * static initializers below works because PACKAGE_NAME is a compile-time constant; a
     * non-constant value declared after its users would still be null here.
     */
    public static String getActionPrefix() {
        return PACKAGE_NAME + ".";
    }

    /** Intent Action - Load playlist into memory **/
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";

    /** Intent Action - Save a playlist **/
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";

    /** Intent Action - Expand a playlist **/
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";

    /** Intent Action - Cancel an operation **/
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    // Extra values for Intents
    public static final String EXTRA_VAL_FILENAME =   "com.talrotix.djbadliar.PlaylistManager.extra.FILENAME";
    /**
     * Max. time to allow for cached playlist to remain 'fresh' in milliseconds.
     * Default is 1 day.
     */
    public static final String EXTRA_VAL_MAX_AGE_MILLISECS =   "com.talrotix.djbadliar.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Default max. time to allow for cached playlist to remain 'fresh' in milliseconds.
     * Default is 1 day.
     */
    public static final long DEFAULT_MAX_AGE_MILLISECS = 24L * 3600L * 1000L;


    /**
     * These extras use their own prefix, not PACKAGE_NAME. The four resource ids are read with
     * getIntExtra and default to 0, which names no resource, so an EXPAND intent must supply all
     * four string-array ids.
     */
    public static final String EXTRA_VAL_PLAYLIST_ID      =   "com.talrotix.djbadliar.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_VAL_FILES_RES_ID     =   "com.talrotix.djbadliar.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_VAL_TITLES_RES_ID    =   "com.talrotix.djbadliar.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_VAL_DESCRIPTIONS_RES_ID   =   "com.talrotix.djbadliar.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_VAL_TRACK_TYPES_RES_ID    =   "com.talrotix.djbadliar.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Indicates whether the expanded playlist should be saved.
     * Default is not saved.
     */
    public static final String EXTRA_VAL_SAVE_AFTER_EXPANDING =    "com.talrotix.djbadliar.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /** broadcast - Playlist loaded. Intent contains EXTRA_VAL_PLAYLIST_ID **/
    public static final String ACTION_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    /** broadcast - Playlist not loaded. **/
    public static final String ACTION_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

    /** broadcast - Playlist expanded. Intent contains EXTRA_VAL_PLAYLIST_ID **/
    public static final String ACTION_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

    /** broadcast - Playlist saved. Intent contains EXTRA_VAL_FILENAME **/
    public static final String ACTION_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";

    /** broadcast - Error. Intent contains EXTRA_VAL_STATUS and may contain EXTRA_VAL_PLAYLIST_ID and/or EXTRA_VAL_FILENAME **/
    public static final String ACTION_ERROR = getActionPrefix() + "broadcast.ERROR";

    /** broadcast/error - EXTRA_VAL contains the name of the current PlaylistStatus. **/
    public static final String EXTRA_VAL_STATUS = "com.talrotix.djbadliar.PlaylistManager.extra.STATUS";

    /**
     * Created in onCreate; every broadcast method depends on it.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * Mirrors the last value passed to setStatus. It is volatile because onDestroy reads it on the
     * main thread while the worker writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The Serializer and Builder of the most recent job, kept in fields so onStartCommand and
     * onDestroy can cancel them from the main thread while the worker is using them.
     */
    private volatile Playlist.Serializer loader;
    private volatile Playlist.Builder expander;

    /**
     * Set only by a CANCEL intent in onStartCommand; the load and expand branches read it on the
     * worker thread.
     */
    private volatile boolean cancelled;

    // Static so that the playlist outlives the service instance.
    private static Playlist currentPlaylist;

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audioplayer_1590681232_ac2c38a3b6_PlaylistManager() {
        super("Audioplayer_1590681232_ac2c38a3b6_PlaylistManager");
    }

    /**
     * Creates an intent that makes this service load the given playlist file.
     *
     * @param context The context of the calling component
     * @param filename File containing the playlist
     *
     * @return Intent to be used to launch this service
     */
    static Intent createLoadIntent(final Context context, final String filename) {

        // An explicit intent with this class as the component, so it starts this service directly
        // and is matched by ACTION_LOAD in onHandleIntent.
        Intent rc = new Intent(Audioplayer_1590681232_ac2c38a3b6_PlaylistManager.ACTION_LOAD,
                null, context, Audioplayer_1590681232_ac2c38a3b6_PlaylistManager.class);
        rc.putExtra(Audioplayer_1590681232_ac2c38a3b6_PlaylistManager.EXTRA_VAL_FILENAME, filename);
        // A value of 0 disables the check for a stale playlist
        rc.putExtra(Audioplayer_1590681232_ac2c38a3b6_PlaylistManager.EXTRA_VAL_MAX_AGE_MILLISECS, 0L);
        return rc;
    }

    /**
     * Loads the playlist from the given file.
     * If maxAgeMilliSecs is positive and the file is older than that, the playlist is stale
     * and not loaded.
     *
     * @param filename File containing playlist info
     * @return the loaded playlist, or null if it is stale, missing, failed to load or was cancelled
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMilliSecs) {
        // The Serializer is stored in the field before reading so that a CANCEL arriving during
        // read() can mark it cancelled.
        loader = new Playlist.Serializer();
        Playlist rc = null;
        if (loader != null) {
            try {
                // The current time is taken before the read, so the age is measured from when the
                // load started.
                final long now = System.currentTimeMillis();
                loader.read(this, filename);
                // On cancel the status is left unchanged for the caller to report, and a failed
                // read is ERROR_LOADING. Either way null is returned.
                if (!(loader.isCancelled() || loader.hasFailed())) {
                    // Example: maxAgeMilliSecs is 86,400,000 (one day) and the file is 25 hours
                    // old, so ageMillis is 90,000,000 and the playlist is STALE. A negative age,
                    // meaning a timestamp in the future, is also STALE. A max age of 0 or less
                    // skips the check entirely.
                    final long ageMillis = now - loader.timestamp;
                    if (maxAgeMilliSecs > 0L &&
                            (ageMillis < 0L || ageMillis > maxAgeMilliSecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        rc = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService gets the playlist here on the worker thread, before
                        // onHandleIntent stores it as currentPlaylist.
                        AudioService.onPlaylistLoaded(rc);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (final FileNotFoundException e) {
                // STALE, NOT_FOUND and ERROR_LOADING all return null; onHandleIntent then puts the
                // status name into ACTION_PLAYLIST_NOT_LOADED.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return rc;
    }

    /**
     * Works from any context, since it reads the same private preferences file that saveStatus
     * writes. A missing key gives UNKNOWN. The stored text is only ever written as a
     * PlaylistStatus name, which valueOf needs; any other text would make it throw
     * IllegalArgumentException.
     */
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus rc = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PACKAGE_NAME, MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                final String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                rc = PlaylistStatus.valueOf(statusName);
            }
        }
        return rc;
    }

    static void setCurrentPlaylist(final Playlist pl) {
        Audioplayer_1590681232_ac2c38a3b6_PlaylistManager.currentPlaylist = pl;
    }

    /**
     * A null or empty filename, or no playlist, skips writing and goes straight to ERROR_SAVING
     * plus an error broadcast; filename may be null in that broadcast.
     */
    private void savePlaylist(final Playlist pl, String filename) {
        boolean saved = false;
        if (pl != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.Serializer(pl);
            if (loader == null) {
                return;
            }
            try {
                loader.write(this, filename);
                saved = true;
                // SAVED is stored before the broadcast, so a receiver that calls getStatus sees
                // the final state.
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                // A write failure leaves saved false, so the block below reports ERROR_SAVING.
                e.printStackTrace();
            }
        }

        if (saved == false) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Keeps the field and the stored copy in step. broadcastError reads the field, so callers set
     * the status before broadcasting an error.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(final String filename) {

        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        // LocalBroadcastManager matches these intents through IntentFilter, so receivers must list
        // CATEGORY_DEFAULT in their filter as well as the action.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_VAL_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    private void saveStatus(final String key, final PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PACKAGE_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit() writes synchronously, so the stored status is in place before any
                // broadcast that follows.
                editor.commit();
            }
        }
        return;
    }

    private void broadcastError(final String filename, final String playlist_id) {

        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends whatever status the caller set just before, for example CANCELLED_LOADING or
        // ERROR_SAVING.
        intent.putExtra(EXTRA_VAL_STATUS, status.name());

        if (filename != null) {
            intent.putExtra(EXTRA_VAL_FILENAME, filename);
        }

        if (playlist_id != null) {
            intent.putExtra(EXTRA_VAL_PLAYLIST_ID, playlist_id);
        }

        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return Audioplayer_1590681232_ac2c38a3b6_PlaylistManager.currentPlaylist;
    }

    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoading(final ContextWrapper contextWrapper) {
        final PlaylistStatus psStatus = getStatus(contextWrapper);
        // EXPANDING counts as loading here and as saving in isSaving, since an expand may end with
        // a save.
        return ((psStatus == PlaylistStatus.LOADING) || (psStatus == PlaylistStatus.EXPANDING));
    }

    static boolean isSaving(final ContextWrapper contextWrapper) {
        final PlaylistStatus psStatus = getStatus(contextWrapper);
        return ((psStatus == PlaylistStatus.SAVING) || (psStatus == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must run before onHandleIntent, because every job ends in a broadcast through this
        // manager.
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stop any loading or expanding
        // Never interrupt a save operation
        final boolean isSaving = (status == PlaylistStatus.SAVING);
        // Only the Serializer is spared during SAVING; a running Builder is cancelled whatever the
        // status.
        if (!isSaving) {
            if (loader != null) {
                if ((loader.isReading() || loader.isWriting())) {
                    // Sets the state directly, the same way onStartCommand cancels the Serializer;
                    // loadPlaylist then sees isCancelled().
                    loader.state = Playlist.Serializer.State.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isAddingTracks() || expander.isBuilding()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored first, so isLoading is true for the whole read.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_VAL_FILENAME);
                // A missing extra means a one-day limit; createLoadIntent passes 0, which turns
                // the age check off.
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_VAL_MAX_AGE_MILLISECS,
                        DEFAULT_MAX_AGE_MILLISECS);
                boolean loaded = false;
                Playlist playlist = null;
                // An empty or missing filename is reported as ERROR_LOADING without touching the
                // file system.
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMilliSecs);
                    // Any of three cancel signals turns the result into CANCELLED_LOADING: the
                    // service flag, a cancelled Serializer, or a cancelled Builder.
                    if (!cancelled && !(loader != null && loader.isCancelled()) && !(expander != null && expander.isCancelled())) {
                        loaded = (playlist !=  null);

                        if (loaded) {
                            if (playlist != null) {
                                Intent intent1 = new Intent();
                                intent1.setAction(ACTION_PLAYLIST_LOADED);
                                intent1.addCategory(Intent.CATEGORY_DEFAULT);
                                // The playlist is stored before the broadcast, so receivers that
                                // call getCurrentPlaylist get the new one.
                                setCurrentPlaylist(playlist);
                                intent1.putExtra(EXTRA_VAL_FILENAME, filename);
                                intent1.putExtra(EXTRA_VAL_PLAYLIST_ID, playlist.id);
                                broadcaster.sendBroadcast(intent1);
                            }
                        } else {
                            Intent intent1 = new Intent();
                            intent1.setAction(ACTION_PLAYLIST_NOT_LOADED);
                            intent1.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status here is the one loadPlaylist set, such as STALE,
                            // NOT_FOUND or ERROR_LOADING.
                            intent1.putExtra(EXTRA_VAL_STATUS, status.name());
                            intent1.putExtra(EXTRA_VAL_FILENAME, filename);
                            broadcaster.sendBroadcast(intent1);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from the playlist an earlier load, expand or setCurrentPlaylist
                // left in the static field.
                final Playlist orig_playlist = getCurrentPlaylist();
                boolean expanded = false;
                Playlist expandedPlaylist = null;
                String orig_id = null;
                if (orig_playlist != null) {
                    orig_id = orig_playlist.id;
                    final int files_resid = intent.getIntExtra(EXTRA_VAL_FILES_RES_ID, 0);
                    final int titles_resid = intent.getIntExtra(EXTRA_VAL_TITLES_RES_ID, 0);
                    final int descs_resid = intent.getIntExtra(EXTRA_VAL_DESCRIPTIONS_RES_ID, 0);
                    final int types_resid = intent.getIntExtra(EXTRA_VAL_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_VAL_FILENAME);
                    // A null filename passes this test; savePlaylist then rejects it and reports
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(filename))
                            && intent.getBooleanExtra(EXTRA_VAL_SAVE_AFTER_EXPANDING, false);
                    // A cancel that arrived before this job started stops it before any resources
                    // are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, orig_id);
                    } else if (orig_playlist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The Builder gets the original id and title, and the lines below copy
                            // over the original's description, artwork, artist and album; only the
                            // tracks come from the resource arrays.
                            expander = new Playlist.Builder(orig_playlist.id, orig_playlist.title);

                            if (expander != null) {
                                final String[] files = resources.getStringArray(files_resid);
                                final String[] titles = resources.getStringArray(titles_resid);
                                final String[] descs = resources.getStringArray(descs_resid);
                                final String[] types = resources.getStringArray(types_resid);

                                expander.description = orig_playlist.description;
                                expander.artwork = orig_playlist.artwork;
                                expander.artist = orig_playlist.artist;
                                expander.album = orig_playlist.album;
                                expandedPlaylist = expander.addTracks(files, titles, descs, types).build();
                            }
                        }
                    }

                    // Checked after build(), so a cancel that arrived during addTracks or build is
                    // reported as CANCELLED_EXPANDING instead of a result.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, orig_id);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService receives the expanded playlist before currentPlaylist is
                        // replaced with it.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        expanded = true;

                        if (expanded) {
                            if (expandedPlaylist != null) {
                                Intent intent1 = new Intent();
                                intent1.setAction(ACTION_PLAYLIST_EXPANDED);
                                intent1.addCategory(Intent.CATEGORY_DEFAULT);
                                setCurrentPlaylist(expandedPlaylist);
                                intent1.putExtra(EXTRA_VAL_PLAYLIST_ID, expandedPlaylist.id);
                                broadcaster.sendBroadcast(intent1);
                            }
                        }

                        // The status moves on from EXPANDED to SAVING and then to SAVED or
                        // ERROR_SAVING, and a second broadcast reports the save result.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, orig_id);
                    }
                } else {
                    // Reached when no current playlist exists; the error broadcast then carries
                    // neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is currently stored; with none, savePlaylist reports
                // ERROR_SAVING.
                final Playlist pl = getCurrentPlaylist();
                final String filename = intent.getStringExtra(EXTRA_VAL_FILENAME);
                savePlaylist(pl, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // no-op
                // This action is processed in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int id) {
        // IntentService runs onStartCommand on the main thread for each start request but handles
        // intents one at a time on its worker. Handling CANCEL here is what lets it reach a load
        // or expand that is still running.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Unlike the Serializer and Builder, this flag is set whether or not a job is
                // running, and onHandleIntent checks it before each later load or expand.
                cancelled = true;
                if (loader != null) {
                    loader.state =
                            Playlist.Serializer.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service also runs onDestroy, which applies the same cancellation to
                // the loader and expander.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, id);
    }
}
