/*
 * Lets the signed-in user edit their profile in a generated form and post the changes. initForm
 * builds four sections whose keys name the values in the form model, then fills them from
 * Prefs.UserModel. The save item turns the model back into a JSON body with name, a profile object
 * and a preferences object, renaming some keys on the way, and posts it. Every exit sets RESULT_OK
 * and reports the outcome in a boolean "success" extra. That extra is false when the user leaves
 * without saving or when the post fails.
 */
package com.solvevik.instinctivedrivesapp;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.text.InputType;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.github.solvavik.nexusdialog.FormWithAppCompatActivity;
import com.github.solvavik.nexusdialog.controllers.EditTextController;
import com.github.solvavik.nexusdialog.controllers.FormSectionController;
import com.github.solvavik.nexusdialog.controllers.SelectionController;
import com.solvevik.instinctivedrivesapp.api.Influence;
import com.solvevik.instinctivedrivesapp.api.Preferences;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileUpdateActivity extends FormWithAppCompatActivity {

    /**
     * These labels are both the displayed privacy choices and the values matched when mapping back
     * to the flag, so editing one text changes what is shown and what is matched.
     */
    private final String PRIVACY_YES = "Yes, make me private";
    private final String PRIVACY_NO = "No, make me public";

    private Preferences Prefs = new Preferences(this);
    private Influence API = new Influence(this);

    @Override
    protected void initForm() {

        // Refreshes Prefs.UserModel before any field below reads from it.
        Prefs.setUserModel();

        setTitle("Update Profile");

        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setTitle("Update Profile");
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);


        //
        //  Adjust UI
        //

        // Hide the status bar
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);



        //
        //  Build the form
        //

        // Personal information section
        final FormSectionController personalFormSection = new FormSectionController(this, "Personal Information");
        // Each element's second argument is its model key, which getValue reads later. Several
        // keys differ from the JSON names, for example "age" is sent as ageRange and
        // "time_position" as positionTime.
        personalFormSection.addElement(new EditTextController(this, "name", "Your Name"));
        personalFormSection.addElement(new SelectionController(this, "gender", "Gender", true, "Choose your gender", Arrays.asList("Male", "Female"), true));
        personalFormSection.addElement(new SelectionController(this, "age", "Your Age", true, "Choose your age", Arrays.asList("13-17", "18-25", "26-35", "36-45", "46-54", "55+"), true));
        getFormController().addSection(personalFormSection);

        // Professional info section
        final FormSectionController professionalFormSection = new FormSectionController(this, "Professional Info");
        professionalFormSection.addElement(new EditTextController(this, "company", "Company"));
        professionalFormSection.addElement(new EditTextController(this, "title", "Title"));
        professionalFormSection.addElement(new EditTextController(this, "location", "Location"));
        professionalFormSection.addElement(new SelectionController(this, "time_position", "Time in current position", true, "Choose a time", Arrays.asList("0-12 months", "1-2 years", "3-5 years", "5-10 years", "10+ years"), true));
        getFormController().addSection(professionalFormSection);

        // Bio section
        final FormSectionController bioFormSection = new FormSectionController(this, "Your Bio");
        bioFormSection.addElement(new EditTextController(this, "bio", "Bio", "Type your bio here...", null, InputType.TYPE_TEXT_FLAG_MULTI_LINE));
        getFormController().addSection(bioFormSection);

        // Privacy section
        final FormSectionController privacyFormSection = new FormSectionController(this, "Privacy");
        // Backs the preferences.hideFromSearchResults flag rather than a profile field.
        privacyFormSection.addElement(new SelectionController(this, "private", "Hide my name, bio and I.D.", true, "Choose privacy", Arrays.asList(PRIVACY_YES, PRIVACY_NO), true));
        getFormController().addSection(privacyFormSection);



        //
        //  Assign values to the fields
        //

        try {

            // Fields are filled in order, and the first JSONException skips the rest. A missing
            // name leaves every field empty, a missing profile object keeps only the name, and a
            // missing preferences flag leaves only privacy empty. optString yields "" for absent
            // profile keys.
            getFormController().getModel().setValue("name", Prefs.UserModel.getString("name"));
            getFormController().getModel().setValue("gender", Prefs.UserModel.getJSONObject("profile").optString("gender"));
            getFormController().getModel().setValue("age", Prefs.UserModel.getJSONObject("profile").optString("ageRange"));
            getFormController().getModel().setValue("company", Prefs.UserModel.getJSONObject("profile").optString("company"));
            getFormController().getModel().setValue("title", Prefs.UserModel.getJSONObject("profile").optString("title"));
            getFormController().getModel().setValue("location", Prefs.UserModel.getJSONObject("profile").optString("location"));
            getFormController().getModel().setValue("time_position", Prefs.UserModel.getJSONObject("profile").optString("positionTime"));
            getFormController().getModel().setValue("bio", Prefs.UserModel.getJSONObject("profile").optString("bio"));

            // Convert the boolean of hideFromSearchResults to some wording
            getFormController().getModel().setValue("private", setPrivacyValue(Prefs.UserModel.getJSONObject("preferences").getBoolean("hideFromSearchResults")));

        }  catch (JSONException e) {
            e.printStackTrace();
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Added with the fixed title that onOptionsItemSelected checks, and shown in the action
        // bar when there is room.
        final MenuItem saveButton = menu.add(Menu.NONE, Menu.FIRST + 999, Menu.NONE, "Save Changes");
        MenuItemCompat.setShowAsAction(saveButton, MenuItem.SHOW_AS_ACTION_IF_ROOM);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Any other item, such as the up arrow enabled in initForm, leaves without saving and
        // reports success false.
        if (item.getTitle() != "Save Changes") {
            Intent resultIntent = new Intent();
            resultIntent.putExtra("success", false);
            setResult(Activity.RESULT_OK, resultIntent);

            finish(); // go back
        } else {
            // update the profile
            // Package up the form data as JSON
            Log.d("MENU", "onOptionsItemSelected: " + item.getTitle());
            // Body shape: name at the root, profile holding gender, ageRange, company, title,
            // location, bio and positionTime, and preferences holding hideFromSearchResults.
            JSONObject rootObject = new JSONObject();
            JSONObject dataObject = new JSONObject();
            JSONObject preferenceObject = new JSONObject();
            try {
                dataObject.put("gender", getValue("gender"));
                dataObject.put("ageRange", getValue("age"));
                dataObject.put("company", getValue("company"));
                dataObject.put("title", getValue("title"));
                dataObject.put("location", getValue("location"));
                dataObject.put("bio", getValue("bio"));
                dataObject.put("positionTime", getValue("time_position"));
                // Privacy is sent as 1 or 0 rather than a boolean. PRIVACY_YES becomes 1, and any
                // other value, including "" when nothing was chosen, becomes 0.
                preferenceObject.put("hideFromSearchResults", getPrivacyValue(getValue("private")));
                rootObject.put("name", getValue("name"));
                rootObject.put("profile", dataObject);
                rootObject.put("preferences", preferenceObject);

                Log.d("SAVE PROFILE", "onOptionsItemSelected: " + rootObject.toString());

            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Show a loading wheel while waiting for the response
            final ProgressDialog dialog = ProgressDialog.show(this, "", "Saving changes...", true);

            // Posts to the same users endpoint the login flow reads the profile from. The progress
            // dialog is dismissed in both callbacks before the screen finishes.
            API.apiPostString("api/users", rootObject,  new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {

                    // Remove the loading dialog
                    dialog.dismiss();

                    // Return a success result to the caller
                    Intent resultIntent = new Intent();
                    // The caller receives success true only here, after the server has answered
                    // the update without error.
                    resultIntent.putExtra("success", true);
                    setResult(Activity.RESULT_OK, resultIntent);

                    finish();

                    Log.d("Response.Success", "onResponse: " + response.toString());
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {

                    dialog.dismiss();

                    // Nothing was saved, so the caller reloads nothing
                    Intent resultIntent = new Intent();
                    resultIntent.putExtra("success", false);
                    setResult(Activity.RESULT_OK, resultIntent);

                    finish();
                    Log.d("Response.Error", "onErrorResponse: " + error.toString());
                }
            });

        }

        return true;
    }

    //
    //  Bool to string conversion
    //
    private String setPrivacyValue(Boolean value) {
        // convert the boolean to a string value
        if (value) {
            // Yes
            return PRIVACY_YES;
        } else {
            // No
            return PRIVACY_NO;
        }
    }

    //
    //  String to int conversion
    //
    private Integer getPrivacyValue(String value) {
        // Convert the string to 1/0
        if (value.equals(PRIVACY_YES)) {
            return 1;
        } else {
            return 0;
        }
    }

    /**
     * Returns the model value's toString, or "" when the field was never set, so callers never get
     * null. For example, an unchosen gender is sent as "".
     */
    private String getValue(String key) {
        if (getFormController().getModel().getValue(key) != null) {
            return getFormController().getModel().getValue(key).toString();
        } else {
            return "";
        }
    }




}
