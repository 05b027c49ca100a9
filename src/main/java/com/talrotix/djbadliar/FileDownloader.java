/*
 * Downloads one uri to a file path for each start intent, queued on the IntentService worker
 * thread. It reports DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR as local broadcasts
 * carrying the request's extras. Cancellation works by timestamp: onStartCommand records on the
 * main thread when a uri was cancelled, and onHandleIntent checks that record before starting,
 * after each read, and at the end. Once the connection step is reached, any outcome other than
 * DOWNLOADED deletes the target file.
 */
package com.talrotix.djbadliar;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An {@link IntentService} that fetches FROM_URI into TO_PATH over HTTP, one download at a time,
 * and reports each step through local broadcasts that carry the request's extras.
 */
public class FileDownloader extends IntentService {

    /**
     * Time of the latest CANCEL for each uri. A download requested at or before it is cancelled.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<String, Long>();

    private LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    private void broadcast(Intent request, String name) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.talrotix.djbadliar.FileDownloader.broadcast." + name);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers get every request extra; PROGRESS and ERROR add their values to the request
        // before this copy is made.
        broadcast.putExtras(request.getExtras());
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastError(Intent request, String message) {
        request.putExtra("com.talrotix.djbadliar.extra.ERROR_MESSAGE", message);
        broadcast(request, "ERROR");
    }

    /**
     * Example: a request stamped 1000 is cancelled by a CANCEL stamped 1000 or 1500, but not by
     * one stamped 900. A request without TIMESTAMP counts as 0, so any recorded cancel for its uri
     * stops it.
     */
    private boolean isCancelled(String uri, long timestamp) {
        Long cancelTime = cancelTimes.get(uri);
        return cancelTime != null && cancelTime >= timestamp;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || "com.talrotix.djbadliar.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return; // cancelling is handled in onStartCommand
        }
        String uri = intent.getStringExtra("com.talrotix.djbadliar.extra.FROM_URI");
        String toPath = intent.getStringExtra("com.talrotix.djbadliar.extra.TO_PATH");
        long timestamp = intent.getLongExtra("com.talrotix.djbadliar.extra.TIMESTAMP", 0);
        if (uri == null || toPath == null) {
            broadcastError(intent, "No uri or path to download");
            return;
        }
        // Checked before DOWNLOADING is announced, so a request cancelled while still queued
        // reports only CANCELLED and creates no file.
        if (isCancelled(uri, timestamp)) {
            broadcast(intent, "CANCELLED");
            return;
        }
        broadcast(intent, "DOWNLOADING");
        File file = new File(toPath);
        HttpURLConnection connection = null;
        boolean done = false;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            String accept = intent.getStringExtra("com.talrotix.djbadliar.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Only 2xx responses continue; the finally block still disconnects and deletes the
            // file.
            if (code < 200 || code > 299) {
                broadcastError(intent, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            String contentType = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.talrotix.djbadliar.extra.UNACCEPTABLE_MIME_TYPES");
            if (contentType != null && unacceptable != null
                    && unacceptable.contains(contentType.split(";")[0].trim().toLowerCase())) {
                broadcastError(intent, "Unacceptable content type " + contentType);
                return;
            }
            // getContentLength gives -1 when the server sends no length, and that -1 is passed on
            // as TOTAL_BYTES.
            long totalBytes = connection.getContentLength();
            long progressBytes = 0;
            // Starting at 0 makes the first chunk written always send a PROGRESS broadcast.
            long lastProgress = 0;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[16384];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    if (isCancelled(uri, timestamp)) {
                        break;
                    }
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    // At most one PROGRESS every 500 ms, so the final chunk may go unreported
                    // before DOWNLOADED.
                    if (System.currentTimeMillis() - lastProgress > 500) {
                        lastProgress = System.currentTimeMillis();
                        intent.putExtra("com.talrotix.djbadliar.extra.PROGRESS_BYTES", progressBytes);
                        intent.putExtra("com.talrotix.djbadliar.extra.TOTAL_BYTES", totalBytes);
                        broadcast(intent, "PROGRESS");
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            // Checked again because a break leaves the file incomplete; done stays false, so the
            // finally block deletes it.
            if (isCancelled(uri, timestamp)) {
                broadcast(intent, "CANCELLED");
            } else {
                done = true;
                broadcast(intent, "DOWNLOADED");
            }
        } catch (IOException e) {
            // Also covers malformed urls, since MalformedURLException is an IOException.
            broadcastError(intent, e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            if (!done) {
                file.delete();
            }
        }
    }

    /**
     * CANCEL is acted on here on the main thread, so it reaches a download that is running or
     * still queued.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "com.talrotix.djbadliar.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            String uri = intent.getStringExtra("com.talrotix.djbadliar.extra.FROM_URI");
            if (uri != null) {
                // A CANCEL without TIMESTAMP uses the current time, which stops every request for
                // that uri already queued or running while later ones still run. The newest cancel
                // replaces any earlier one.
                cancelTimes.put(uri, intent.getLongExtra("com.talrotix.djbadliar.extra.TIMESTAMP", System.currentTimeMillis()));
            }
        }
        // super still queues the CANCEL intent, which onHandleIntent then ignores.
        return super.onStartCommand(intent, flags, startId);
    }
}
