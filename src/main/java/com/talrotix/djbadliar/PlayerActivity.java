/*
 * Base of both player screens: it starts and binds the audio cache service, listens for playlist
 * and cache broadcasts, and asks the subclass's playlist manager to load the playlist file.
 * Replies fill the adapter's track list or, on a first start, trigger an expand from string
 * arrays. A row tap goes to onTrackClicked, which cancels a running download or loads through
 * TrackLoader; a long press reads the track's tags behind a progress dialog with a timeout.
 * Subclasses supply playlist storage and callbacks, which lead back into play, fillReportForm,
 * shareReport and stopWaitingForTrackInfo.
 */
package com.talrotix.djbadliar;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Collections;
import java.util.List;

/**
 * What the two player screens share: the track list, the audio cache connection, the playlist
 * manager's replies, playback and the track report dialogs (2: the report form, 3: waiting for
 * the track info).
 */
abstract class PlayerActivity extends Activity {

    /**
     * Prefix of the extras the playlist manager reads; the four array IDs, the save flag and the
     * filename are appended to it.
     */
    private static final String EXTRA_PREFIX = "com.talrotix.djbadliar.PlaylistManager.extra.";
    /**
     * How long the long-press tag read may take before trackInfoTimeout shows the error.
     */
    private static final long TRACK_INFO_TIMEOUT_MILLIS = 10000;

    private final Class<?> managerClass;
    /**
     * Prepended to the manager's action and broadcast names, so each screen sends and listens on
     * its own names.
     */
    private final String actionPrefix;
    private final String playlistId;
    private final int titleRes;
    /**
     * Read by index: the receiver passes elements 0 to 3 as the files, titles, descriptions and
     * types IDs, so at least four entries are needed.
     */
    private final int[] trackArrays;
    private final String playlistFile;
    private final String cacheFile;

    /**
     * Null until the service connects and again after it disconnects; the click handlers and row
     * binding check it before use.
     */
    AudioCacheManager cacheManager;
    /**
     * Created in onServiceConnected; the click handlers reach it only after their cacheManager
     * check.
     */
    TrackLoader trackLoader;
    private final TrackAdapter adapter = new TrackAdapter();
    /**
     * Main-thread handler that arms and cancels the tag-read timeout and posts the no-file
     * callback.
     */
    private final Handler handler = new Handler();
    /**
     * Inflated once and reused by the report dialog, so fillReportForm can write into it before or
     * after the dialog exists.
     */
    private View reportForm;
    /**
     * Allows one tag read at a time: set on long press, cleared by stopWaitingForTrackInfo.
     */
    private boolean waitingForTrackInfo;

    /**
     * trackArrays: the string arrays of the tracks' files, titles, descriptions and types.
     */
    PlayerActivity(Class<?> managerClass, String actionPrefix, String playlistId, int titleRes,
                   int[] trackArrays, String playlistFile, String cacheFile) {
        this.managerClass = managerClass;
        this.actionPrefix = actionPrefix;
        this.playlistId = playlistId;
        this.titleRes = titleRes;
        this.trackArrays = trackArrays;
        this.playlistFile = playlistFile;
        this.cacheFile = cacheFile;
    }

    abstract Intent createLoadIntent(String filename);

    abstract Playlist getCurrentPlaylist();

    abstract void setCurrentPlaylist(Playlist playlist);

    abstract TrackLoader.LoadCallback loadCallback(AudioItem item);

    abstract TrackInfoCallback trackInfoCallback(AudioItem item);

    /** Fills the report of a track that has no cached file. */
    abstract Runnable noFileCallback(AudioItem item);

    abstract Runnable trackInfoErrorCallback();

    /** The key of the last track that failed or was cancelled. */
    abstract String failedKey();

