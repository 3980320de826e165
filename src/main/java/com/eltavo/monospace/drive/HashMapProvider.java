package com.eltavo.monospace.drive;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds the map from Drive file ids to local files in memory, loaded lazily from preferences as
 * JSON.
 */
public class HashMapProvider {

    private static HashMap<String,File> mHashMap;

    public static HashMap<String,File> getMap(Context context) {
        if (mHashMap == null) {
            Gson gson = new Gson();
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            Type type = new TypeToken<HashMap<String, File>>() {}.getType();
            // An empty or missing preference parses to null, and an empty map is used instead.
            mHashMap = gson.fromJson(prefs.getString("drive_file_ids", ""), type);

            if (mHashMap == null) {
                mHashMap = new HashMap<>();
            }
        }
        return mHashMap;
    }

    /**
     * Persists the given map but does not replace the in-memory cache, so callers should pass the
     * map from getMap.
     */
    public static void updateMap(HashMap<String,File> newHashMap, Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        Gson gson = new Gson();
        Type type = new TypeToken<Map<String, File>>() {}.getType();
        prefs.edit().putString("drive_file_ids", gson.toJson(newHashMap,type)).commit();
    }
}
