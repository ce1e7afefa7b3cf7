// Stand-in for Google Play services GCM (a push host, not rebuilt): the token scope constant this app uses.
package com.google.android.gms.gcm;

public class GoogleCloudMessaging {

    public static final String INSTANCE_ID_SCOPE = "GCM";
}
