/*
 * Keeps a list of WallpaperReader entries built from local file paths and stores it as JSON under
 * "wallpaper_set_external". readFromLocal reassigns every entry's title, and insert titles the new
 * entry; both use a fixed prefix plus the entry's 1-based position. Changes made through insert
 * and remove stay in memory until writeIntoLocal commits them.
 */
package com.drabelix.reader.internal.json.entity;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.drabelix.reader.internal.AppHelper;

import java.util.ArrayList;
import java.util.List;

public class WallpaperReaderSet {

    @Expose
    private List<WallpaperReader> wallpaperList;

    public static WallpaperReaderSet readFromLocal(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("pref_local", Context.MODE_PRIVATE);
        String json = prefs.getString("wallpaper_set_external", "");
        Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
        // An empty store yields null here and becomes an empty set whose list is still null, so
        // callers of getWallpaperList must handle null.
        WallpaperReaderSet wallpaperSet = gson.fromJson(json, WallpaperReaderSet.class);
        if (wallpaperSet == null) {
            wallpaperSet = new WallpaperReaderSet();
        }
        List<WallpaperReader> list = wallpaperSet.getWallpaperList();
        if (null != list) {
            // Titles follow list order: three stored entries end in -1, -2 and -3.
            for (int i = 0; i < list.size(); i++) {
                list.get(i).title = "本地图片-" + (i + 1);
            }
        }
        return wallpaperSet;
    }

    public List<WallpaperReader> getWallpaperList() {
        return wallpaperList;
    }

    /**
     * Creates the list on first use. The title number is the size before adding plus one, so with
     * two entries present the new one ends in -3.
     */
    public void insert(String path) {
        if (null == wallpaperList) {
            wallpaperList = new ArrayList<>();
        }
        WallpaperReader wallReader = WallpaperReader.fromFile(path);
        wallReader.title = "本地图片-" + (wallpaperList.size()+1);
        wallpaperList.add(wallReader);
    }

    /**
     * Removes only the first entry whose path equals the argument. An empty path or a missing list
     * does nothing, and the titles of later entries are not renumbered.
     */
    public void remove(String path) {
        if (TextUtils.isEmpty(path) || null == wallpaperList) {
            //NOOP
        } else {
            for (int i = 0; i < wallpaperList.size(); i++) {
                if (path.equals(wallpaperList.get(i).path)) {
                    wallpaperList.remove(i);
                    break;
                }
            }
        }
    }

    public void setWallpaperList(List<WallpaperReader> wallpaperList) {
        this.wallpaperList = wallpaperList;
    }

    /**
     * Writes with a blocking commit(). A null list is left out of the JSON, because Gson skips
     * null fields by default.
     */
    public void writeIntoLocal(Context context) {
        Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
        String json = gson.toJson(this);
        AppHelper.edit(context).putString("wallpaper_set_external", json).commit();
    }
}
