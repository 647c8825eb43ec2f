/*
 * Sends JSON-RPC 2.0 POST requests to the API endpoint to register and unregister push tokens and
 * to report usage statistics. Each public call increments the shared static id counter and puts
 * its parameters in a map. formJSONString then wraps them in an envelope carrying that id, and
 * sendHttpRequest posts the string and returns the body. One eagerly created instance is reached
 * through getInstance. JSON and network errors are logged, not thrown, so callers receive null on
 * any failure.
 */
package com.pelriza.api;

import android.text.TextUtils;
import android.util.Log;

import com.pelriza.BuildConfig;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpAPI implements API {
    public static final String TAG = HttpAPI.class.getSimpleName();

    /** The system property pelriza.api.url, read once, points the app at another server. */
    public static final String API_URL = System.getProperty("pelriza.api.url", BuildConfig.API_URL);

    public static final String HTTP_METHOD_POST = "POST";

    public static final String DEVICE_TYPE = "android";

    public static final String METHOD_REGISTER_PUSH_TOKEN = "subscribePushToken";
    public static final String METHOD_UNREGISTER_PUSH_TOKEN = "unSubscribePushToken";
    public static final String METHOD_CREATE_REPORT_STAT = "createReportStat";

    private static HttpAPI ourInstance = new HttpAPI();
    /**
     * Request id written into every envelope. Callers increment it just before building the
     * request, so the first request sent carries id 1.
     */
    public static long id = 0;

    public static HttpAPI getInstance() {
        return ourInstance;
    }

    private HttpAPI() {
    }

    @Override
    public String registerGCMToken(String userToken, String gcmToken) {
        // Incremented before formJSONString reads it, so this request's id is the new value.
        HttpAPI.id++;

        Map<String, Object> dataMap = new HashMap<>();
        // The push token and device type go under params.data, while the user token goes into
        // params.token.
        dataMap.put("push_token", gcmToken);
        dataMap.put("device", DEVICE_TYPE);

        String response = null;
        try {
            String requestString = formJSONString(METHOD_REGISTER_PUSH_TOKEN, userToken, dataMap);
            response = sendHttpRequest(HTTP_METHOD_POST, API_URL, requestString);

        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
        }

        return response;
    }

    @Override
    public String unregisterGCMToken(String userToken, String gcmToken) {
        HttpAPI.id++;

        Map<String, Object> dataMap = new HashMap<>();
        // Unregistration sends only the push token, without the device type.
        dataMap.put("push_token", gcmToken);

        String response = null;
        try {
            String requestString = formJSONString(METHOD_UNREGISTER_PUSH_TOKEN, userToken, dataMap);
            response = sendHttpRequest(HTTP_METHOD_POST, API_URL, requestString);

        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
        }

        return response;
    }

    @Override
    public String reportStat(long practiceId, String clientId) {
        HttpAPI.id++;

        Map<String, Object> dataMap = new HashMap<>();
        dataMap.put("practice_id", practiceId);
        dataMap.put("key", clientId);
        dataMap.put("device", DEVICE_TYPE);

        String response = null;
        try {
            // With a null user token, formJSONString leaves out the token field, so this request
            // carries only data.
            String requestString = formJSONString(METHOD_CREATE_REPORT_STAT, null, dataMap);
            response = sendHttpRequest(HTTP_METHOD_POST, API_URL, requestString);

        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
        }

        return response;
    }

    /**
     * Writes params as UTF-8 with a matching Content-Length, then reads the whole response line by
     * line. Any exception is logged and yields null, including the one getInputStream raises for a
     * status of 400 or above. The connection is disconnected in every case.
     */
    private String sendHttpRequest(String httpMethod, String httpUrl, String params) {
        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(httpUrl);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod(httpMethod);
            urlConnection.setRequestProperty("Content-Type", "application/json");
            // The length is taken from the encoded bytes rather than the string, so multi-byte
            // characters are counted correctly.
            byte[] body = params.getBytes("UTF-8");
            urlConnection.setRequestProperty("Content-Length", Integer.toString(body.length));
            urlConnection.setUseCaches(false);
            urlConnection.setDoOutput(true);

            //Send request
            DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());
            wr.write(body);
            wr.close();

            //Get Response
            InputStream is = urlConnection.getInputStream();
            BufferedReader rd = new BufferedReader(new InputStreamReader(is));
            String line;
            StringBuilder builder = new StringBuilder();
            while ((line = rd.readLine()) != null) {
                builder.append(line);
                // Each line is followed by a carriage return, so a two-line body "a", "b" is
                // returned as "a\rb\r".
                builder.append('\r');
            }
            rd.close();

            return builder.toString();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            return null;
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

    /**
     * Builds {"jsonrpc":"2.0","method":…,"id":…,"params":{…}}. params gets token only for a
     * non-empty userToken and data only for a non-empty map, so both empty give params {}. For
     * example, reportStat for practice 2 yields params
     * {"data":{"practice_id":2,"key":…,"device":"android"}}.
     */
    private String formJSONString(String method, String userToken,  Map<String, Object> data)  throws JSONException {
        JSONObject jsonObjectParams = new JSONObject();
        if (!TextUtils.isEmpty(userToken)) {
            jsonObjectParams.put("token", userToken);
        }
        if (data != null && !data.isEmpty()) {
            JSONObject jsonObjectData = new JSONObject();
            for (Map.Entry<String, Object> stringObjectEntry : data.entrySet()) {
                jsonObjectData.put(stringObjectEntry.getKey(), stringObjectEntry.getValue());
            }
            jsonObjectParams.put("data", jsonObjectData);
        }

        JSONObject jsonObjectRequest = new JSONObject();
        jsonObjectRequest.put("jsonrpc", "2.0");
        jsonObjectRequest.put("method", method);
        // Reads the static counter as it stands after the caller's increment.
        jsonObjectRequest.put("id", HttpAPI.id);
        jsonObjectRequest.put("params", jsonObjectParams);
        return jsonObjectRequest.toString();
    }

}
