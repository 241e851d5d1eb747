package com.solvevik.instinctivedrivesapp.api;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Client of the IO server. Paths are relative to BaseUrl. Every call but apiAuthenticate carries
 * the stored IO key.
 */
public class SolveVik {
    /**
     * The IO server's address. Tests and the start command point it at the stub server.
     */
    public static String BaseUrl = "http://io.company.example/";

    private Context mContext;
    private Preferences Prefs;

    // Field initialisers of the activities call this before they have a base context, so the
    // context is only kept here.
    public SolveVik(Context context) {
        mContext = context;
        Prefs = new Preferences(context);
    }

    private void send(int method, String path, JSONObject body, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        Influence.addToQueue(mContext, new JsonObjectRequest(method, BaseUrl + path, body, listener, errorListener) {
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Authorization", "Bearer " + Prefs.getStringValue("Influence.API.SharePreference.IOToken"));
                return headers;
            }
        });
    }

    /**
     * Asks for a key, before there is one.
     */
    public void apiAuthenticate(String path, JSONObject body, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        Influence.addToQueue(mContext, new JsonObjectRequest(Request.Method.POST, BaseUrl + path, body, listener, errorListener));
    }

    public void apiGetString(String path, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        send(Request.Method.GET, path, null, listener, errorListener);
    }

    public void apiPosString(String path, JSONObject body, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        send(Request.Method.POST, path, body, listener, errorListener);
    }

    public void apiPutString(String path, JSONObject body, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        send(Request.Method.PUT, path, body, listener, errorListener);
    }

    public void apiDeleteString(String path, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        send(Request.Method.DELETE, path, null, listener, errorListener);
    }
}
