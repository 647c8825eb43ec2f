/*
 * Declares three server calls for push tokens and statistics, each returning the raw response.
 */
package com.pelriza.api;

public interface API {

    String registerGCMToken(String userToken, String gcmToken);

    String unregisterGCMToken(String userToken, String gcmToken);

    String reportStat(long practiceId, String clientId);

}
