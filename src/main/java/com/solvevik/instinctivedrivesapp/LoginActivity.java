/*
 * Signs a user in through a chain of three network calls and then opens the main screen. Pressing
 * sign in sends the typed credentials to a token request. Its success handler stores the tokens
 * and credentials in Preferences, then fetches the user profile. The profile handler stores the
 * profile and asks the SolveVik service for a key, and that handler stores the key and launches
 * MainActivity. Each step starts only from the previous step's success callback, and failures end
 * the chain through requestCompletion with a message. The Preferences keys written here are the
 * state shared with later steps, and analytics events record link taps and login outcomes.
 */
package com.solvevik.instinctivedrivesapp;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.solvevik.instinctivedrivesapp.api.Influence;
import com.solvevik.instinctivedrivesapp.api.SolveVik;
import com.solvevik.instinctivedrivesapp.api.Preferences;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A login screen that offers login via email/password.
 */
public class LoginActivity extends Activity {

    /**
     * Built when the activity object is constructed, each given this activity. API carries the
     * token and profile requests, IO carries the key request, and Prefs holds every stored value.
     */
    Influence API = new Influence(this);
    Preferences Prefs = new Preferences(this);
    SolveVik IO = new SolveVik(this);

    EditText mUsername;
    EditText mPassword;
    Button mSignIn;
    ProgressBar mProgressBar;
    TextView mErrorLabel;

    /**
     * Assigned at the end of onCreate. The click listeners read it only when tapped, which is
     * after onCreate has returned.
     */
    private Tracker mTracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        mUsername = (EditText)findViewById(R.id.username);
        mPassword = (EditText)findViewById(R.id.password);
        mSignIn = (Button)findViewById(R.id.buttonSignIn);
        mProgressBar = (ProgressBar)findViewById(R.id.progressBar);

        mErrorLabel = (TextView)findViewById(R.id.errorLabel);

        mProgressBar.setVisibility(View.INVISIBLE);

        mErrorLabel.setVisibility(View.INVISIBLE);

        // clear
        mErrorLabel.setText("");

        // Set the username and password from shared prefs
        mUsername.setText(Prefs.getStringValue("Influence.API.SharePreference.UserEmail"));
        // Prefilled from the values cached by a successful login. A failed token request
        // overwrites both with "", so after a failure the fields open empty.
        mPassword.setText(Prefs.getStringValue("Influence.API.SharePreference.UserPassword"));

