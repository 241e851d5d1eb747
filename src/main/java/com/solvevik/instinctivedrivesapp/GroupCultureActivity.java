/*
 * Shows a group's culture summary built from intent extras. onCreate displays the group name and
 * member count and parses the "groupCulture" extra as JSON. It then calls manageLayout for nine
 * keys, and each key whose value is 1 reveals its matching layout and wires its button to open
 * CultureViewerActivity for that key, after logging an analytics event. The tracker is fetched
 * after those calls and used only on clicks. Any menu item closes the screen with RESULT_OK and
 * success false.
 */
package com.solvevik.instinctivedrivesapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import org.json.JSONException;
import org.json.JSONObject;

public class GroupCultureActivity extends AppCompatActivity {

    /**
     * Parsed in onCreate and read by manageLayout, so it must be set before any manageLayout call.
     */
    JSONObject groupCulture;
    private Tracker mTracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_culture);

        setTitle("Group Culture");
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setTitle("Group Culture");
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        this.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        String groupName = getIntent().getExtras().getString("groupName");
        int groupCount = getIntent().getExtras().getInt("groupMemberCount");

        TextView mGroupName = (TextView) findViewById(R.id.text_group_name);
        TextView mGroupCount = (TextView) findViewById(R.id.text_group_count);
        TextView mGroupTitle = (TextView) findViewById(R.id.culture_title);

        mGroupName.setText(groupName);
        mGroupCount.setText("This is based on the " + String.valueOf(groupCount) + " members of the group who have an I.D.");

        try {
            // If the extra is not valid JSON, the exception skips all layout setup and the heading
            // text.
            groupCulture = new JSONObject( getIntent().getExtras().getString("groupCulture") );
            manageLayout("use_verify");
            manageLayout("use_authenticate");
            manageLayout("use_complete");
            manageLayout("use_improvise");
            manageLayout("avoid_verify");
            manageLayout("avoid_authenticate");
            manageLayout("avoid_complete");
            manageLayout("avoid_improvise");
            manageLayout("mixed");

            // A mixed value of 1 changes only the heading wording; a missing one counts as 0.
            if(groupCulture.optInt("mixed") == 1 ){
                mGroupTitle.setText("This group has");
            }else{
                mGroupTitle.setText("This group is wired to");
            }

            //Google Analytics
            SolveVikAndroid application = (SolveVikAndroid) getApplication();
            mTracker = application.getDefaultTracker();
            GoogleAnalytics.getInstance(this).setLocalDispatchPeriod(5);


        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Views are found by name built from the key: "use_verify" needs ids layout_use_verify and
     * button_use_verify in the layout. A value other than 1 leaves the layout untouched; a missing
     * key throws a JSONException, which is printed and that key is skipped.
     */
    private void manageLayout(final String drive){

        try {
            if(groupCulture.getInt(drive) == 1){

                int resID = getResources().getIdentifier("layout_" + drive, "id", getPackageName());
                RelativeLayout layout = (RelativeLayout) findViewById(resID);
                layout.setVisibility(View.VISIBLE);

                resID = getResources().getIdentifier("button_" + drive, "id", getPackageName());
                Button viewCulture = (Button) findViewById(resID);
                viewCulture.setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(final View v) {

                                mTracker.send(new HitBuilders.EventBuilder()
                                        .setCategory("Groups Page")
                                        .setAction("View Group Culture Details")
                                        .setLabel("Viewing a group culture detail")
                                        .build());

                                Intent cultureActivity = new Intent(v.getContext(), CultureViewerActivity.class);
                                // Reuses the viewer instead of stacking a second copy if it is
                                // already on top; the key tells it which culture to show.
                                cultureActivity.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                cultureActivity.putExtra("targetCulture", drive);
                                startActivityForResult(cultureActivity,500);
                            }
                        });
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The up arrow lands here like any other item and is treated as a cancel.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        Intent resultIntent = new Intent();
        resultIntent.putExtra("success", false);
        setResult(Activity.RESULT_OK, resultIntent);
        finish();

        return true;
    }
}
