/*
 * Posts a JSON body to a URL on a background thread and hands the response text to a callback on
 * the main thread. The caller builds the task with a Vplug, extra headers and a callback, then
 * runs it with the URL, a second string that is not read, and the JSON text. doInBackground does
 * all the HTTP work and returns the body. onPostExecute passes that value to done, along with the
 * Vplug given to the constructor. Any IOException, including the one HttpURLConnection throws on
 * an error status, becomes a null result. If the task is cancelled, canceled runs in place of
 * done.
 */
package jp.co.veltarix.dev;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import jp.co.veltarix.dev.vplug.Vplug;

/**
 * Sends one request to the backend off the main thread and hands the answer's body to the callback
 * on the main thread; done() gets null when the request fails.
 */
public class AsyncTaskManager extends AsyncTask<String, Void, String> {

    public interface AsyncTaskCallback {
        /**
         * Receives the response body, or null when the request threw an IOException, plus the
         * Vplug given to the constructor.
         */
        void done(String result, Vplug vplug);

        void canceled(String result);
    }

    private final Vplug vplug;
    /**
     * Applied after Content-Type, so an entry with that name replaces the JSON type; it is
     * iterated, so it must not be null.
     */
    private final HashMap<String, String> headers;
    private final AsyncTaskCallback callback;

    public AsyncTaskManager(Vplug vplug, HashMap<String, String> headers, AsyncTaskCallback callback) {
        this.vplug = vplug;
        this.headers = headers;
        this.callback = callback;
    }

    /**
     * @param params the URL, the GET data (not sent), the JSON text to send
     */
    @Override
    protected String doInBackground(String... params) {
        try {
            // A malformed params[0] throws MalformedURLException, which is an IOException, so it
            // also ends in a null result.
            HttpURLConnection connection = (HttpURLConnection) new URL(params[0]).openConnection();
            connection.setRequestMethod("POST");
            // Whatever URL is given, the body is always sent as a POST.
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            // Closing the stream completes the body before the response is read; params[2] must
            // not be null.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(params[2].getBytes("UTF-8"));
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                // Copies the body in 4096-byte chunks until read returns -1 at the end of the
                // stream.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    body.write(buffer, 0, n);
                }
            }
            // Decoded as UTF-8 whatever charset the response declares.
            return body.toString("UTF-8");
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(String result) {
        // Runs on the main thread with doInBackground's return value, which is null on failure.
        callback.done(result, vplug);
    }

    @Override
    protected void onCancelled(String result) {
        callback.canceled(result);
    }
}