        Button signUp = (Button)findViewById(R.id.button_signup);
        signUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Send the event to google analytics
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Login Page")
                        .setAction("Sign Up")
                        .setLabel("Signup link")
                        .build());
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.portal.example"));
                startActivity(browserIntent);
            }
        });

        TextView forgot = (TextView)findViewById(R.id.linkForgotPassword);
        forgot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Send the event to google analytics
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Login Page")
                        .setAction("Forgot Password")
                        .setLabel("Forgot password link")
                        .build());
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.portal.example/auth/forgotpassword"));
                startActivity(browserIntent);
            }
        });

        // Grab the global tracker object
        SolveVikAndroid application = (SolveVikAndroid) getApplication();
        mTracker = application.getDefaultTracker();
        // Hits are queued locally and dispatched every 5 seconds.
        GoogleAnalytics.getInstance(this).setLocalDispatchPeriod(5);
        mTracker.setScreenName("Login");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    public void startLogin(View view) {
        // Hide the keyboard
        try
        {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            // getCurrentFocus returns null when no view has focus, which would throw here. The
            // empty catch swallows that and any other failure, so the login check below still
            // runs.
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
        catch (Exception ignored) { }

        Log.d("LOGIN", "startLogin: username = " + mUsername.getText().toString());
        Log.d("LOGIN", "startLogin: grant_type = " + "password");

        if (mUsername.getText().length() > 0 && mPassword.getText().length() > 0) {
            requestLogin();
        }
    }

    private void requestLogin() {
        // Shows the progress bar and busy label before the asynchronous request. The success and
        // error handlers later undo this through requestCompletion.
        requestStart();

        // Always required, as we're logging in
        API.apiParams = new HashMap<>();

        // Required when using password grant_type
        API.apiParams.put("username", mUsername.getText().toString());
        API.apiParams.put("password", mPassword.getText().toString());

        // Required when authenticating, not used for refreshing access_token
        API.apiParams.put("grant_type", "password");

        // Request access_token with our params
        API.apiAuthenticate("api/token", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Marks success as soon as a token response arrives, before it is parsed. The
                // button then reads "Success! Please wait..." while the profile and key requests
                // still run, and their error handlers can still switch the form back to failure.
                requestCompletion(true, "");

                // Pull the values from the JSON response
                JSONObject result;
                try {
                    // getString throws JSONException when any of the three keys is absent. The
                    // catch then skips the remaining writes and getUserProfile, so the chain stops
                    // at that point.
                    result = new JSONObject(response);

                    // keep the values that we need
                    Prefs.setStringValue(result.getString("as:client_id"), "Influence.API.SharePreference.UserId");
                    Prefs.setStringValue(result.getString("access_token"), "Influence.API.SharePreference.AccessToken");
                    Prefs.setStringValue(result.getString("refresh_token"), "Influence.API.SharePreference.RefreshToken");

                    // Cache the username and password too
                    Prefs.setStringValue(mUsername.getText().toString(), "Influence.API.SharePreference.UserEmail");
                    Prefs.setStringValue(mPassword.getText().toString(), "Influence.API.SharePreference.UserPassword");

                    // Load the User profile
                    getUserProfile();

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                Log.d("Response.Success", "onResponse: token received");
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Every token-request error, whatever its cause, shows this same message.
                requestCompletion(false, "The user name or password is incorrect.");
                // Make sure we remove any values that are stored for user credentials
                Prefs.setStringValue("", "Influence.API.SharePreference.AccessToken");
                Prefs.setStringValue("", "Influence.API.SharePreference.RefreshToken");
                Prefs.setStringValue("", "Influence.API.SharePreference.UserEmail");
                Prefs.setStringValue("", "Influence.API.SharePreference.UserPassword");

                NetworkResponse response = error.networkResponse;
                if (error instanceof ServerError && response != null) {
                    try {
                        // Only a ServerError that carries a response is decoded for the log. It
                        // uses the charset from the response headers and falls back to utf-8 when
                        // none is given.
                        String res = new String(response.data,
                                HttpHeaderParser.parseCharset(response.headers, "utf-8"));

                        Log.d("Response.Error", "onErrorResponse: " + res);
                    } catch (UnsupportedEncodingException e1) {
                        // Couldn't properly decode data to string
                        e1.printStackTrace();
                    }
                }
            }
        });
    }

    private void requestStart() {
        mProgressBar.setVisibility(View.VISIBLE);
        // The button stays enabled; only its label changes while the request runs.
        mSignIn.setText("Signing in, please wait...");
        mErrorLabel.setText("");
    }

    /**
     * Ends a request's busy state. Success sets the waiting label and leaves the error label
     * untouched, while failure restores "Sign In" and shows errorMessage in the now visible label.
     */
    private void requestCompletion(Boolean success, String errorMessage) {
        mProgressBar.setVisibility(View.INVISIBLE);
        if (success) {
            // Send the event to google analytics
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("Login Page")
                    .setAction("Login Success")
                    .setLabel("Login success")
                    .build());
            mSignIn.setText("Success! Please wait...");
        }
        else {
            // Send the event to google analytics
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("Login Page")
                    .setAction("Login Failed")
                    .setLabel("Login failure")
                    .build());
            mSignIn.setText("Sign In");
            mErrorLabel.setVisibility(View.VISIBLE);
            mErrorLabel.setText(errorMessage);
        }
    }

    private void launchMainActivity() {
        // Log the user in
        Log.d("LOGIN", "launchMainActivity: going to main screen");
        final Intent launchMainActivity = new Intent(LoginActivity.this, MainActivity.class);
        // NEW_TASK together with CLEAR_TASK replaces the whole task with MainActivity, so pressing
        // back on the main screen does not return to this login screen.
        launchMainActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(launchMainActivity);
    }

    //
    // An API request to retrieve a user profile
    //
    public void getUserProfile() {
        // Runs only after the token values have been stored. On success it saves the profile JSON
        // as text under UserData and then calls GetIOKey.
        API.apiGetString("api/users", new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d("Users.Response", "onResponse: SUCCESS ");

                Prefs.setStringValue(response.toString(), "Influence.API.SharePreference.UserData");

                GetIOKey();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A profile failure shows a generic message and keeps the stored tokens and
                // credentials, unlike a token failure.
                requestCompletion(false, "Signing in failed, please try again.");
            }
        });
    }

    //
    // Request a new key from SolveVik
    //  the id and name need to be passed as JSON
    //
    public void GetIOKey() {

        // Refreshes Prefs.UserModel before its id and name are read below.
        Prefs.setUserModel();

        // Setup the params... we'll wrap individual prefs in a JSONObject, and post it up
        JSONObject params = new JSONObject();
        // If id or name is missing, the exception is printed and the request still goes out with
        // whatever was put, which may be an empty object.
        try {
            params.put("user_id", Prefs.UserModel.getString("id"));
            params.put("user_name", Prefs.UserModel.getString("name"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The key is read from data.key in the response, and the app moves to MainActivity only
        // after it is stored.
        IO.apiAuthenticate("user", params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // Log the response
                    Log.d("GetIOKey.Response", "onResponse: key received");
                    // set the key
                    Prefs.setStringValue(response.getJSONObject("data").getString("key"), "Influence.API.SharePreference.IOToken");

                    launchMainActivity();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Log API error
                NetworkResponse res = error.networkResponse;
                if (error instanceof ServerError && res != null) {
                    try {
                        String strResponse = new String(res.data,
                                HttpHeaderParser.parseCharset(res.headers, "utf-8"));

                        Log.d("Response.Error", "onErrorResponse: " + strResponse);
                    } catch (UnsupportedEncodingException e1) {
                        // Couldn't properly decode data to string
                        e1.printStackTrace();
                    }
                }
                // Runs after the optional error-body log, so every key failure resets the form and
                // shows the message.
                requestCompletion(false, "Signing in failed, please try again.");
            }
        });
    }
}
