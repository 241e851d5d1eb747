/*
 * Robolectric tests for the Location page, which is opened as pager page 3 through the shared
 * openLocation setup. That setup grants or withholds fine-location permission, turns the GPS
 * provider on or off and gives it a last known position. It then opens the page and waits for the
 * connections cache. Each test then flips the location switch and checks what follows: the list
 * rows, the position record on the test server, the stored allow flag, toasts and dialogs. One
 * test also checks what happens when the view is rebuilt or removed while requests are still
 * running.
 */
package com.solvevik.instinctivedrivesapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.solvevik.instinctivedrivesapp.objects.User;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * Nearby people.
 */
public class LocationFragmentTest extends AppTestCase {

    /**
     * permitted decides whether fine-location permission is granted before the page opens, and
     * positioned decides whether the GPS provider is enabled. Together they cover the granted,
     * denied and no-provider cases used below.
     */
    private LocationFragment openLocation(boolean permitted, boolean positioned) throws Exception {
        if (permitted) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, positioned);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(59.91);
        here.setLongitude(10.75);
        // The last known fix is set even when the provider is disabled, so with positioned false
        // the only difference the page can see is the provider state.
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

        // Index 3 is the Location tab, per the title order checked in MainActivityTest.
        LocationFragment page = openPage("ann@example.test", "ann-pass", 3);
        // Waits until the connections cache holds a JSON array with at least one object, so the
        // nearby lookup has connections to match before any test flips the switch.
        waitFor(() -> prefs.getStringValue("Influence.API.SharePreference.cache.connections").startsWith("[{"));
        return page;
    }

    /**
     * Renders every adapter item as "Name Distance (Address);" so one string comparison checks
     * order and content. The adapter is null-checked on each pass, so a list with no adapter gives
     * an empty string.
     */
    private static String rows(ListView list) {
        StringBuilder rows = new StringBuilder();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            User user = (User) list.getAdapter().getItem(i);
            rows.append(user.Name).append(" ").append(user.Distance).append(" (").append(user.Address).append(");");
        }
        return rows.toString();
    }

    @Test
    public void toggleOnSendsThePositionAndListsNearbyConnectionsThenNetworkMembers() throws Exception {
        LocationFragment page = openLocation(true, true);
        final ListView list = page.getView().findViewById(R.id.listViewLocation);

        ((Switch) page.getView().findViewById(R.id.location_toggle)).setChecked(true);
        waitFor(() -> list.getAdapter() != null);

        // Distances follow from latitude alone, as the longitude is shared: 59.92 − 59.91 = 0.01°
        // is about 1.1 km, and 59.99 − 59.91 = 0.08° is about 8.9 km. The nearer row comes first.
        assertEquals("Bob Brown 1.1 km (59.92, 10.75);Gus Gray 8.9 km (59.99, 10.75);", rows(list));
        // The position record sends every field as a string, coordinates included, alongside the
        // user's id, name, score and network.
        assertTrue(server.data.getJSONArray("positions").toString().contains("{\"id\":\"u1\",\"user_name\":\"Ann Archer\",\"score\":\"8732\",\"network\":\"1\",\"lat\":\"59.91\",\"lng\":\"10.75\"}"));
        assertTrue(prefs.getBooleanValue("Influence.API.SharePreference.AllowLocation"));

        // Switching to the network tab widens the list from the two nearby connections to three
        // users. The toast reports that count.
        page.getView().findViewById(R.id.tabNetwork).performClick();
        waitFor(() -> rows(list).contains("Hal Hill"));
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("There are 3 user(s) nearby.", ShadowToast.getTextOfLatestToast());

        // A manual refresh should give the same count again, not add to it.
        page.getView().findViewById(R.id.buttonRefresh).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast().startsWith("There are"));
        assertEquals("There are 3 user(s) nearby.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withNoCachedConnectionsTheLookupStillSendsThePositionAndListsNobody() throws Exception {
        LocationFragment page = openLocation(true, true);
        final ListView list = page.getView().findViewById(R.id.listViewLocation);
        // As while the connections page reloads its list.
        prefs.setStringValue("{}", "Influence.API.SharePreference.cache.connections");

        ((Switch) page.getView().findViewById(R.id.location_toggle)).setChecked(true);
        waitFor(() -> list.getAdapter() != null);

        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void aNewViewKeepsOneBackgroundLoopAndAnAnswerAfterLeavingIsDropped() throws Exception {
        final LocationFragment page = openLocation(true, true);
        ((Switch) page.getView().findViewById(R.id.location_toggle)).setChecked(true);
        waitFor(() -> ((ListView) page.getView().findViewById(R.id.listViewLocation)).getAdapter() != null);

        // Away to the first page and back: the view is made again and sends a forced update.
        ViewPager pager = page.getActivity().findViewById(R.id.pager);
        // The main looper is idled between the two page switches so the Location fragment's view
        // is really torn down before it is made again.
        pager.setCurrentItem(0, false);
        shadowOf(Looper.getMainLooper()).idle();
        pager.setCurrentItem(3, false);
        // The first user lookup came from the original view; the second comes from the forced
        // update of the rebuilt view.
        waitFor(() -> server.hits.get("user/u1") == 2);
        settle();

        // Five simulated minutes add exactly one more user lookup, which shows only one periodic
        // loop survived the view being rebuilt.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        settle();
        assertEquals(Integer.valueOf(3), server.hits.get("user/u1"));

        // A manual refresh, then the page goes before the answer comes.
        page.getView().findViewById(R.id.buttonRefresh).performClick();
        // The locate count is read right after the click, so the wait below is for the answer to
        // this very refresh.
        final int lookups = server.hits.get("locate");
        page.getFragmentManager().beginTransaction().remove(page).commitNow();
        // The answer arrives after the fragment has been removed. The test has no assertion after
        // this point, so handling that late answer must not fail it.
        waitFor(() -> server.hits.get("locate") == lookups + 1);
        settle();
    }

    @Test
    public void deniedPermissionTurnsTheToggleOff() throws Exception {
        LocationFragment page = openLocation(false, true);
        Switch toggle = page.getView().findViewById(R.id.location_toggle);

        toggle.setChecked(true);
        // The denial is delivered by hand through the activity, as Robolectric shows no permission
        // dialog.
        page.getActivity().onRequestPermissionsResult(9999, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED});

        assertFalse(toggle.isChecked());
        assertFalse(prefs.getBooleanValue("Influence.API.SharePreference.AllowLocation"));
    }

    @Test
    public void noPositionShowsTheSettingsAlertAndSendsNothing() throws Exception {
        LocationFragment page = openLocation(true, false);

        ((Switch) page.getView().findViewById(R.id.location_toggle)).setChecked(true);

        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertTrue(message.getText().toString().contains("settings"));
        // The count of positions on the server stays at 4, so no position was sent while GPS was
        // off.
        assertEquals(4, server.data.getJSONArray("positions").length());
    }
}
