/*
 * Shows a form that creates a new group or edits an existing one, and sends it to the server.
 * initForm builds a name field and a type selection. The type options depend on whether the stored
 * user model has a network and whether the intent carries an existing group (groupId, groupName,
 * groupType). The menu adds a save item. onOptionsItemSelected checks the name and builds a JSON
 * body from the form values and from the user and network ids read in initForm. It then either
 * updates the group at its own path or creates one at the collection path. Each exit sets
 * RESULT_OK with a boolean "success" extra and finishes, so callers must read the outcome from
 * that extra, not from the result code.
 */
package com.solvevik.instinctivedrivesapp;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.github.solvavik.nexusdialog.FormWithAppCompatActivity;
import com.github.solvavik.nexusdialog.controllers.EditTextController;
import com.github.solvavik.nexusdialog.controllers.FormSectionController;
import com.github.solvavik.nexusdialog.controllers.SelectionController;
import com.solvevik.instinctivedrivesapp.api.SolveVik;
import com.solvevik.instinctivedrivesapp.api.Preferences;

import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GroupCreateActivity extends FormWithAppCompatActivity {

    /**
     * Filled in initForm from the stored user model and sent as user_id on save.
     */
    private String UserId;
    /**
     * Set only when the user model's network is non-null, and sent only with type 1 groups.
     */
    private String NetworkId;
    private SolveVik IO = new SolveVik(this);
    private Preferences Prefs = new Preferences(this);
    private String OPTION_COMMUNITY = "Community Members Group";
    private String OPTION_NETWORK = "Network Members Group";
    /**
     * Title of the save menu item; onOptionsItemSelected compares the chosen item's title against
     * it to tell save apart from other items such as the up arrow.
     */
    private String BUTTON_NAME = "Save Group";

    @Override
    protected void initForm() {

        setTitle("Add New Group");
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setTitle("Add New Group");
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        this.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        FormSectionController section = new FormSectionController(this, "Group Details");
        section.addElement(new EditTextController(this, "group_name", "Group Name"));

        // Must run before the ids are read below; the network check that follows decides whether
        // the network option is offered.
        Prefs.setUserModel();
        List<String> options = Arrays.asList(OPTION_COMMUNITY);

        // A JSONException here, for example from a missing "id", is only printed, and the form is
        // still built with UserId or NetworkId left null.
        try {
            UserId = Prefs.UserModel.getString("id");
            if(!Prefs.UserModel.isNull("network")){
                options = Arrays.asList(OPTION_COMMUNITY, OPTION_NETWORK);
                NetworkId = Prefs.UserModel.getJSONObject("network").getString("id");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        getFormController().addSection(section);
        getFormController().getModel().setValue("group_name", "");

        String DefaultType = OPTION_COMMUNITY;

        // When editing, only the group's current type is offered, so the type cannot change:
        // groupType 0 leaves just the community option, and any other value leaves just the
        // network option, which is also preselected.
        if(getIntent().hasExtra("groupId")){
            getFormController().getModel().setValue("group_name", getIntent().getExtras().getString("groupName"));
            if(getIntent().getExtras().getInt("groupType") == 0){
                options = Arrays.asList(OPTION_COMMUNITY);
            }else{
                options = Arrays.asList(OPTION_NETWORK);
                DefaultType = OPTION_NETWORK;
            }
        }

        // Added only now because the option list and default are final only after the edit check
        // above.
        section.addElement(new SelectionController(this, "type", "Type of group", true, "Choose privacy", options, true));
        getFormController().getModel().setValue("type",DefaultType);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item id 1000 is added but not used for matching; selection is matched by title instead.
        MenuItem createGroup = menu.add(Menu.NONE,1000, Menu.NONE,BUTTON_NAME);
        MenuItemCompat.setShowAsAction(createGroup,MenuItem.SHOW_AS_ACTION_IF_ROOM);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        boolean success = true;
        // Any item other than save, including the home/up arrow, closes the form without saving
        // and reports success false.
        if(item.getTitle() != BUTTON_NAME){
            Intent resultIntent = new Intent();
            resultIntent.putExtra("success", false);
            // When this activity is embedded in a parent activity, the result has to be set on the
            // parent for the caller to receive it.
            if(getParent() == null) {
                setResult(Activity.RESULT_OK, resultIntent);
            }else{
                getParent().setResult(Activity.RESULT_OK, resultIntent);
            }
            finish();
            return success;
        }

        String groupName = getFormController().getModel().getValue("group_name").toString();
        // A name made only of whitespace is also rejected; returning false keeps the form open for
        // correction.
        if (groupName.trim().isEmpty()) {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle("Group Name Missing");
            alert.setMessage("Please give your group a valid name.");
            alert.setPositiveButton("OK", null);
            alert.show();
            return false;
        }

        // Indeterminate and dismissed in each response callback before finish.
        final ProgressDialog dialog = ProgressDialog.show(this, "", "Saving...", true);
        JSONObject data = new JSONObject();

        // For a network group named "Team" the body is user_id, group_name "Team", type 1 and
        // network_id; a community group (type 0) omits network_id. A JSONException is only
        // printed, and the request is still sent with whatever was put.
        try {
            data.put("user_id", UserId);
            data.put("group_name", getValue("group_name"));
            data.put("type", getType());
            if (getType() == 1) {
                data.put("network_id", NetworkId);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The presence of a groupId extra selects an update through apiPutString at
        // user/groups/<groupId>; otherwise apiPosString creates the group at user/groups.
        if(getIntent().hasExtra("groupId")) {
            IO.apiPutString("user/groups/" + getIntent().getExtras().getString("groupId"), data,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject json) {
                            Intent resultIntent = new Intent();
                            dialog.dismiss();

                            resultIntent.putExtra("success", true);
                            if (getParent() == null) {
                                setResult(Activity.RESULT_OK, resultIntent);
                            } else {
                                getParent().setResult(Activity.RESULT_OK, resultIntent);
                            }
                            finish();

                        }
                    },
                    new Response.ErrorListener() {
                        // A failed request still returns RESULT_OK, so callers must rely on the
                        // success extra being false.
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Intent resultIntent = new Intent();
                            dialog.dismiss();

                            resultIntent.putExtra("success", false);
                            if (getParent() == null) {
                                setResult(Activity.RESULT_OK, resultIntent);
                            } else {
                                getParent().setResult(Activity.RESULT_OK, resultIntent);
                            }
                            finish();
                        }
                    });
        }else{
            IO.apiPosString("user/groups", data,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject json) {
                            Intent resultIntent = new Intent();
                            dialog.dismiss();

                            resultIntent.putExtra("success", true);
                            if (getParent() == null) {
                                setResult(Activity.RESULT_OK, resultIntent);
                            } else {
                                getParent().setResult(Activity.RESULT_OK, resultIntent);
                            }
                            finish();

                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Intent resultIntent = new Intent();
                            dialog.dismiss();

                            resultIntent.putExtra("success", false);
                            if (getParent() == null) {
                                setResult(Activity.RESULT_OK, resultIntent);
                            } else {
                                getParent().setResult(Activity.RESULT_OK, resultIntent);
                            }
                            finish();
                        }
                    });
        }

        // Returns at once; the outcome arrives later through the response callbacks, which finish
        // the activity.
        return success;
    }

    /**
     * Maps the selected type to the server code: 0 for the community option, 1 for anything else.
     */
    private int getType(){
        String type = getValue("type");

        if(type != OPTION_COMMUNITY){
            return 1;
        }else{
            return 0;
        }
    }

    /**
     * Returns "" instead of null when the form holds no value for the key, so the result can go
     * straight into the JSON body.
     */
    private String getValue(String key){
        return getFormController().getModel().getValue(key) != null ? getFormController().getModel().getValue(key).toString() : "";
    }
}
