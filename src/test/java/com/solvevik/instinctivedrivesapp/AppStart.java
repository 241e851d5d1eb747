/*
 * Starts the app from its launcher against a stub server and prints where it lands. It is a
 * command, not a check. Both clients' static base URLs are pointed at the stub before any activity
 * is built. The e-mail and password properties are stored where BootActivity reads its
 * credentials. BootActivity's next screen is then resolved and built, and the run reports whether
 * a user id was stored.
 */
package com.solvevik.instinctivedrivesapp;

import android.app.Activity;
import android.content.Intent;

import com.solvevik.instinctivedrivesapp.api.Influence;
import com.solvevik.instinctivedrivesapp.api.Preferences;
import com.solvevik.instinctivedrivesapp.api.SolveVik;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import stubserver.StubServer;

/**
 * The README's start command, not a test: opens BootActivity, the launcher, against the stub server
 * on stubs/seed.json, with the e-mail and password given as -Demail and -Dpassword (none: no stored
 * credentials), and prints the screen it reaches.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        // The port is passed as 0, and the address actually used is always read back through
        // url().
        StubServer server = StubServer.start(0, new File("stubs/seed.json"));
        Influence.BaseUrl = server.url();
        SolveVik.BaseUrl = server.url();
        Preferences prefs = new Preferences(RuntimeEnvironment.getApplication());
        // A missing property stores an empty string, the same default getStringValue gives for an
        // absent key.
        prefs.setStringValue(System.getProperty("email", ""), "Influence.API.SharePreference.UserEmail");
        prefs.setStringValue(System.getProperty("password", ""), "Influence.API.SharePreference.UserPassword");

        Activity boot = Robolectric.buildActivity(BootActivity.class).setup().get();
        System.out.println("Started " + boot.getLocalClassName() + " against the stub server at " + server.url());
        // This idles the main looper for up to ten seconds until BootActivity starts another
        // activity, and fails the run otherwise.
        Intent next = AppTestCase.nextStarted(boot);
        // The started intent names its target only as a class-name string, so it is loaded
        // reflectively and narrowed to Activity before Robolectric can build it.
        Class<? extends Activity> reached = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        // The intent is passed on so the reached screen receives BootActivity's extras.
        Activity screen = Robolectric.buildActivity(reached, next).setup().get();
        System.out.println("Reached " + screen.getLocalClassName() + (prefs.getStringValue("Influence.API.SharePreference.UserId").isEmpty()
                ? " (not signed in)" : " (signed in as " + prefs.getStringValue("Influence.API.SharePreference.UserId") + ")"));
        server.stop();
    }
}
