/*
 * Tests the audio cache service against a local media server, with Host running the services and
 * recording the broadcasts listed in setUp. Each test drives the service through start intents or
 * the bound AudioCacheManager, then waits on Host's loop for the answering broadcast or state.
 * Tests that need a download to stay DOWNLOADING set Host.hold to a fresh latch and count it down
 * when it may finish; tearDown always releases it. Two tests park a helper service's worker, one
 * on a blocking save and one on a FIFO, to cancel it in the middle of a write.
 */
package com.talrotix.djbadliar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * Each job of the audio cache, through AudioCacheService as the app starts and binds it.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String CACHE = "com.talrotix.djbadliar.AudioCache.";
    private static final String EXTRA = "com.talrotix.djbadliar.extra.";
    /**
     * The cache stores it as warmup-1.wav, its URL's last path segment, as the download test
     * checks.
     */
    private static final String TRACK = "http://localhost:8765/warmup-1.wav";
    private static final String SAVER = "com.talrotix.djbadliar.AudioCacheSaver.";
    private static final String UPDATER = "com.talrotix.djbadliar.AudioCacheUpdater.";

    private HttpServer media;
    private Host host;
    private AudioCacheManager cache;

    @Before
    public void setUp() throws Exception {
        media = Host.serveMedia();
        host = new Host();
        // Only broadcasts named here are recorded, so received and runUntilReceived see nothing
        // else.
        host.listen(CACHE + "broadcast.DOWNLOADED", CACHE + "broadcast.ALREADY_IN_CACHE", CACHE + "broadcast.ERROR",
                CACHE + "broadcast.DELETED", CACHE + "broadcast.SAVED", CACHE + "broadcast.LOADED",
                CACHE + "broadcast.STATUS_CHANGE", SAVER + "broadcast.CANCELLED", SAVER + "broadcast.ERROR",
                UPDATER + "broadcast.CANCELLED",
                "com.talrotix.djbadliar.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
        // Binding with the START action creates the service; the tests then call the
        // AudioCacheManager it hands back.
        host.app.bindService(action("START", null), new ServiceConnection() {
            @Override
            @SuppressWarnings("unchecked")
            public void onServiceConnected(ComponentName name, IBinder binder) {
                cache = ((ServiceBinder<AudioCacheService>) binder).getService();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // Every test starts with the service bound; setUp fails if the connection never comes.
        assertTrue(host.runUntil(() -> cache != null));
    }

    @After
    public void tearDown() {
        // Released in every case so a download a test left held can finish and not block later
        // runs.
        Host.hold.countDown();
        // stop(0) closes the media server without waiting for open exchanges.
        media.stop(0);
    }

    private Intent action(String action, String uri) {
        // Explicit intent to AudioCacheService with the URI under the FROM_URI extra; null for
        // actions that take none.
        return new Intent(CACHE + "action." + action, null, host.app, AudioCacheService.class).putExtra(EXTRA + "FROM_URI", uri);
    }

    private Intent send(Intent intent, String answer) {
        return host.send(intent, CACHE + "broadcast." + answer);
    }

    private void downloaded(String uri) {
        // Cleared first so the wait matches this download's DOWNLOADED, not an earlier one.
        host.broadcasts.clear();
        cache.download(uri, false, false, null);
        assertTrue(host.runUntilReceived(CACHE + "broadcast.DOWNLOADED"));
    }

    private void current(String filename) {
        cache.changeCurrentFile(filename);
        // Waits for either answer, since switching to a file that doesn't exist yet answers ERROR,
        // as the switch to "second" below shows.
        host.runUntil(() -> host.received(CACHE + "broadcast.LOADED") != null || host.received(CACHE + "broadcast.ERROR") != null);
    }

    private static void saveIndex(String filename, String uri, String path) throws IOException {
        AudioCacheMap index = new AudioCacheMap();
        index.setPath(uri, path);
        index.setDownloaded(uri, true);
        // Written straight to the app's files with a fresh CancelFlag, before the service reads
        // it.
        index.save(org.robolectric.RuntimeEnvironment.getApplication(), filename, new CancelFlag());
    }

    /** True once the service's worker waits to open a file to write, as it does for a pipe. */
    private static boolean opening(String service) {
        // Scans every live thread's stack for the worker named the way IntentService names it, and
        // looks for an openFileOutput frame.
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            if (thread.getKey().getName().equals("IntentService[" + service + "]")) {
                for (StackTraceElement frame : thread.getValue()) {
                    if (frame.getMethodName().equals("openFileOutput")) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Test
    public void downloadLandsInTheCacheAutoplaysAndIsThenAlreadyInCache() {
        List<Intent> autoplayed = new ArrayList<>();
        // Counts autoplay broadcasts; the PendingIntent below reaches this receiver by package and
        // action.
        host.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                autoplayed.add(intent);
            }
        }, new IntentFilter("test.AUTOPLAY"), Context.RECEIVER_NOT_EXPORTED);
        PendingIntent autoplay = PendingIntent.getBroadcast(host.app, 0,
                new Intent("test.AUTOPLAY").setPackage(host.app.getPackageName()), PendingIntent.FLAG_IMMUTABLE);

        // AUTOPLAY with its PendingIntent asks the service to fire that intent once the file is in
        // place.
        Intent done = send(action("DOWNLOAD", TRACK).putExtra(EXTRA + "AUTOPLAY", true)
                .putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay), "DOWNLOADED");
        File file = new File(done.getStringExtra(EXTRA + "TO_PATH"));
        assertEquals(new File(cache.getCacheDirectory(), "warmup-1.wav"), file);
        // Same length as the stub file the media server serves, so the whole body was written.
        assertEquals(new File("stubs/media/warmup-1.wav").length(), file.length());
        assertTrue(cache.isItemReady(TRACK));
        assertEquals(file.getPath(), cache.getFilePath(TRACK));
        assertTrue(host.runUntil(() -> autoplayed.size() == 1));

        // A second request for a ready URL answers ALREADY_IN_CACHE with the same path.
        assertEquals(file.getPath(), send(action("DOWNLOAD", TRACK), "ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        // Robolectric's shadow confirms the service left the foreground once the work ended.
        assertTrue(shadowOf((AudioCacheService) cache).isForegroundStopped());
    }

    @Test
    public void missingTracksAndPagesEndInError() {
        String missing = "http://localhost:8765/missing.wav";
        // The ERROR broadcast's FILE extra carries the reason: the HTTP 404 here, the text/html
        // content type for the page below.
        assertTrue(send(action("DOWNLOAD", missing), "ERROR").getStringExtra(EXTRA + "FILE").contains("404"));
        assertEquals(CacheItem.Status.ERROR, cache.getItem(missing).status);
        assertFalse(new File(cache.getCacheDirectory(), "missing.wav").exists());

        String page = "http://localhost:8765/page.html";
        assertTrue(send(action("DOWNLOAD", page), "ERROR").getStringExtra(EXTRA + "FILE").contains("text/html"));
        assertEquals(CacheItem.Status.ERROR, cache.getItem(page).status);
        assertFalse(cache.isItemReady(page));
    }

    @Test
    public void cancelDownloadEndsARunningOrQueuedDownloadCancelled() {
        String queued = "http://localhost:8765/warmup-2.wav";
        // A fresh latch at one keeps TRACK in DOWNLOADING and the second URL QUEUED behind it, as
        // the asserts below expect, until countDown.
        Host.hold = new CountDownLatch(1);
        cache.download(TRACK, false, false, null);
        cache.download(queued, false, false, null);
        assertTrue(host.runUntil(() -> cache.getItem(TRACK).status == CacheItem.Status.DOWNLOADING));
        assertEquals(CacheItem.Status.QUEUED, cache.getItem(queued).status);
        cache.cancelDownload(TRACK);
        cache.cancelDownload(queued);
        // One pass of the loop so both cancels are handled before the held download is let go.
        host.runUntil(() -> true);
        Host.hold.countDown();
        for (String uri : new String[] {TRACK, queued}) {
            // The running and the queued download both end CANCELLED, with no file and not ready.
            assertTrue(host.runUntil(() -> cache.getItem(uri).status == CacheItem.Status.CANCELLED));
            assertFalse(new File(cache.getFilePath(uri)).exists());
            assertFalse(cache.isItemReady(uri));
        }
    }

    @Test
    public void deleteRemovesTheFile() {
        downloaded(TRACK);
        String path = cache.getFilePath(TRACK);
        // DELETED reports the removed file's path as TO_PATH.
        assertEquals(path, send(action("DELETE", TRACK), "DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(cache.isItemReady(TRACK));
    }

    @Test
    public void saveCacheWritesTheIndexOnlyIfChangedWhenAskedSo() throws Exception {
        // "saved" has no file yet, so the switch gives an empty current index, which SAVE_CACHE
        // then writes.
        current("saved");
        Intent save = new Intent(CACHE + "action.SAVE_CACHE", null, host.app, AudioCacheService.class);
        assertEquals("saved", send(save, "SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(host.app.getFileStreamPath("saved").exists());

        Intent ifChanged = new Intent(save).putExtra(EXTRA + "ONLY_IF_CHANGED", true);
        host.broadcasts.clear();
        host.app.startService(ifChanged);
        // With ONLY_IF_CHANGED and no change since the last save, no SAVED arrives.
        host.runUntil(() -> true);
        assertNull(host.received(CACHE + "broadcast.SAVED"));
        // A status change marks the index changed, so the same request now saves and the file
        // holds "changed".
        cache.setItemState("changed", CacheItem.Status.QUEUED);
        send(ifChanged, "SAVED");
        AudioCacheMap index = new AudioCacheMap();
        index.load(host.app, "saved", new CancelFlag());
        assertTrue(index.contains("changed"));

        // A saver start with no FILENAME extra is expected to answer with the saver's ERROR
        // broadcast.
        host.send(new Intent(host.app, AudioCacheSaver.class), SAVER + "broadcast.ERROR");
    }

    @Test
    public void saverCancelLeavesTheSavedIndexAsItWas() throws Exception {
        saveIndex("slow", "kept", "/kept.wav");
        CountDownLatch saving = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        // The index registered for "slow" signals through saving and then blocks inside save until
        // release, so the cancel below lands mid-save.
        AudioCacheService.registerCache("slow", new AudioCacheMap() {
            @Override
            public void save(Context context, String filename, Cancellable task) throws IOException {
                saving.countDown();
                try {
                    release.await();
                } catch (InterruptedException ignored) {
                }
                super.save(context, filename, task);
            }
        });
        host.app.startService(new Intent(host.app, AudioCacheSaver.class).putExtra(EXTRA + "FILENAME", "slow"));
        assertTrue(host.runUntil(() -> saving.getCount() == 0));
        // CANCEL carries a TIMESTAMP of now, taken after the save began.
        host.app.startService(new Intent("com.talrotix.djbadliar.AudioCacheSaver.action.CANCEL", null, host.app, AudioCacheSaver.class)
                .putExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
        host.runUntil(() -> true);
        // stopSelf() ends the service at once, while its worker still saves
        host.services.remove(AudioCacheSaver.class).destroy();
        release.countDown();
        // Only after release does the worker finish and report CANCELLED, and the file still holds
        // "kept" from before.
        assertTrue(host.runUntilReceived(SAVER + "broadcast.CANCELLED"));
        AudioCacheMap index = new AudioCacheMap();
        index.load(host.app, "slow", new CancelFlag());
        assertTrue(index.isCached("kept"));
    }

    @Test
    public void updaterCancelDuringItsSaveEndsCancelled() throws Exception {
        File part = host.app.getFileStreamPath("index.part");
        part.getParentFile().mkdirs();
        // Makes the updater's side file a FIFO; opening it for writing blocks until a reader opens
        // it, which parks the worker inside its save.
        assertEquals(0, new ProcessBuilder("mkfifo", part.getPath()).start().waitFor());
        host.app.startService(new Intent(UPDATER + "action.SET_DOWNLOADED", null, host.app, AudioCacheUpdater.class)
                .putExtra(EXTRA + "AUDIO_CACHE_FILENAME", "index").putExtra(EXTRA + "KEY", TRACK)
                .putExtra(EXTRA + "PATH", "/track.wav"));
        assertTrue(host.runUntil(() -> opening("AudioCacheUpdater")));
        host.app.startService(new Intent(UPDATER + "action.CANCEL", null, host.app, AudioCacheUpdater.class));
        host.runUntil(() -> true);
        host.services.remove(AudioCacheUpdater.class).destroy();
        // Reading the FIFO to its end lets the blocked write go through, so the worker can finish
        // after the cancel.
        try (InputStream in = new FileInputStream(part)) {
            while (in.read() >= 0) {
            }
        }
        assertTrue(host.runUntilReceived(UPDATER + "broadcast.CANCELLED"));
    }

    @Test
    public void changeCurrentFileLoadsTheIndexMergedAndSavesTheOldOne() throws Exception {
        saveIndex("first", TRACK, "/first.wav");
        // "gathered" exists only in memory before the switch; the asserts show it merged into the
        // loaded index.
        cache.setItemState("gathered", CacheItem.Status.QUEUED);
        current("first");
        assertTrue(host.received(CACHE + "broadcast.LOADED") != null);
        assertTrue(cache.isItemReady(TRACK));
        assertTrue(cache.hasItem("gathered"));

        saveIndex("first", "reloaded", "/reloaded.wav");
        // LOAD_CACHE rereads the current file and adds "reloaded" while keeping the in-memory
        // items.
        send(new Intent(CACHE + "action.LOAD_CACHE", null, host.app, AudioCacheService.class), "LOADED");
        assertTrue(cache.isItemReady("reloaded"));
        assertTrue(cache.hasItem("gathered"));

        host.broadcasts.clear();
        // "second" has no file, so loading it answers ERROR, the in-memory items are dropped and
        // the old "first" index is saved.
        current("second");
        assertTrue(host.received(CACHE + "broadcast.ERROR") != null);
        assertFalse(cache.hasItem("gathered"));
        assertTrue(host.runUntil(() -> host.received(CACHE + "broadcast.SAVED") != null));
        assertEquals("first", host.received(CACHE + "broadcast.SAVED").getStringExtra(EXTRA + "FILENAME"));
    }

    @Test
    public void queueLoadMergesAnotherIndexDeletesItAndSkipsNamesNotFound() throws Exception {
        current("main");
        saveIndex("other", "merged", "/merged.wav");
        host.broadcasts.clear();
        cache.queueLoad("other");
        assertTrue(host.runUntilReceived(CACHE + "broadcast.LOADED"));
        assertTrue(cache.isItemReady("merged"));
        // A merged index file is deleted after loading.
        assertTrue(host.runUntil(() -> !host.app.getFileStreamPath("other").exists()));
        cache.queueLoad("other");
        // With "other" gone, a second queueLoad starts no service at all.
        assertNull(shadowOf(host.app).peekNextStartedService());

        // A missing name answers FILE_NOT_FOUND once; the repeat call below starts nothing.
        cache.queueLoad("absent");
        assertTrue(host.runUntilReceived("com.talrotix.djbadliar.AudioCacheLoader.broadcast.FILE_NOT_FOUND"));
        cache.queueLoad("absent");
        assertNull(shadowOf(host.app).peekNextStartedService());
    }

    @Test
    public void downloadFinishingAfterASwitchIsWrittenIntoItsOwnIndex() throws Exception {
        current("before");
        Host.hold = new CountDownLatch(1);
        cache.download(TRACK, false, false, null);
        assertTrue(host.runUntil(() -> cache.getItem(TRACK).status == CacheItem.Status.DOWNLOADING));
        // The switch happens while TRACK is held downloading; the old index is saved before the
        // release.
        current("after");
        assertTrue(host.runUntil(() -> host.received(CACHE + "broadcast.SAVED") != null));
        host.broadcasts.clear();
        Host.hold.countDown();
        assertTrue(host.runUntilReceived(CACHE + "broadcast.DOWNLOADED"));
        // The finished download is written to "before", where it started, and not to the current
        // index.
        assertFalse(cache.hasItem(TRACK));
        AudioCacheMap before = new AudioCacheMap();
        before.load(host.app, "before", new CancelFlag());
        assertTrue(before.isCached(TRACK));
        assertEquals(CacheItem.Status.DOWNLOADED, before.getStatus(TRACK));
    }

    @Test
    public void itemCallsChangeTheItemAndEveryChangeIsBroadcastAndHeard() {
        List<String> heard = new ArrayList<>();
        // The listener records only status changes.
        cache.setStatusListener((uri, status) -> heard.add(uri + " " + status));
        cache.setItemState("k", CacheItem.Status.QUEUED);
        cache.setItemSizeAndState("k", 42, CacheItem.Status.DOWNLOADING);
        cache.setItemSize("k", 43);
        cache.setItemFlag("k", true);
        assertTrue(cache.hasItem("k"));
        assertFalse(cache.hasItem("other"));
        assertEquals(43, cache.getItem("k").size);
        assertFalse(cache.isItemReady("k"));
        // The size and flag calls changed no status, so only the two status calls were heard; 43
        // replaced 42.
        assertEquals("[k QUEUED, k DOWNLOADING]", heard.toString());
        host.runUntil(() -> true);
        List<String> broadcast = new ArrayList<>();
        for (Intent intent : host.broadcasts) {
            broadcast.add(intent.getStringExtra(EXTRA + "FILE") + " " + intent.getStringExtra(EXTRA + "STATUS"));
        }
        // Every heard change also went out as a broadcast with the key under FILE and the status
        // name under STATUS, in the same order.
        assertEquals(heard, broadcast);

        downloaded(TRACK);
        // The cached file is named after the URL's last path segment, inside a cache directory
        // ending in djbadliar.
        assertEquals("warmup-1.wav", cache.getFileName(TRACK));
        assertTrue(cache.getCacheDirectory().endsWith("djbadliar"));
    }
}
