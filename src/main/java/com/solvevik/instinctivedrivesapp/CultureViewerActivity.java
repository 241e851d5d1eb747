/*
 * Displays the culture page for the value passed in the "targetCulture" extra, full screen in a
 * web view, with an up button in the action bar.
 */
package com.solvevik.instinctivedrivesapp;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.WindowManager;
import android.webkit.WebView;

import com.solvevik.instinctivedrivesapp.api.SolveVik;

public class CultureViewerActivity extends AppCompatActivity {

    SolveVik IO = new SolveVik(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_culture_viewer);

        this.setTitle("View I.D. Culture");

        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setTitle("View I.D Culture");
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);

        // Full screen
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        Bundle extras = getIntent().getExtras();
        // The activity must be started with extras, because getExtras is used without a check. The
        // value becomes the suffix of the page address.
        String targetCulture = extras.getString("targetCulture");

        WebView wv;
        wv= (WebView) findViewById(R.id.culture_webview);
        wv.loadUrl("http://io.company.example/culture." + targetCulture);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent i = new Intent();
        i.putExtra("success", false);
        setResult(RESULT_OK, i);

        finish();
        return true;
    }
}
