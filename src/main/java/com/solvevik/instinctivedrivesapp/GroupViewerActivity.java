/*
 * Shows one group's members and lets the current user join or leave it. onCreate reads the group
 * id, name and type from the intent extras, wires three controls, shows a progress dialog and
 * calls getGroupMembers. getGroupMembers fetches the member list and starts a chain. In it,
 * buildMemberCache and getUser alternate: each member's user record comes from a stored string or
 * from the network and is appended to membersListFull, and a score that is present and not
 * searching is counted. When the index passes the end, the message and list are shown and the
 * dialog is closed; with six or more scored members, getCulture posts the collected scores.
 * Joining, leaving, or a RESULT_OK from the member editor restarts the whole chain.
 */
package com.solvevik.instinctivedrivesapp;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.solvevik.instinctivedrivesapp.adapters.UserListAdapter;
import com.solvevik.instinctivedrivesapp.api.Influence;
import com.solvevik.instinctivedrivesapp.api.SolveVik;
import com.solvevik.instinctivedrivesapp.api.Preferences;
import com.solvevik.instinctivedrivesapp.objects.User;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupViewerActivity extends AppCompatActivity {

    /**
     * Assigned near the end of onCreate; the listeners set up before that only read it when they
     * fire later.
     */
    private Tracker mTracker;
    /**
     * IO serves the "user/group..." requests and API the "api/users/" fetches; removeSelf builds
     * its own local SolveVik instead of using this field.
     */
    private SolveVik IO;
    private Influence API;
    private Preferences Prefs;

    /**
     * Each load shows a new ProgressDialog and stores it here, so a dismiss in any callback closes
     * the most recently shown one.
     */
    public ProgressDialog dialog;
    /**
     * The "data" array of the members response; each element supplies "user_id" and "id", the
     * membership record id.
     */
    JSONArray membersList;
    /**
     * id is the group id from the intent, userId comes from the stored user model, and selfGroupId
     * is the current user's membership id, used as the delete path in removeSelf.
     */
    String id, userId, groupName, selfGroupId;

    /**
     * The "data" object of the culture response; it is handed to the culture screen as a string.
     */
    JSONObject groupCulture;

    int groupType;
    Switch selfIncludeToggle;
    /**
     * Set just before an unchecked switch is checked from code, so the listener skips add/remove
     * once and then clears this flag.
     */
    Boolean noDataToggle = false;

    JSONArray membersListFull = new JSONArray(); //Contains full members data with ID Score property
    /**
     * memberIndex is the chain's position in membersList, and membersHasId counts members whose
     * score is present and not searching; both go back to 0 when a member list arrives.
     */
    int memberIndex = 0, membersHasId = 0;

    /**
     * Score objects of the counted members, appended right after each membersHasId increment and
     * posted by getCulture.
     */
    JSONArray userDataStorage = new JSONArray();

    /**
     * Built by fillListView; item clicks index into it by position, matching the adapter's order.
     */
    ArrayList<User> membersListObject;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_viewer);

        IO = new SolveVik(this);
        API = new Influence(this);
        Prefs = new Preferences(this);

        // The launching intent must carry these extras; getExtras returns null when there are
        // none, and this line would then throw.
        id = getIntent().getExtras().getString("groupId");
        groupName = getIntent().getExtras().getString("groupName");
        groupType = getIntent().getExtras().getInt("groupType");
        setTitle(groupName);

        // Get a support ActionBar corresponding to this toolbar
        ActionBar ab = getSupportActionBar();

        // Enable the Up button
        ab.setHomeButtonEnabled(true);
        ab.setTitle(groupName);
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayShowHomeEnabled(true);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        Button mViewCulture = (Button) findViewById(R.id.button_view_culture);
        mViewCulture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same threshold of 6 as the message in buildMemberCache. groupCulture is set only
                // by getCulture's response, and that request is sent only once membersHasId
                // reaches 6. Until that response has come, the tap does nothing.
                if (membersHasId >= 6) {
                    if (groupCulture == null) {
                        return;
                    }
                    mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Groups Page")
                        .setAction("Viewing Group Culture Overview")
                        .setLabel("View group culture")
                        .build());

                    Intent Culture = new Intent(v.getContext(), GroupCultureActivity.class);
                    Culture.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    Culture.putExtra("groupCulture", groupCulture.toString());
                    Culture.putExtra("groupName", groupName);
                    // This count covers only members with a usable score, not the whole member
                    // list.
                    Culture.putExtra("groupMemberCount", membersHasId);
                    // Request code 500 has no case in onActivityResult, so returning from the
                    // culture screen reloads nothing.
                    startActivityForResult(Culture, 500);
                }
                else {
                    mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Groups Page")
                        .setAction("Viewing Group Not Enough Members")
                        .setLabel("Group has not enough members")
                        .build());

                    AlertDialog.Builder alert = new AlertDialog.Builder(v.getContext());
                    alert.setTitle("Not Enough Members");
                    alert.setMessage("Please add more people to your group to view the group's I.D. Culture.");
                    alert.setPositiveButton("OK", null);
                    alert.show();
                }
            }
        });

        Button mAddPeople = (Button) findViewById(R.id.button_edit_members);
        mAddPeople.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("Groups Page")
                    .setAction("Managing Group Members")
                    .setLabel("Managing group members")
                    .build());

                Intent ConnectionSearch = new Intent(v.getContext(), ConnectionSearchActivity.class);
                ConnectionSearch.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                ConnectionSearch.putExtra("groupMode", 1);
                ConnectionSearch.putExtra("groupId", id);
                ConnectionSearch.putExtra("groupType", groupType);
                // Holds only the members fetched so far whose record could be read.
                ConnectionSearch.putExtra("groupMembers",membersListFull.toString());
                // onActivityResult reloads the member list for 610 only when the result is
                // RESULT_OK.
                startActivityForResult(ConnectionSearch, 610); //Return to membersList refresh
            }
        });

        selfIncludeToggle = (Switch) findViewById(R.id.self_include_toggle);
        selfIncludeToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // setChecked from code also fires this listener. buildMemberCache and a failed add
                // or remove raise noDataToggle first, so setting the switch from code posts
                // nothing.
                if (noDataToggle != true) {
                    if (isChecked == true) {
                        mTracker.send(new HitBuilders.EventBuilder()
                            .setCategory("Groups Page")
                            .setAction("Include Self To Group")
                            .setLabel("Including self to group")
                            .build());

                        addSelf();
                    } else {
                        mTracker.send(new HitBuilders.EventBuilder()
                            .setCategory("Groups Page")
                            .setAction("Remove Self To Group")
                            .setLabel("Removing self to group")
                            .build());

                        removeSelf();
                    }
                } else {
                    noDataToggle = false;
                }
            }
        });

        // Dismissed in buildMemberCache, after the last member has been processed, or when the
        // member list cannot be loaded.
        dialog = ProgressDialog.show(this, "","Loading group...", true);

        SolveVikAndroid application = (SolveVikAndroid) getApplication();
        mTracker = application.getDefaultTracker();

        // Analytics hits are dispatched every 5 seconds.
        GoogleAnalytics.getInstance(this).setLocalDispatchPeriod(5);

        mTracker.send(new HitBuilders.EventBuilder()
                                     .setCategory("Groups Page")
                                     .setAction("Viewing Group Members")
                                     .setLabel("Viewing group members")
                                     .build());

        // Starts the member chain; the dialog shown above stays up until it ends.
        getGroupMembers();
    }

    /**
     * Called at the end of each completed chain, each time with a new adapter built from
     * membersList through User.GetUserByCache.
     */
    private void fillListView(){
        ListView ListViewMembers = (ListView) findViewById(R.id.list_members);

        membersListObject = User.GetUserByCache(this, membersList, Influence.BaseUrl);
        UserListAdapter UserAdapter = new UserListAdapter(this, membersListObject);
        ListViewMembers.setAdapter(UserAdapter);

        ListViewMembers.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                User choosen = membersListObject.get(position);
                Log.d("List.Click", "onItemClick: " + choosen.Name);
                choosen.showProfile(view.getContext());
            }
        });
    }

    /**
     * Posts the user and group ids as a new membership. Success reloads the member list, and the
     * dialog shown here closes when that chain ends.
     */
    void addSelf(){
        dialog = ProgressDialog.show(this, "","Loading group...", true);

        JSONObject data = new JSONObject();
        try {
            data.put("user_id", userId);
            data.put("user_group_id", id);
        }
        catch (JSONException err){
            err.printStackTrace();
        }

        IO.apiPosString("user/group/members", data, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                getGroupMembers();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Not added: the switch goes back off without posting a removal.
                dialog.dismiss();
                noDataToggle = true;
                selfIncludeToggle.setChecked(false);
            }
        });
    }

    /**
     * Deletes the membership record found for the current user in the last loaded list.
     */
    void removeSelf(){
        dialog = ProgressDialog.show(this, "","Loading group...", true);

        SolveVik IO = new SolveVik(this);
        IO.apiDeleteString("user/group/members/" + selfGroupId, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                getGroupMembers();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Not removed: the switch goes back on without posting an addition.
                dialog.dismiss();
                noDataToggle = true;
                selfIncludeToggle.setChecked(true);
            }
        });
    }

    /**
     * One step of the member chain. For a list of 3, it calls getUser for index 0. Each getUser
     * callback raises memberIndex and calls back here, until index 3 equals the length and the
     * else branch finishes the load. Stored records call back right away, so a run of them nests
     * calls instead of waiting on the network.
     */
    private void buildMemberCache(){
        if (memberIndex < membersList.length()) {
            try {
                Log.d("GettingUser", "buildMemberCache: " + membersList.getJSONObject(memberIndex).getString("user_id"));
                if (userId.equals(membersList.getJSONObject(memberIndex).getString("user_id"))) {
                    selfGroupId = membersList.getJSONObject(memberIndex).getString("id");
                    // The flag is raised only when the switch is off, because setChecked(true) on
                    // a switch that is already on fires no listener, and a raised flag would then
                    // swallow the next real toggle.
                    noDataToggle = !selfIncludeToggle.isChecked();
                    selfIncludeToggle.setChecked(true);
                }
                // Every member is fetched, the current user included.
                getUser(membersList.getJSONObject(memberIndex).getString("user_id"));
            }
            catch (JSONException LoopExe) {
                LoopExe.printStackTrace();
            }
        }
        else {
            TextView textMessage = (TextView) findViewById(R.id.text_message);
            String textbody = "You need at least 6 people with I.D. to create an group I.D. Culture.";
            // Example: with 7 of 12 members scored, the text reads "7 out of 12 has an I.D." plus
            // the note, since 7 < 10; from 10 upward only the count line shows.
            if (membersHasId >= 6){
                // The request runs asynchronously; groupCulture stays null until it answers, so
                // the culture button does nothing until then.
                getCulture();

                textbody = String.valueOf(membersHasId) + " out of " + String.valueOf(membersList.length()) + " has an I.D.";
                if (membersHasId < 10){
                    textbody = textbody + "\n Take note! To get the most accurate read on the I.D. Culture of a group please include at least 10 people wh have an I.D.";
                }
            }

            textMessage.setText(textbody);

            fillListView();
            Log.d("OK", "buildMemberCache: ");

            dialog.dismiss();
        }
    }

    /**
     * Reads the current user id from the stored user model, then fetches the group's member list
     * and restarts the chain from index 0.
     */
    public void getGroupMembers(){
        Prefs.setUserModel();

        // The collections are replaced before the request is sent; the counters are reset only
        // when the response arrives.
        membersListFull = new JSONArray();
        userDataStorage = new JSONArray();

        try{
            userId = Prefs.UserModel.getString("id");

            if (Prefs.UserModel.isNull("network") == false) {
                JSONObject Network = Prefs.UserModel.getJSONObject("network");
                String networkId = Network.getString("id");
            }
        } catch (JSONException err) {
            err.printStackTrace();
        }

        IO.apiGetString("user/group/members/list/" + id, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    membersList = response.getJSONArray("data");

                    TextView textMemberCount = (TextView) findViewById(R.id.text_member_count);

                    // Stores the raw member list under a key that includes the group id.
                    Prefs.setStringValue(membersList.toString(), "Influence.API.SharePreference.Group." + id);

                    textMemberCount.setText("Currently has " + membersList.length() + " members.");

                    Log.d("GroupMembers.Response", "onResponse: SUCCESS " + id + " : " + response.toString());

                    memberIndex = 0;
                    membersHasId = 0;

                    buildMemberCache();
                } catch (JSONException err) {
                    err.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On failure the dialog closes, and the previous list, counts and message stay as
                // they were.
                dialog.dismiss();
            }
        });
    }

    /**
     * Checks for a stored record under "UserData" plus the id; a non-empty string counts as a hit.
     * Stored records are whole response bodies written by the network path below, so both paths
     * read the same fields.
     */
    public void getUser(final String user_id){
        if (Prefs.getStringValue("Influence.API.SharePreference.UserData" + user_id).isEmpty() == false) {
            try {
                Log.d("CACHEHIT!!!!!!!", "CACHEHIT: " + user_id);

                String cachedUserString = Prefs.getStringValue("Influence.API.SharePreference.UserData" + user_id);

                JSONObject userCacheData = new JSONObject(cachedUserString);

                membersListFull.put(userCacheData);

                // A cached score counts, as on the network path below, only when isSearching is
                // false.
                if (userCacheData.isNull("score") == false && userCacheData.getJSONObject("score").getBoolean("isSearching") == false) {
                    membersHasId++;

                    userDataStorage.put(userCacheData.getJSONObject("score"));
                }

                memberIndex++;

                buildMemberCache();
                return; //Don't call API if in cache
            }
            catch (JSONException CacheError){
                CacheError.printStackTrace();
            }
        }

        API.apiGetString("api/users/" + user_id, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Saved before parsing, so later loads of any group that includes this member read
                // it from storage.
                Prefs.setStringValue(response.toString(), "Influence.API.SharePreference.UserData" + user_id);
                
                try {
                    membersListFull.put(response);

                    if (response.isNull("score") == false) {
                        Boolean isSearching = response.getJSONObject("score").getBoolean("isSearching");
                        if (isSearching == false) {
                            membersHasId++;

                            userDataStorage.put(response.getJSONObject("score"));
                        }
                    }
                } catch (JSONException err) {
                    err.printStackTrace();
                }

                // Sits outside the try, so a record with unreadable fields still advances the
                // chain.
                memberIndex++;

                buildMemberCache();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A member who cannot be fetched is skipped, so the chain goes on.
                memberIndex++;

                buildMemberCache();
            }
        });
    }

    /**
     * Sends the collected score array serialised as a single string under "data", not as a nested
     * array. Errors are ignored, so groupCulture keeps its previous value.
     */
    public void getCulture(){
        JSONObject data = new JSONObject();

        try {
            data.put("data", userDataStorage.toString());
        }
        catch (JSONException err){
            err.printStackTrace();
        }

        IO.apiPosString("user/groups/culture", data, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d("getCulture", "onResponse: " + response.toString());
                try {
                    groupCulture = response.getJSONObject("data");
                } catch (JSONException err) {
                    err.printStackTrace();
                }
            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });
    }

    /**
     * Every menu item, the Up button included, ends the screen with RESULT_OK and "success" set to
     * false.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent data = new Intent();
        data.putExtra("success", false);
        setResult(RESULT_OK, data);
        finish();
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only 610 is handled; any other request code, 500 included, triggers no reload.
        switch (requestCode) {
            case 610: //Result after managing group members
                if (resultCode == RESULT_OK) {
                    dialog = ProgressDialog.show(this, "", "Loading group...", true);
                    getGroupMembers();
                }
                break;
        }
    }
}
