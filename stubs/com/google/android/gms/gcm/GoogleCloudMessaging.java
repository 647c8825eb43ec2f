// Stand-in for Google Play Services' GoogleCloudMessaging, which no registry here serves: the token scope the app asks for.
package com.google.android.gms.gcm;

public class GoogleCloudMessaging {
    public static final String INSTANCE_ID_SCOPE = "GCM";
}
