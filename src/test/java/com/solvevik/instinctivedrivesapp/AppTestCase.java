package com.solvevik.instinctivedrivesapp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solvevik.instinctivedrivesapp.api.Influence;
import com.solvevik.instinctivedrivesapp.api.Preferences;
import com.solvevik.instinctivedrivesapp.api.SolveVik;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import stubserver.StubServer;

/**
 * Starts the stub server on the tests' seed and points both clients at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    protected StubServer server;
    protected Preferences prefs;

    @Before
    public void startServer() throws Exception {
        server = StubServer.start(0, new File("src/test/resources/seed.json"));
        Influence.BaseUrl = server.url();
        SolveVik.BaseUrl = server.url();
        prefs = new Preferences(RuntimeEnvironment.getApplication());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    /** Runs the main looper for a fifth of a second, so that answers on their way arrive. */
    protected static void settle() throws Exception {
        long end = System.currentTimeMillis() + 200;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** The next activity that the given one starts, once it has started one. */
    protected static Intent nextStarted(final Activity activity) throws Exception {
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    protected static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /** The index-th view of the given type in the activity's content, in layout order. */
    protected static <T extends View> T nth(Activity activity, Class<T> type, int index) {
        ArrayList<T> found = new ArrayList<>();
        collect(activity.findViewById(android.R.id.content), type, found);
        return found.get(index);
    }

    private static <T extends View> void collect(View view, Class<T> type, ArrayList<T> found) {
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), type, found);
            }
        }
    }

    /** Signs in as the app does at its start: BootActivity with a stored e-mail and password. */
    protected void signIn(String email, String password) throws Exception {
        prefs.setStringValue(email, "Influence.API.SharePreference.UserEmail");
        prefs.setStringValue(password, "Influence.API.SharePreference.UserPassword");
        nextStarted(Robolectric.buildActivity(BootActivity.class).setup().get());
    }

    /** Signs in, opens the main screen on the given page and returns that page's fragment. */
    @SuppressWarnings("unchecked")
    protected <T extends Fragment> T openPage(String email, String password, int page) throws Exception {
        // Storage was granted before, so the My I.D. page asks for nothing.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        signIn(email, password);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(page);
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment.getUserVisibleHint()) {
                return (T) fragment;
            }
        }
        throw new AssertionError("no page " + page);
    }
}
