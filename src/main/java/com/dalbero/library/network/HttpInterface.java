/*
 * Background task that POSTs a form-encoded string to a URL and hands the response body to a
 * listener on the main thread. The caller sets url, parameters and listener before execute; the
 * execute arguments are ignored. doInBackground stores the body in result or the failure in
 * exception, and onPostExecute picks onSuccess or onError by whether exception is set.
 */
package com.dalbero.library.network;

import android.os.AsyncTask;

import com.dalbero.library.BaseActivity;

import java.io.BufferedWriter;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

public class HttpInterface extends AsyncTask<String, Void, String> {

    public String url;
    public String parameters;
    public String result;
    public HttpListener listener;

    private Exception exception;

    @Override
    protected String doInBackground(String... params) {
        // Returned unchanged as an empty string when the request fails.
        String result = "";
        try {
            BaseActivity.writeLog("doInBackground");
            // These system properties are process-wide, so they affect every other
            // HttpURLConnection in the app.
            System.setProperty("sun.net.http.retryPost", "false");
            System.setProperty("sun.net.httpserver.debug", "true");
            System.setProperty("http.keepAlive", "false");
            URL targetURL = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) targetURL.openConnection();
            connection.setReadTimeout(60 * 1000);
            connection.setConnectTimeout(60 * 1000);
            connection.setRequestMethod("POST");
            connection.setDoInput(true);
            connection.setDoOutput(true);
            // The length must be the UTF-8 byte count, not the character count: "a=é" is 3
            // characters but 4 bytes. Null parameters throw here, and the exception reaches
            // onError.
            connection.setFixedLengthStreamingMode(parameters.getBytes("UTF-8").length);
            connection.setRequestProperty("Content-Type",
                    "application/x-www-form-urlencoded");
            connection.setRequestProperty("connection", "close");

            OutputStream os = connection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(
                    os, "UTF-8"));
            writer.write(parameters);
            writer.flush();
            writer.close();
            os.close();

            StringBuilder sb = new StringBuilder();
            // A non-2xx status makes getInputStream throw, which routes to onError. Lines are
            // appended without their terminators, so "a\nb" becomes "ab".
            Scanner sc = new Scanner(connection.getInputStream());
            while (sc.hasNextLine()) {
                sb.append(sc.nextLine());
            }
            sc.close();
            this.result = sb.toString();
            BaseActivity.writeLog("Result: " + this.result);
            result = sb.toString();
        } catch (Exception ex) {
            this.exception = ex;
            BaseActivity.writeLog("Exception: " + ex.getClass().getName() + " " + ex.getMessage());
        }
        return result;
    }

    @Override
    protected void onPostExecute(String result) {
        BaseActivity.writeLog("onPostExecute: " + Boolean.toString(exception == null));
        BaseActivity.writeLog(">> " + result);
        if (exception == null) {
            // Passes the field, which was set only on the success path.
            listener.onSuccess(this.result);
        } else {
            listener.onError(exception);
        }
    }
}