    /** Shares the report if one was requested, with the comment from the form. */
    abstract void sendReport(String comment);

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is a ServiceBinder, which only works while the service runs in this
            // process.
            cacheManager = ((ServiceBinder<AudioCacheService>) binder).getService();
            // Points the cache at this screen's own index file before any track is loaded through
            // it.
            cacheManager.changeCurrentFile(cacheFile);
            // TrackLoader's constructor registers it as the cache's status listener, so download
            // progress reaches the loader from here on.
            trackLoader = new TrackLoader(cacheManager);
            // Rows bound before the connection showed no cache status; rebinding lets failed or
            // cancelled descriptions appear.
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // trackLoader is left as it is; the null cacheManager alone stops the click handlers.
            cacheManager = null;
        }
    };

    /**
     * Handles the playlist manager's replies and the cache's status broadcasts; every one ends in
     * a full rebind.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ((actionPrefix + "broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
                // first start: expand a bare playlist from the string arrays and save it
                setCurrentPlaylist(new Playlist.Builder(playlistId, getString(titleRes)).build());
                // The expand request names the manager service directly, passes the four array
                // resource IDs and asks it to save the result under playlistFile, whose load just
                // failed.
                Intent expand = new Intent(actionPrefix + "action.EXPAND", null, PlayerActivity.this, managerClass);
                expand.putExtra(EXTRA_PREFIX + "FILES_RES_ID", trackArrays[0]);
                expand.putExtra(EXTRA_PREFIX + "TITLES_RES_ID", trackArrays[1]);
                expand.putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", trackArrays[2]);
                expand.putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", trackArrays[3]);
                expand.putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true);
                expand.putExtra(EXTRA_PREFIX + "FILENAME", playlistFile);
                startService(expand);
            } else if ((actionPrefix + "broadcast.PLAYLIST_LOADED").equals(action)
                    || (actionPrefix + "broadcast.PLAYLIST_EXPANDED").equals(action)) {
                // Both a load and an expand leave their result in the subclass's current playlist;
                // a null playlist keeps the rows as they were.
                Playlist playlist = getCurrentPlaylist();
                if (playlist != null) {
                    adapter.tracks = playlist.tracks;
                }
            }
            // Also reached for STATUS_CHANGE, which matches neither branch, so rows redraw on
            // every cache status change.
            adapter.notifyDataSetChanged();
        }
    };

    /**
     * Runs the error callback when no track info came in time. Handed to the loader as its error
     * callback too, so the error is shown once.
     */
    private final Runnable trackInfoTimeout = new Runnable() {
        @Override
        public void run() {
            // The flag keeps the error from showing once the tags already arrived or after a first
            // run; stopWaitingForTrackInfo also drops any other queued post of this runnable.
            if (waitingForTrackInfo) {
                stopWaitingForTrackInfo();
                trackInfoErrorCallback().run();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.player);
        RecyclerView tracks = findViewById(R.id.tracks);
        tracks.setLayoutManager(new ColumnGridLayoutManager(this, 1));
        tracks.setAdapter(adapter);
        // Inflated without a parent because the dialog builder attaches it later.
        reportForm = getLayoutInflater().inflate(R.layout.report_form, null);

        IntentFilter filter = new IntentFilter(actionPrefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(actionPrefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(actionPrefix + "broadcast.PLAYLIST_EXPANDED");
        // The cache's status broadcast shares this receiver so rows follow download state.
        filter.addAction("com.talrotix.djbadliar.AudioCache.broadcast.STATUS_CHANGE");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the load request below, since a local broadcast sent while no receiver
        // is registered is lost.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);

        Intent cache = new Intent("com.talrotix.djbadliar.AudioCache.action.START", null, this, AudioCacheService.class);
        // Started as well as bound, so the cache service keeps running when this screen unbinds in
        // onDestroy.
        startService(cache);
        bindService(cache, connection, BIND_AUTO_CREATE);
        // The manager answers with one of the three playlist broadcasts the receiver handles.
        startService(createLoadIntent(playlistFile));
    }

    @Override
    protected void onDestroy() {
        // Drops a pending timeout so it can't touch the dialogs after the screen is gone.
        handler.removeCallbacks(trackInfoTimeout);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        unbindService(connection);
        super.onDestroy();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 3 is the indeterminate wait shown during a long-press tag read.
        if (id == 3) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.reading_track_info));
            dialog.setIndeterminate(true);
            return dialog;
        } else if (id == 2) {
            // Dialog 2 wraps the shared reportForm; Send passes its comment text to the subclass's
            // sendReport.
            return new AlertDialog.Builder(this)
                    .setTitle(R.string.report_track)
                    .setView(reportForm)
                    .setPositiveButton(R.string.send, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            sendReport(((EditText) reportForm.findViewById(R.id.report_comment)).getText().toString());
                        }
                    })
                    .create();
        }
        return super.onCreateDialog(id);
    }

    /**
     * A tap cancels a track that is queued or downloading and otherwise loads it; TrackLoader then
     * either hands loadCallback a cached file at once or starts a download. Ignored until the
     * cache service is bound.
     */
    void onTrackClicked(AudioItem item) {
        if (cacheManager == null) {
            return;
        }
        CacheItem.Status status = cacheManager.getItem(item.url).status;
        if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
            cacheManager.cancelDownload(item.url);
        } else {
            trackLoader.load(item, loadCallback(item));
        }
    }

    /**
     * Shows dialog 3, arms the timeout, then reads a cached file's tags on a worker thread or,
     * with no file, posts the subclass's no-file callback. A second long press while waiting is
     * ignored.
     */
    void onTrackLongClicked(AudioItem item) {
        if (cacheManager == null || waitingForTrackInfo) {
            return;
        }
        waitingForTrackInfo = true;
        showDialog(3);
        handler.postDelayed(trackInfoTimeout, TRACK_INFO_TIMEOUT_MILLIS);
        if (cacheManager.isItemReady(item.url)) {
            // trackInfoTimeout doubles as the reader's error callback, so a read failure and a
            // timeout end the same way.
            trackLoader.readTrackInfo(cacheManager.getFilePath(item.url), trackInfoCallback(item), trackInfoTimeout);
        } else {
            // Posted rather than run, so it runs after this method returns on a later pass of the
            // main loop, as a threaded read's result would.
            handler.post(noFileCallback(item));
        }
    }

    /**
     * Sends the cached path and the title to AudioService as a play request.
     */
    void play(AudioItem item, LoadResult loadResult) {
        startService(new Intent(AudioService.ACTION_PLAY, null, this, AudioService.class)
                .putExtra(AudioService.EXTRA_PATH, loadResult.file)
                .putExtra(AudioService.EXTRA_TITLE, item.title));
    }

    void pausePlayback() {
        startService(new Intent(AudioService.ACTION_PAUSE, null, this, AudioService.class));
    }

    /**
     * Subclass callbacks call this once tags or the no-file report arrive, so the pending timeout
     * no longer fires.
     */
    void stopWaitingForTrackInfo() {
        waitingForTrackInfo = false;
        handler.removeCallbacks(trackInfoTimeout);
    }

    /**
     * Fills R.string.report_fields with the same five values in the same order as shareReport; the
     * comment goes into the editable field.
     */
    void fillReportForm(String title, String artist, String album, String genre, String url, String comment) {
        ((TextView) reportForm.findViewById(R.id.report_fields))
                .setText(getString(R.string.report_fields, title, artist, album, genre, url));
        ((EditText) reportForm.findViewById(R.id.report_comment)).setText(comment);
    }

    /**
     * Subject is the title and the body is the filled fields then the comment on a new line; the
     * chooser lets the user pick the app to send with.
     */
    void shareReport(String title, String artist, String album, String genre, String url, String comment) {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_SUBJECT, title);
        send.putExtra(Intent.EXTRA_TEXT,
                getString(R.string.report_fields, title, artist, album, genre, url) + "\n" + comment);
        startActivity(Intent.createChooser(send, getString(R.string.send)));
    }

    /**
     * Reads cacheManager and failedKey from the activity on every bind, so a rebind shows the
     * latest cache state.
     */
    private class TrackAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * Empty until a playlist broadcast arrives, so the list starts with no rows.
         */
        List<AudioItem> tracks = Collections.emptyList();

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new RecyclerView.ViewHolder(getLayoutInflater().inflate(R.layout.track_row, parent, false)) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final AudioItem item = tracks.get(position);
            ((TextView) holder.itemView.findViewById(R.id.track_title)).setText(item.title);
            // Null while unbound, which leaves every description unchanged.
            CacheItem.Status status = cacheManager != null ? cacheManager.getItem(item.url).status : null;
            String description = item.description;
            // Only the row of the last failed or cancelled key is relabelled, and only while its
            // status still says so: once that key is queued again its status is QUEUED and its
            // normal description returns.
            if (item.url.equals(failedKey())) {
                if (status == CacheItem.Status.ERROR) {
                    description = getString(R.string.download_failed);
                } else if (status == CacheItem.Status.CANCELLED) {
                    description = getString(R.string.download_cancelled);
                }
            }
            ((TextView) holder.itemView.findViewById(R.id.track_description)).setText(description);
            // Holders are recycled, so the listeners are set on every bind to capture this
            // position's item.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onTrackClicked(item);
                }
            });
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    onTrackLongClicked(item);
                    // Returning true consumes the long press, so no click follows it.
                    return true;
                }
            });
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    }
}
