/*
 * Wraps HTTP calls to one server. Each method builds a Volley request for BaseUrl plus a path and
 * hands it to one static queue. There are JSON-object, JSON-array, plain-text and form variants,
 * plus a photo upload. The authenticated variants attach a bearer header read from preferences
 * whenever Volley asks for headers, not when the request is built.
 */
package com.solvevik.instinctivedrivesapp.api;

import android.content.Context;
import android.graphics.Bitmap;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import net.gotev.uploadservice.BinaryUploadRequest;
import net.gotev.uploadservice.UploadStatusDelegate;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Client of the Influence API. Paths are relative to BaseUrl. Every call but apiAuthenticate
 * carries the stored access token.
 */
public class Influence {
    /**
     * The Influence API's address. Tests and the start command point it at the stub server.
     */
    public static String BaseUrl = "https://app.company.example/";

    /**
     * Static, so every instance, and SolveVik through addToQueue, shares one queue; it is only
     * touched under addToQueue's lock.
     */
    private static RequestQueue Queue;
    private static Context QueueContext;

    /**
     * The form fields that apiAuthenticate posts.
     */
    public HashMap<String, String> apiParams;

    private Context mContext;
    private Preferences Prefs;

    // Field initialisers of the activities call this before they have a base context, so the
    // context is only kept here.
    public Influence(Context context) {
        mContext = context;
        Prefs = new Preferences(context);
    }

    /**
     * One request queue for the whole application, shared with SolveVik.
     */
    static synchronized void addToQueue(Context context, Request<?> request) {
        Context application = context.getApplicationContext();
        // A different application context replaces the queue: the old queue is stopped before the
        // new one is created, so only one runs at a time.
        if (Queue == null || QueueContext != application) {
            if (Queue != null) {
                Queue.stop();
            }
            Queue = Volley.newRequestQueue(application);
            QueueContext = application;
        }
        Queue.add(request);
    }

    private Map<String, String> authorization() {
        HashMap<String, String> headers = new HashMap<>();
        // The token is read anew for each request, so a token saved after sign-in applies to later
        // calls without a new instance.
        headers.put("Authorization", "Bearer " + Prefs.getStringValue("Influence.API.SharePreference.AccessToken"));
        return headers;
    }

    public void apiAuthenticate(String path, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        // Sends no bearer header. The form fields come from apiParams, which must be set before
        // Volley reads them.
        addToQueue(mContext, new StringRequest(Request.Method.POST, BaseUrl + path, listener, errorListener) {
            @Override
            protected Map<String, String> getParams() {
                return apiParams;
            }
        });
    }

    /**
     * A null body, as apiGetString passes, sends the request without a JSON body.
     */
    private void sendJson(int method, String path, JSONObject body, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        addToQueue(mContext, new JsonObjectRequest(method, BaseUrl + path, body, listener, errorListener) {
            @Override
            public Map<String, String> getHeaders() {
                return authorization();
            }
        });
    }

    public void apiGetString(String path, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        sendJson(Request.Method.GET, path, null, listener, errorListener);
    }

    public void apiGetArray(String path, Response.Listener<JSONArray> listener, Response.ErrorListener errorListener) {
        // Separate from sendJson because the response is a JSON array, which needs
        // JsonArrayRequest.
        addToQueue(mContext, new JsonArrayRequest(Request.Method.GET, BaseUrl + path, null, listener, errorListener) {
            @Override
            public Map<String, String> getHeaders() {
                return authorization();
            }
        });
    }

    /**
     * For answers that come as plain text, such as a connection status.
     */
    public void apiGetPlain(String path, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        addToQueue(mContext, new StringRequest(Request.Method.GET, BaseUrl + path, listener, errorListener) {
            @Override
            public Map<String, String> getHeaders() {
                return authorization();
            }
        });
    }

    public void apiPostString(String path, JSONObject body, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        sendJson(Request.Method.POST, path, body, listener, errorListener);
    }

    /**
     * Sends the signed-in user's new photo as a JPEG.
     */
    public void apiUpload(Bitmap bitmap, UploadStatusDelegate delegate) {
        try {
            // Each call reuses this one cache file and overwrites it.
            File photo = new File(mContext.getCacheDir(), "photo.jpg");
            FileOutputStream out = new FileOutputStream(photo);
            // 90 is the JPEG quality on compress's 0 to 100 scale.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.close();

            // The upload service sends the file's raw bytes as the request body and reports
            // progress and completion to the delegate.
            new BinaryUploadRequest(mContext, BaseUrl + "api/users/photo")
                    .setFileToUpload(photo.getPath())
                    .addHeader("Authorization", "Bearer " + Prefs.getStringValue("Influence.API.SharePreference.AccessToken"))
                    .setDelegate(delegate)
                    .startUpload();
        } catch (IOException e) {
            // A failure to write the file is only logged; no upload starts and the delegate is not
            // called.
            e.printStackTrace();
        }
    }
}
