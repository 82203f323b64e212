/*
 * Reads and writes string values in the shared preferences file "CapacitorStorage", so the native
 * messaging service and the web layer share tokens and settings.
 */
package com.bosch.myboschapp;

import android.content.Context;
import android.content.SharedPreferences;

public class StorageService {

    // Key for shared preferences that is used by capacitor.
    static final String CAPACITOR_STORAGE_KEY = "CapacitorStorage";

    // The firebase registration token key to write to preferences.
    static final String FCM_REGISTRATION_TOKEN_KEY = "fcmToken";

    /**
     * Kept as given and asked for preferences on each call.
     */
    private final Context currentContext;

    public StorageService(Context context) {
        this.currentContext = context;
    }

    public void writeNewTokenToSharedPreferences(String newFcmToken) {
        setSharedPrefsByKeyValue(FCM_REGISTRATION_TOKEN_KEY, newFcmToken);
    }

    public String getSharedPrefsByKey(String key) {
        SharedPreferences sharedPreferences = currentContext.getSharedPreferences(CAPACITOR_STORAGE_KEY, Context.MODE_PRIVATE);
        // An absent key yields the string "default", never null.
        return sharedPreferences.getString(key, "default");
    }

    public void setSharedPrefsByKeyValue(String key, String value) {
        SharedPreferences.Editor editor = currentContext.getSharedPreferences(CAPACITOR_STORAGE_KEY, Context.MODE_PRIVATE).edit();
        editor.putString(key, value);
        // apply writes to disk asynchronously, but later reads in the same process see the new
        // value at once.
        editor.apply();
    }
}
