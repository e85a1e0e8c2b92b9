/*
 * Sends analytics GET and POST requests, each on a new thread, to a URL built from a base pattern
 * plus the given path. One shared instance holds the Context used for database lookups and for
 * storing failures. A failed request is saved as a FailedRequest. A successful one hands its body
 * to the optional listener and then replays the saved requests in order. Listener callbacks run on
 * the worker thread.
 */
package com.melvovio.taptarget.request;

import android.content.Context;

import com.melvovio.taptarget.database.Database;
import com.melvovio.taptarget.database.model.FailedRequest;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class Request {

    /**
     * The %1$s slot receives the stored bundle with dots turned into hyphens, so a bundle of
     * "com.example.app" becomes "com-example-app". The system property can replace the whole
     * pattern.
     */
    private static final String BASE_URL = System.getProperty("taptarget.analytics_url", "https://%1$s.analytics.example/1.0/analyticsservice/");
    private static Request request;

    /**
     * The instance is created on the first call and keeps the Context given then; later calls
     * ignore their argument.
     */
    public static Request getInstance(Context context) {
        if (request == null)
            request = new Request(context);
        return request;
    }

    private Context context;

    private Request(Context context) {
        this.context = context;
    }

    public void get(String url) {
        new GetThread(url, null).start();
    }

    /**
     * Returns at once while the request runs on its own thread. The listener may be null, since
     * each use of it is null-checked.
     */
    public void get(String url, OnResponseReceivedListener listener) {
        new GetThread(url, listener).start();
    }

    /**
     * The parameters are also stored with the FailedRequest if this call fails, so a replay sends
     * the same form body.
     */
    public void post(String url, ArrayList<NameValuePair> parameters) {
        new PostThread(url, parameters, null).start();
    }

    public void post(String url, ArrayList<NameValuePair> parameters, OnResponseReceivedListener listener) {
        new PostThread(url, parameters, listener).start();
    }

    private class GetThread extends Thread {

        private OnResponseReceivedListener listener;
        private String url;

        public GetThread(String url, OnResponseReceivedListener listener) {
            this.url = url;
            this.listener = listener;
        }

        public void run() {

            HttpResponse response = doGetRequest(url);

            // Only HTTP 200 counts as success. Any other status, or a null response after an
            // exception, stores the request for a later retry and reports error to the listener.
            if (response != null && response.getStatusLine().getStatusCode() == 200) {
                // Successfully sended the request
                try {
                    // If reading the body throws, the exception is printed and the listener gets
                    // neither callback, but the replay below still runs.
                    String responseStr = EntityUtils.toString(response.getEntity());
                    if (listener != null)
                        listener.onResponseReceived(responseStr);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Try to execute failed requests
                executeFailedRequests();

            } else {

                // Save failed requests, execute these later
                new FailedRequest(url, FailedRequest.Type.Get).save(context);
                if (listener != null)
                    listener.error();
            }

            // The thread was built without a Runnable, so this call does nothing more.
            super.run();
        }
    }

    private class PostThread extends Thread {

        private OnResponseReceivedListener listener;
        private String url;
        private ArrayList<NameValuePair> parameters;

        public PostThread(String url, ArrayList<NameValuePair> parameters, OnResponseReceivedListener listener) {
            this.url = url;
            this.parameters = parameters;
            this.listener = listener;
        }

        public void run() {
            HttpResponse response = doPostRequest(url, parameters);

            // This uses the same success rule as GET: only HTTP 200 counts as success, and a null
            // response means an exception occurred.
            if (response != null && response.getStatusLine().getStatusCode() == 200) {
                // Successfully sent request
                try {
                    String responseStr = EntityUtils.toString(response.getEntity());
                    if (listener != null)
                        listener.onResponseReceived(responseStr);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Try to execute failed requests
                executeFailedRequests();

            } else {
                // Save failed requests, execute these later
                new FailedRequest(url, FailedRequest.Type.Post, parameters).save(context);
                if (listener != null)
                    listener.error();
            }

            super.run();
        }
    }

    /**
     * Replays stored requests in the order returned. It stops at the first failure so that request
     * and the rest stay queued, and deletes each one that succeeds. It runs on the calling worker
     * thread, one thread at a time.
     */
    private synchronized void executeFailedRequests() {

        // The stored requests are reloaded on each call. An empty list leaves the loop with
        // nothing to do.
        ArrayList<FailedRequest> requests = FailedRequest.getFailedRequests(context);

        for (FailedRequest request : requests) {
            HttpResponse response = null;

            switch (request.type) {
                case Get:
                    response = doGetRequest(request.url);
                    break;
                case Post:
                    response = doPostRequest(request.url, request.parameters);
                    break;
            }

            // For example, with three stored requests where the second gets HTTP 500, the first is
            // deleted and the second and third stay stored until a later successful request
            // replays them.
            if (response == null || response.getStatusLine().getStatusCode() != 200) {
                break;
            } else {
                request.delete(context);
            }
        }
    }

    private HttpResponse doGetRequest(String url) {

        HttpResponse response = null;
        try {
            // Any exception, whether from the database lookup, the formatting or the network call,
            // is printed and leaves the response null, which callers treat as a failure. A new
            // client is made for each request.
            url = String.format(BASE_URL, Database.getInstance(context).getBundle().replace(".", "-")) + url;
            HttpGet get = new HttpGet(url);
            HttpClient client = new DefaultHttpClient();
            response = client.execute(get);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return response;
    }

    private HttpResponse doPostRequest(String url, List<NameValuePair> parameters) {

        HttpResponse response = null;

        try {
            url = String.format(BASE_URL, Database.getInstance(context).getBundle().replace(".", "-")) + url;
            HttpPost post = new HttpPost(url);
            // The parameters are sent as a URL-encoded form body in UTF-8.
            post.setEntity(new UrlEncodedFormEntity(parameters, "UTF-8"));
            HttpClient client = new DefaultHttpClient();
            response = client.execute(post);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return response;
    }

    /**
     * On HTTP 200, onResponseReceived gets the response body; on any other outcome, error is
     * called. Both callbacks run on the request's worker thread, not the main thread.
     */
    public interface OnResponseReceivedListener {
        void onResponseReceived(String response);

        void error();
    }

}
