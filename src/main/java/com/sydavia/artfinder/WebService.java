/*
 * Sends one JSON POST off the main thread and passes the response text back. doInBackground turns
 * its name/value pairs into a JSON object, posts it to the URL given to the constructor and reads
 * the whole reply. onPostExecute, on the main thread, hands that text to the Listener with the
 * RequestCode chosen at construction. A failure is logged and gives no callback.
 */
package com.sydavia.artfinder;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

public class WebService extends AsyncTask<NameValuePair, Void, String> {

    //======================================================================================
    // INTERFACE
    //======================================================================================
    public static interface Listener {
        /**
         * Receives the full response body, never null, tagged with the request code the task was
         * built with.
         */
        public void onData(String data, RequestCode requestCode);
    }

    public enum HttpMethod { JSON }

    public enum RequestCode { None }

    //======================================================================================
    // CONSTANTS
    //======================================================================================
    private static final String TAG = "WebService";

    //======================================================================================
    // MEMBER VARIABLES
    //======================================================================================
    private String mUrl;
    private Listener mListener;
    /**
     * Echoed back unchanged, so one listener can tell which request a reply belongs to.
     */
    private RequestCode mRequestCode;

    //======================================================================================
    // CONSTRUCTORS
    //======================================================================================
    public WebService(Context context, String url, Listener listener, HttpMethod httpMethod, RequestCode requestCode) {
        mUrl = url;
        mListener = listener;
        mRequestCode = requestCode;
    }

    //======================================================================================
    // ASYNC TASK
    //======================================================================================
    @Override
    protected String doInBackground(NameValuePair... params) {
        try {
            JSONObject body = new JSONObject();
            for (NameValuePair param : params) {
                // Each pair becomes a string field, so applicationId=app-2 gives
                // {"applicationId":"app-2"}; a repeated name keeps only its last value.
                body.put(param.getName(), param.getValue());
            }

            HttpURLConnection connection = (HttpURLConnection) new URL(mUrl).openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setDoOutput(true);
            OutputStream out = connection.getOutputStream();
            out.write(body.toString().getBytes("UTF-8"));
            out.close();

            StringBuilder buf = new StringBuilder();
            // getInputStream throws for an error status such as 404, so that case also ends in the
            // catch below.
            BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            String str;
            while ((str = in.readLine()) != null) {
                // readLine drops line breaks, so a multi-line reply is joined into one line.
                buf.append(str);
            }
            in.close();
            return buf.toString();
        } catch (Exception e) {
            Log.w(TAG, e.toString());
            return null;
        }
    }

    @Override
    protected void onPostExecute(String data) {
        // Null marks a failed request, and for that the listener is not called at all.
        if (data != null) {
            mListener.onData(data, mRequestCode);
        }
    }
}
