// Stand-in for Google Play services Instance ID (a push host, not rebuilt): push tokens made on the device and kept in preferences.
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;
import java.util.UUID;

public class InstanceID {

    private static InstanceID instance;

    private final SharedPreferences prefs;

    private InstanceID(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("instance_id", Context.MODE_PRIVATE);
    }

    public static synchronized InstanceID getInstance(Context context) {
        if (instance == null)
            instance = new InstanceID(context);
        return instance;
    }

    /** The same token for a sender and scope until deleteToken removes it. */
    public synchronized String getToken(String senderId, String scope, Bundle extras) throws IOException {
        String token = prefs.getString(senderId + "|" + scope, null);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString(senderId + "|" + scope, token).commit();
        }
        return token;
    }

    public synchronized void deleteToken(String senderId, String scope) throws IOException {
        prefs.edit().remove(senderId + "|" + scope).commit();
    }
}
