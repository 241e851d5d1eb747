/*
 * Shows another user's profile, chosen by the "userId" intent extra, and lets the signed-in user
 * add or remove that user as a connection. onCreate binds the views and analytics tracker, then
 * getUserProfile fetches the user, saves the JSON through Preferences, and fills in the name,
 * title, avatar and four scores, or a "no I.D." panel when the user has no settled score. Report
 * panels are filled by getReport from cached report JSON picked by the user's score tokens; when
 * nothing is cached, requestReport fetches the report and calls getReport again. The connect
 * button first loads the signed-in user's connections in getConnectionsAndExecute, then
 * manageConnectivity posts an accept, reject or create request chosen by ConnectionStatus, which
 * getConnectionStatus sets and refreshes after each post.
 */
package com.solvevik.instinctivedrivesapp;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.solvevik.instinctivedrivesapp.api.Influence;
import com.solvevik.instinctivedrivesapp.api.Preferences;
import com.squareup.picasso.Picasso;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserViewerActivity extends AppCompatActivity {
    /**
     * Client built in onCreate with this activity; every request in this class goes through it.
     */
    private Influence API;
    /**
     * Holds both the persisted strings and UserModel, which getUserProfile sets and getReportText
     * and the profile rendering read.
     */
    private Preferences Prefs;

    TextView mUserName;
    TextView mUserTitle;
    ImageView mUserImage;

    /**
     * Set from the "userId" extra in getUserProfile and used in the profile, status and create
     * URLs and in getConnectionId's matching.
     */
    String UserId;

    TextView mUserScoreVerify;
    TextView mUserScoreAuthenticate;
    TextView mUserScoreComplete;
    TextView mUserScoreImprovise;

    TextView mUserTextViewContentBest;
    TextView mUserTextViewContentCollaborate;
    TextView mUserTextViewContentFeedback;
    Button mUserConnector;
    /**
     * Raw text of the last status response; manageConnectivity branches on "Suggested",
     * "Rejected", "Connected" and "None". It stays null until the first status response arrives.
     */
    String ConnectionStatus;
    /**
     * Signed-in user's connection records, assigned just before manageConnectivity runs so
     * getConnectionId can look up the record for UserId.
     */
    JSONArray MyConnections;
    private Tracker mTracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_viewer);

        setTitle("View Profile");

        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setTitle("View Profile");
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        API = new Influence(this);
        Prefs = new Preferences(this);

        mUserTextViewContentBest       = (TextView) findViewById(R.id.userTextViewContentBest);
        mUserTextViewContentCollaborate = (TextView) findViewById(R.id.userTextViewContentCollaborate);
        mUserTextViewContentFeedback    = (TextView) findViewById(R.id.userTextViewContentFeedback);

        mUserName   = (TextView) findViewById(R.id.userTextViewName);
        mUserTitle  = (TextView) findViewById(R.id.userTextViewTitle);
        mUserScoreVerify = (TextView) findViewById(R.id.userTextViewVerify);
        mUserScoreAuthenticate = (TextView) findViewById(R.id.userTextViewAuthenticate);
        mUserScoreComplete = (TextView) findViewById(R.id.userTextViewComplete);
        mUserScoreImprovise = (TextView) findViewById(R.id.userTextViewImprovise);
        mUserImage = (ImageView) findViewById(R.id.userImageViewAvatar);

        mUserConnector = (Button) findViewById(R.id.button_user_connector);

        mUserConnector.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("Button.Clicked", "onClick: Exe ");
                getConnectionsAndExecute();
            }
        });

        // The cast requires the running Application object to be a SolveVikAndroid, or it throws
        // ClassCastException.
        SolveVikAndroid application = (SolveVikAndroid) getApplication();
        mTracker = application.getDefaultTracker();
        // Queued analytics hits are dispatched every 5 seconds.
        GoogleAnalytics.getInstance(this).setLocalDispatchPeriod(5);

        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("Connections Page")
                .setAction("Viewing a User I.D. and Profile")
                .setLabel("A User from list has been tapped the profile will be shown")
                .build());

        // Runs last because its callbacks write into the views bound above.
        getUserProfile();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item, including the up arrow, ends the activity with RESULT_OK and a
        // "success" extra of false, and the event is always reported as handled.
        Intent resultIntent = new Intent();
        resultIntent.putExtra("success", false);
        setResult(RESULT_OK, resultIntent);
        this.finish();
        return true;
    }

    /**
     * Renders a cached bullet list into one of the content panels, or fetches the report when
     * nothing is cached. The panel defaults to the "best" panel. For example, bullets
     * ["a","b"] render as "&#8226; a<br /><br />&#8226; b", with the separator placed only between
     * items.
     */
    public void getReport(String key, String cachedKey) {
        JSONArray bullets = getReportText(cachedKey);

        if (bullets != null) {

            // Keys are compared by reference, which matches the literal keys passed in by
            // getUserProfile and requestReport; both feedback keys share the feedback panel.
            TextView panel = mUserTextViewContentBest;

            if (key == "personal-feedback-bullets")
                panel = mUserTextViewContentFeedback;

            if (key == "collaboration")
                panel = mUserTextViewContentCollaborate;

            if (key == "social-bullets")
                panel = mUserTextViewContentBest;

            if (key == "feedback-bullets")
                panel = mUserTextViewContentFeedback;

            String renderingHTML = "";

            for (int i = 0; i < bullets.length(); i++) {
                try {
                    // If an item cannot be read, rendering stops and only the items built so far
                    // are shown; an empty array sets empty text and clears the panel.
                    renderingHTML += "&#8226; " + bullets.getString(i);
                    if (i < (bullets.length() - 1)) {
                        renderingHTML += "<br /><br />";
                    }
                } catch (JSONException e) {
                    break;
                }
            }

            panel.setText(Html.fromHtml(renderingHTML));

        }
        else
        {
            // The fetch stores the report and calls getReport again; the stored text is non-empty,
            // so getReportText then returns non-null and no second request follows.
            requestReport(key);
        }

    }

    /**
     * Fetches the plain-text relationship status for UserId and makes the button visible once a
     * status arrives. Any text other than "Connected" gets the add style; on error the failure is
     * only logged and the button is left as it was.
     */
    public void getConnectionStatus() {
        String url = "api/connections/status/" + UserId;
        API.apiGetPlain(url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d("Connection.Status", "onResponse: " + response);
                mUserConnector.setVisibility(View.VISIBLE);
                ConnectionStatus = response;

                if (response.equals("Connected"))
                    SetButtonConnected();
                else
                    SetButtonDisonnected();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("Connection.Status", "onResponse: " + error.toString());
            }
        });
    }

    /**
     * manageConnectivity also calls this and SetButtonDisonnected before its request completes,
     * and the status refresh after a successful post sets the button again from the server's
     * answer.
     */
    public void SetButtonConnected() {
        mUserConnector.setBackgroundDrawable(getResources().getDrawable(R.drawable.borderalldanger));
        mUserConnector.setText("Remove From Connections");
    }

    public void SetButtonDisonnected() {
        mUserConnector.setBackgroundDrawable(getResources().getDrawable(R.drawable.borderallsuccess));
        mUserConnector.setText("Add To My Connections");
    }


    public void getUserProfile() {

        // The launching intent must carry extras with "userId"; getExtras() returns null
        // otherwise, and the next line would throw.
        Bundle params = getIntent().getExtras();

        UserId = params.getString("userId");

        // Dismissed on success, on a JSON error and on a network error alike.
        final ProgressDialog progress = ProgressDialog.show(this, "", "Please wait...", true);

        // Kept because inside the listener "this" is the anonymous class, while Picasso needs the
        // activity as its Context.
        final UserViewerActivity CurrentActivity = this;

        API.apiGetString("api/users/" + UserId, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject user) {
                Log.d("Users.Response", "onResponse: " + user.toString());

                // The profile below is read through Prefs.UserModel, not through the response
                // object, so these two calls must come first; the per-user key keeps different
                // users' data apart.
                Prefs.setStringValue(user.toString(), "Influence.API.SharePreference.UserData" + UserId);
                Prefs.setUserModel(UserId);

                try {

                    // Users without a score yet get the "no I.D." panel instead of reports
                    if (Prefs.UserModel.isNull("score") || Prefs.UserModel.getJSONObject("score").getBoolean("isSearching")) {
                        // INVISIBLE keeps the score views' space in the layout, while GONE removes
                        // the three content sections entirely.
                        mUserScoreVerify.setVisibility(View.INVISIBLE);
                        mUserScoreAuthenticate.setVisibility(View.INVISIBLE);
                        mUserScoreComplete.setVisibility(View.INVISIBLE);
                        mUserScoreImprovise.setVisibility(View.INVISIBLE);
                        findViewById(R.id.contentA).setVisibility(View.GONE);
                        findViewById(R.id.contentB).setVisibility(View.GONE);
                        findViewById(R.id.contentC).setVisibility(View.GONE);
                        findViewById(R.id.layout_no_id).setVisibility(View.VISIBLE);
                        TextView textView = (TextView) findViewById(R.id.text_no_id);

                        textView.setText(Prefs.UserModel.getString("name") + " doesn't have an I.D. yet");
                    } else {

                        // Each report may be fetched and rendered later, in any order;
                        // getReportText reads the score tokens from UserModel, so these calls rely
                        // on setUserModel above.
                        getReport("feedback-bullets", "Influence.API.SharePreference.cache.feedback-bullets");
                        getReport("collaboration", "Influence.API.SharePreference.cache.collaboration");
                        getReport("social-bullets", "Influence.API.SharePreference.cache.social-bullets");

                        // A missing score field throws JSONException and jumps to the catch, which
                        // skips the name, title, avatar and connection status.
                        mUserScoreVerify.setText(Prefs.UserModel.getJSONObject("score").getString("verify"));
                        mUserScoreAuthenticate.setText(Prefs.UserModel.getJSONObject("score").getString("authenticate"));
                        mUserScoreComplete.setText(Prefs.UserModel.getJSONObject("score").getString("complete"));
                        mUserScoreImprovise.setText(Prefs.UserModel.getJSONObject("score").getString("improvise"));
                    }

                    mUserName.setText(Prefs.UserModel.getString("name"));

                    String title = Prefs.UserModel.getJSONObject("profile").getString("title");
                    String company = Prefs.UserModel.getJSONObject("profile").getString("company");

                    if (title == "null")
                        title = "";

                    if (company == "null")
                        company = "";

                    // For example, title "Engineer" with company "Harbor Works" shows "Engineer,
                    // Harbor Works"; when either is empty, no comma is added.
                    if (!company.equals("") && !title.equals(""))
                        title += ", ";

                    mUserTitle.setText(title + company);

                    // imageUrl is treated as a path and appended to the API's address. The launcher
                    // icon shows while the image loads and also if loading fails.
                    String url = Influence.BaseUrl + Prefs.UserModel.getString("imageUrl");

                    Picasso.with(CurrentActivity).load(url).placeholder(R.mipmap.ic_launcher).into(mUserImage);
                    mUserImage.setBackgroundResource(R.drawable.borderall);
                    // Padding is in pixels and leaves room for the border drawable around the
                    // avatar.
                    mUserImage.setPadding(4,4,4,4);

                    // Reached only when the profile rendered without a JSON error, so after a
                    // failure the button keeps its state from the layout.
                    getConnectionStatus();
                    progress.dismiss();

                } catch (JSONException e) {
                    e.printStackTrace();
                    progress.dismiss();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On a network error the views keep their layout defaults.
                progress.dismiss();
            }
        });
    }

    private void requestReport(final String key) {
        // Reports come from a client/data/<key>.json path, not the api/ paths. Each branch saves
        // the whole report object under its matching cache key and re-renders. Errors are ignored:
        // the panel stays as it is, and the next getReport call for that key tries again.
        API.apiGetString("client/data/" + key + ".json", new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject report) {

                if (key == "personal-feedback-bullets") {
                    Prefs.setStringValue(report.toString(), "Influence.API.SharePreference.cache.personal-feedback-bullets");
                    getReport(key, "Influence.API.SharePreference.cache.personal-feedback-bullets");
                }

                if (key == "collaboration") {
                    Prefs.setStringValue(report.toString(), "Influence.API.SharePreference.cache.collaboration");
                    getReport(key, "Influence.API.SharePreference.cache.collaboration");
                }

                if (key == "social-bullets") {
                    Prefs.setStringValue(report.toString(), "Influence.API.SharePreference.cache.social-bullets");
                    getReport(key, "Influence.API.SharePreference.cache.social-bullets");
                }

                if (key == "feedback-bullets") {
                    Prefs.setStringValue(report.toString(), "Influence.API.SharePreference.cache.feedback-bullets");
                    getReport(key, "Influence.API.SharePreference.cache.feedback-bullets");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) { }
        });
    }

    /**
     * Reads a cached report object and returns the bullet array stored under the viewed user's
     * score.asToken, or under scoreToken when asToken is absent. It returns null when nothing is
     * cached or the cache is an empty string, and an empty array when any lookup or parse throws.
     * A null result makes getReport request the report instead of rendering.
     */
    private JSONArray getReportText(String cKey) {
        JSONArray text = null;

        String cached = Prefs.getStringValue(cKey);

        if (cached != null)
            if (!cached.equals("")) {
                try {
                    JSONObject bulletsList = new JSONObject(cached);

                    // Both tokens are read before the lookup, so a user model without a
                    // "scoreToken" field throws even when asToken is present; any such throw
                    // leaves the panel empty, and because the result is non-null the report is not
                    // fetched again.
                    String asToken = Prefs.UserModel.getJSONObject("score").getString("asToken");
                    String scoreToken = Prefs.UserModel.getString("scoreToken");

                    if (bulletsList.has(asToken)) {
                        text = bulletsList.getJSONArray(asToken);
                    } else {
                        text = bulletsList.getJSONArray(scoreToken);
                    }
                } catch (Exception e) {
                    text = new JSONArray();
                }
            }
        return text;
    }

    /**
     * Scans MyConnections for the record whose connectedUser.id equals UserId and returns that
     * record's own id. It returns "" when no record matches, and entries that cannot be read are
     * logged and skipped. MyConnections must already be set by getConnectionsAndExecute.
     */
    private String getConnectionId() {
        String ConnectionId = "";
        for (int i = 0; i < MyConnections.length(); i++) {
            try {

                String connectedUserId = MyConnections.getJSONObject(i).getJSONObject("connectedUser").getString("id");

                if (connectedUserId.equals(UserId)) {
                    ConnectionId = MyConnections.getJSONObject(i).getString("id");
                    break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return ConnectionId;
    }

    private void manageConnectivity() {
        final ProgressDialog progress = ProgressDialog.show(this, "", "Saving changes...", true);
        String url = "api/connections/";

        // Suggested and Rejected both accept the existing record, Connected rejects it, and None
        // creates a new one from the user id rather than a connection id. The button changes
        // before the request is sent.
        if (ConnectionStatus.equals("Suggested") || ConnectionStatus.equals("Rejected")) {
            SetButtonConnected();
            url += "accept/" + getConnectionId();
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("View I.D. Page")
                    .setAction("Add Connections")
                    .setLabel("Add To Connection button is pressed")
                    .build());
        }

        if (ConnectionStatus.equals("Connected")) {
            SetButtonDisonnected();
            url += "reject/" + getConnectionId();
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("View I.D. Page")
                    .setAction("Remove From Connection")
                    .setLabel("Remove Connection button is pressed")
                    .build());
        }

        if (ConnectionStatus.equals("None")) {
            SetButtonConnected();
            url += "create/" + UserId;
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("View I.D. Page")
                    .setAction("Add Connections")
                    .setLabel("Add To Connection button is pressed")
                    .build());
        }


        // Posts with no body. On success the status is fetched again so the button matches the
        // server. On failure ConnectionStatus keeps its old value and the button keeps the style
        // set above.
        API.apiPostString(url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                progress.dismiss();
                getConnectionStatus();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError response) {
                Log.d("GetConnections.Response", "onErrorResponse: " + MyConnections.toString());
                progress.dismiss();
            }
        });
    }

    /**
     * Loads the signed-in user's connection records, then runs manageConnectivity with them.
     */
    private void getConnectionsAndExecute() {

        final ProgressDialog progress = ProgressDialog.show(this, "", "Processing request...", true);

        API.apiGetArray("api/connections", new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray connections) {
                // Dismissed before manageConnectivity opens its own "Saving changes..." dialog; if
                // this request fails, nothing is posted.
                progress.dismiss();
                MyConnections = connections;
                manageConnectivity();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError response) {
                progress.dismiss();
                Log.d("GetConnections.Response", "onErrorResponse: " + String.valueOf(MyConnections));
            }
        });
    }
}
