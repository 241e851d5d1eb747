/*
 * Robolectric tests for the main screen: the pager's five tab titles in order, and the Resources
 * page's six buttons, each opening a document or page address in a viewer.
 */
package com.solvevik.instinctivedrivesapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The main screen's five tabs, and the resource library.
 */
public class MainActivityTest extends AppTestCase {

    @Test
    public void mainScreenShowsFiveTabs() throws Exception {
        signIn("ann@example.test", "ann-pass");
        // setup() runs the activity through create, start and resume, so the pager and its adapter
        // exist before they are read.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        PagerAdapter pages = ((ViewPager) main.findViewById(R.id.pager)).getAdapter();

        assertEquals(5, pages.getCount());
        // The tab order fixed here is what openPage indexes elsewhere: 0 is My I.D., 3 is
        // Location, 4 is Resources.
        String[] titles = {"My I.D.", "Connections", "Groups", "Location", "Resources"};
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], pages.getPageTitle(i).toString());
        }
    }

    @Test
    public void eachResourceButtonOpensItsDocument() throws Exception {
        ResourcesFragment resources = openPage("ann@example.test", "ann-pass", 4);
        // Buttons and expected address fragments are paired by index. Five are URL-encoded PDF
        // names, with spaces as %20, and the last is a path segment.
        int[] buttons = {R.id.buttonB, R.id.buttonC, R.id.buttonD, R.id.buttonE, R.id.buttonF, R.id.buttonG};
        String[] documents = {"Peak%20Performance.pdf", "Leading%20Your%20Way.pdf", "Communication.pdf",
                "Parenting%20and%20ID%202015.pdf", "Instinctive%20Drive.pdf", "dp/073140582X"};

        for (int i = 0; i < buttons.length; i++) {
            resources.getView().findViewById(buttons[i]).performClick();
            // getNextStartedActivity takes each Intent off the queue, so every pass of the loop
            // sees only the one its own click started.
            Intent opened = shadowOf(resources.getActivity()).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, opened.getAction());
            Uri address = opened.getData();
            assertEquals(true, address.toString().contains(documents[i]));
        }
    }
}
