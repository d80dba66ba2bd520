/*
 * Loads one cache file on the service's worker thread and registers the parsed map with
 * AudioCacheService under the file name. It then reports the outcome with a local broadcast whose
 * action ends in the result word.
 */
package com.telderen.lagunaziamarwianaterdiamsepioffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME, registers its map under that name and broadcasts LOADED, or
 * FILE_NOT_FOUND or ERROR; MERGE_AND_DELETE is handed back with the result.
 */
public class AudioCacheLoader extends IntentService {
    private static final String EXTRA_MERGE_AND_DELETE = AudioCacheSaver.PREFIX + "extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(AudioCacheSaver.EXTRA_FILENAME);
        String result = "LOADED";
        try {
            AudioCacheService.registerCacheMap(fileName, AudioCacheMap.read(this, fileName));
        } catch (FileNotFoundException e) {
            // FileNotFoundException is an IOException, so this catch must stay before the general
            // one for a missing file to be reported apart from a damaged or unreadable one.
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent done = new Intent(AudioCacheSaver.PREFIX + "AudioCacheLoader.broadcast." + result);
        done.addCategory(Intent.CATEGORY_DEFAULT);
        done.putExtra(AudioCacheSaver.EXTRA_FILENAME, fileName);
        // When the request lacks the flag, it is passed on as false.
        done.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(done);
    }
}
