/*
 * Runs an automatic sign-in chain at startup, with each step started from the success callback of
 * the one before. It posts the stored credentials to api/token and saves the returned ids and
 * tokens in Preferences. It then fetches api/users, caches that JSON and requests a key from the
 * SolveVik service, saving it as IOToken. When that key step succeeds or its reply fails to parse,
 * the main screen opens. The token, profile and key steps all send the user to the login screen if
 * their request fails.
 */
package com.solvevik.instinctivedrivesapp;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.solvevik.instinctivedrivesapp.api.Influence;
import com.solvevik.instinctivedrivesapp.api.SolveVik;
import com.solvevik.instinctivedrivesapp.api.Preferences;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class BootActivity extends AppCompatActivity {
	/**
	 * These helpers are built when the activity object is constructed, and every request and
	 * callback below shares them.
	 */
	Influence API = new Influence(this);//Using Influence API class to process the API network related stuff.
	SolveVik IO = new SolveVik (this);
	Preferences Prefs = new Preferences (this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_boot);

		requestLogin(); //First call to Influence network, to get the access token and userId of the user.
	}

	private void launchMainActivity() {
		Log.d("AUTH", "launchMainActivity: going to main screen");

		Intent MainScreen = new Intent(BootActivity.this, MainActivity.class);
		// NEW_TASK together with CLEAR_TASK clears the current task, so Back from the main screen
		// does not return to this boot screen.
		MainScreen.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(MainScreen);
	}

	public void launchLoginActivity() {
		Log.d("AUTH", "launchLoginActivity: going to login screen");

		Intent SigninActivity = new Intent(BootActivity.this, LoginActivity.class);
		SigninActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(SigninActivity);
	}

	private void requestLogin() {
		// The credentials are read from values saved earlier in preferences and are sent as they
		// are.
		String username = Prefs.getStringValue("Influence.API.SharePreference.UserEmail");
		String password = Prefs.getStringValue("Influence.API.SharePreference.UserPassword");

		API.apiParams = new HashMap<String, String>();// setting parameters to send along with request to Influence API
		API.apiParams.put("username", username);
		API.apiParams.put("password", password);
		// The three entries form an OAuth-style password grant for the token endpoint.
		API.apiParams.put("grant_type", "password");

		API.apiAuthenticate("api/token", new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				try {
					JSONObject responseJson = new JSONObject(response); // Creating a JSONObject from the response string we received from the Influence API

					//Storing the user id, access token and refresh token in application's Shared Preferences
					Prefs.setStringValue(responseJson.getString("as:client_id"), "Influence.API.SharePreference.UserId");
					Prefs.setStringValue(responseJson.getString("access_token"), "Influence.API.SharePreference.AccessToken");
					Prefs.setStringValue(responseJson.getString("refresh_token"), "Influence.API.SharePreference.RefreshToken");

					// The profile request is chained here so it starts only after the three tokens
					// have been saved.
					getUserProfile();
				} catch (JSONException e) {
					e.printStackTrace();
				}

				Log.d("Response.Success", "onResponse: " + response);
			}
		}, new Response.ErrorListener() {// Registering an error listener to handle errors
			@Override
			public void onErrorResponse(VolleyError error) {
				// The tokens and email are blanked before the login screen opens, but the stored
				// password key is left unchanged.
				Prefs.setStringValue("", "Influence.API.SharePreference.AccessToken");
				Prefs.setStringValue("", "Influence.API.SharePreference.RefreshToken");
				Prefs.setStringValue("", "Influence.API.SharePreference.UserEmail");

				launchLoginActivity();
			}
		});
	}

	public void getUserProfile() {
		API.apiGetString("api/users", new Response.Listener<JSONObject>() {//Making a GET request to the Influence API
			@Override
			public void onResponse(JSONObject response) {
				Log.d("Users.Response", "onResponse: SUCCESS ");

				// The whole response object is saved as one string before GetIOKey runs, which
				// then refreshes Prefs.UserModel.
				Prefs.setStringValue(response.toString(), "Influence.API.SharePreference.UserData");

				GetIOKey();
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				launchLoginActivity();
			}
		});
	}

	public void GetIOKey() {
		// This must run before Prefs.UserModel is read below.
		Prefs.setUserModel();

		// If id or name is missing, the JSONException is only printed and the request still goes
		// out with whatever fields were set.
		JSONObject json = new JSONObject();
		try {
			json.put("user_id", Prefs.UserModel.getString("id"));
			json.put("user_name", Prefs.UserModel.getString("name"));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		IO.apiAuthenticate("user", json, new Response.Listener<JSONObject>() {// Registering a success listener
			@Override
			public void onResponse(JSONObject response) {
				try {
					Log.d("GetIOKey.Response", "onResponse: " + response.getJSONObject("data").getString("key"));

					// The key is read from the nested data object, and the main screen opens
					// afterwards even if this parsing fails.
					Prefs.setStringValue(response.getJSONObject("data").getString("key"), "Influence.API.SharePreference.IOToken");
				} catch (JSONException e) {
					e.printStackTrace();
				}

				launchMainActivity();
			}
		}, new Response.ErrorListener() {// Registering an error listener to handle errors
			@Override
			public void onErrorResponse(VolleyError error) {
				// Only server errors that carry a response are logged, with the body decoded in
				// the charset from the headers and UTF-8 as the fallback.
				NetworkResponse networkResponse = error.networkResponse;
				if (error instanceof ServerError && networkResponse != null) {
					try {
						String res = new String(networkResponse.data,
								HttpHeaderParser.parseCharset(networkResponse.headers, "utf-8"));

						Log.d("Response.Error", "onErrorResponse: " + res);

					} catch (UnsupportedEncodingException e1) {
						// Couldn't properly decode data to string
						e1.printStackTrace();
					}
				}
				// Every failure of the key request leads back to the login screen.
				launchLoginActivity();
			}
		});
	}
}
