package com.solvevik.instinctivedrivesapp.api;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's SharedPreferences. Activities create it in field initialisers, before they have a base
 * context, so the store is only opened when a value is read or written.
 */
public class Preferences {
    public JSONObject UserModel = new JSONObject();

    private Context mContext;

    public Preferences(Context context) {
        mContext = context;
    }

    private SharedPreferences getStore() {
        return mContext.getSharedPreferences("Influence.API.SharePreference", Context.MODE_PRIVATE);
    }

    public String getStringValue(String key) {
        return getStore().getString(key, "");
    }

    public void setStringValue(String value, String key) {
        getStore().edit().putString(key, value).apply();
    }

    public boolean getBooleanValue(String key) {
        return getStore().getBoolean(key, false);
    }

    public void setBooleanValue(boolean value, String key) {
        getStore().edit().putBoolean(key, value).apply();
    }

    /**
     * Loads the signed-in user's stored profile into UserModel.
     */
    public void setUserModel() {
        setUserModel("");
    }

    /**
     * Loads the profile stored for userId into UserModel; an empty object when there is none.
     */
    public void setUserModel(String userId) {
        try {
            UserModel = new JSONObject(getStringValue("Influence.API.SharePreference.UserData" + userId));
        } catch (JSONException e) {
            UserModel = new JSONObject();
        }
    }
}
