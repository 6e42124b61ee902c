/*
 * Lazily creates one shared AppData, restoring it as Gson JSON from the private "app_data"
 * preferences, and writes the whole object back on each saveAppData call. BaseActivity.bThis must
 * already hold a Context before the first getInstance.
 */
package com.pelmerio.airgood.Manager;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.pelmerio.airgood.BaseActivity;
import com.pelmerio.airgood.Manager.AppData.AppData;

public class AppDataManager {
    private final static String SP_KEY_APP_DATA = "app_data";
    private final static String SP_KEY_APP_DATA_DATA ="data";
    private static AppDataManager instance;
    private AppData appData;

    public static AppDataManager getInstance(){
        if(instance == null){
            instance = new AppDataManager();
        }
        return instance;
    }

    private AppDataManager(){
        loadAppData();
    }

    public void saveAppData() {
        SharedPreferences prefs = BaseActivity.bThis.getSharedPreferences(SP_KEY_APP_DATA, Context.MODE_PRIVATE);
        SharedPreferences.Editor spEdit = prefs.edit();
        // Serializes the whole map every time; apply writes it in the background and reports no
        // result.
        spEdit.putString(SP_KEY_APP_DATA_DATA, new Gson().toJson(appData));
        spEdit.apply();
    }

    private void loadAppData() {
        SharedPreferences prefs = BaseActivity.bThis.getSharedPreferences(SP_KEY_APP_DATA, Context.MODE_PRIVATE);
        String localData = prefs.getString(SP_KEY_APP_DATA_DATA, null);
        try {
            // A missing entry gives a null string, which Gson turns into null, so the check below
            // supplies an empty AppData; malformed JSON lands in the catch instead.
            appData = new Gson().fromJson(localData, AppData.class);
        }catch (Exception ignored){
            appData = new AppData();
        }
        if(appData == null){
            appData = new AppData();
        }
    }

    public AppData getAppData() {
        return appData;
    }
}
