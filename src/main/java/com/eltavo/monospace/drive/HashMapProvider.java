package com.eltavo.monospace.drive;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.lang.reflect.Type;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds the map from Drive file ids to local files in memory, loaded lazily from preferences as
 * JSON. The sync thread and the rename, delete and upload threads share it, so it is a
 * synchronized map, and whoever iterates it holds its lock.
 */
public class HashMapProvider {

    private static Map<String,File> mHashMap;

    public static synchronized Map<String,File> getMap(Context context) {
        if (mHashMap == null) {
            Gson gson = new Gson();
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            Type type = new TypeToken<HashMap<String, File>>() {}.getType();
            // An empty or missing preference parses to null, and an empty map is used instead.
            mHashMap = gson.fromJson(prefs.getString("drive_file_ids", ""), type);

            if (mHashMap == null) {
                mHashMap = new HashMap<>();
            }
            mHashMap = Collections.synchronizedMap(mHashMap);
        }
        return mHashMap;
    }

    /**
     * Persists the given map but does not replace the in-memory cache, so callers should pass the
     * map from getMap.
     */
    public static void updateMap(Map<String,File> newHashMap, Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        Gson gson = new Gson();
        Type type = new TypeToken<Map<String, File>>() {}.getType();
        String json;
        synchronized (newHashMap) {
            json = gson.toJson(newHashMap,type);
        }
        prefs.edit().putString("drive_file_ids", json).commit();
    }
}
