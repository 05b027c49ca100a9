/*
 * Loads a saved cache index on the IntentService worker thread and announces the outcome by local
 * broadcast. onHandleIntent reads the FILENAME extra and fills a fresh AudioCacheMap through load,
 * passing a CancelFlag. Only a load that was not cancelled is registered with AudioCacheService.
 * Every reply copies the request's extras, so receivers can tell which file a LOADED, CANCELLED,
 * FILE_NOT_FOUND or ERROR action is about. onDestroy sets the flag of the load in progress, and
 * load checks that flag between entries.
 */
package com.talrotix.djbadliar;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} that loads a cache index file and registers it with
 * AudioCacheService under its name.
 */
public class AudioCacheLoader extends IntentService {

    /**
     * Flag of the latest load, assigned on the worker thread and cancelled from onDestroy.
     */
    private Cancellable task;

    private LocalBroadcastManager broadcastManager;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        if (task != null) {
            task.cancel();
            task = null;
        }
        super.onDestroy();
    }

    private void reply(Intent intent, String name) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.talrotix.djbadliar.AudioCacheLoader.broadcast." + name);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        broadcastManager.sendBroadcast(broadcast);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("com.talrotix.djbadliar.extra.FILENAME");
        if (filename == null || filename.length() == 0) {
            reply(intent, "ERROR");
            return;
        }
        AudioCacheMap audioCache = new AudioCacheMap();
        task = new CancelFlag();
        try {
            audioCache.load(this, filename, task);
            if (task.isCancelled()) {
                reply(intent, "CANCELLED");
            } else {
                AudioCacheService.registerCache(filename, audioCache);
                reply(intent, "LOADED");
            }
        } catch (FileNotFoundException e) {
            // FileNotFoundException must be caught before IOException because it is a subclass;
            // this is what gives a missing index file its own reply.
            reply(intent, "FILE_NOT_FOUND");
        } catch (IOException e) {
            e.printStackTrace();
            reply(intent, "ERROR");
        }
    }
}
