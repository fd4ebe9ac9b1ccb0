/*
 * Keeps the signed-in user's id and a customer JSON object in a private SharedPreferences file,
 * reached through one shared instance from getInstance. Writes go through apply, so memory updates
 * at once and the disk write happens in the background. A user counts as logged in only when a
 * positive id is stored. The customer JSON is saved as its string form and parsed again on every
 * read.
 */
package com.syvetor.store.wooangoshtarkade;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is a Singleton class used to store and get user details
 */
public class UserSession {

    private SharedPreferences mSharedPreferences;

    public static String USER_DATA_SHARED_PREFERENCES_KEY = "com.syvetor.user.UserSession";
    public static String ID_KEY = "id";
    public static String CUSTOMER_JSON_KEY = "customer_json";

    Context mContext;
    private static UserSession sInstance;

    private UserSession(Context context) {
        mSharedPreferences = context.getApplicationContext()
                .getSharedPreferences(USER_DATA_SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE);
        mContext = context.getApplicationContext();
    }

    public SharedPreferences getUserSharedPreferences(){
        return mSharedPreferences;
    }


    /**
     * Only the first caller's context is used, and of it only the application context, so no
     * activity is kept; every later call returns that same instance, whatever context it passes.
     */
    public static synchronized UserSession getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new UserSession(context);
        }
        return sInstance;
    }

    public int getUserId() {
        // Returns 0 when no id was ever stored, which userIsLoggedIn reads as logged out.
        return this.mSharedPreferences.getInt(ID_KEY, 0);
    }

    public void setUserId(int userId) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putInt(ID_KEY, userId);
        editor.apply();
    }

    public void setCustomerJson(JSONObject customerAsJson) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        // Stored as text, since SharedPreferences has no JSON type; getCustomerJson parses it
        // back.
        editor.putString(CUSTOMER_JSON_KEY, customerAsJson.toString());
        editor.apply();
    }

    public void removeCustomerJson() {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.remove(CUSTOMER_JSON_KEY);
        editor.apply();
    }

    public JSONObject getCustomerJson() {
        JSONObject jsonObject = null;
        if (this.mSharedPreferences.contains(UserSession.CUSTOMER_JSON_KEY)) {
            try {
                // A stored string that fails to parse is swallowed, so the caller gets null, the
                // same as when nothing is stored.
                jsonObject = new JSONObject(mSharedPreferences.getString(CUSTOMER_JSON_KEY, null));
            } catch (JSONException ignore) {
            }
        }
        return jsonObject;
    }

    public boolean userIsLoggedIn() {
        return this.getUserId() > 0;
    }
}
