/*
 * Drives the connections page, the people search screen and the profile viewer against the stub
 * server, signed in as the seeded user u1. Screen state is read from the adapters' User items,
 * server state from server.data, and request counts from server.hits. Each wait idles the main
 * looper until answers have landed. The helpers type a search, scroll a list to its footer and
 * check whether that footer takes taps; GroupsTest also uses search.
 */
package com.solvevik.instinctivedrivesapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.solvevik.instinctivedrivesapp.api.Influence;
import com.solvevik.instinctivedrivesapp.objects.User;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Connections and the network, searching for people, and a profile with its
 * connect button.
 */
public class ConnectionsTest extends AppTestCase {

    /**
     * Collects Name from each User item in adapter order, skipping rows of other types. A list
     * with no adapter yet gives an empty result instead of throwing, so waitFor can poll before
     * the first fill.
     */
    private static List<String> names(ListView list) {
        ArrayList<String> names = new ArrayList<>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            if (list.getItemAtPosition(i) instanceof User) {
                names.add(((User) list.getItemAtPosition(i)).Name);
            }
        }
        return names;
    }

    /** A list passes a tap on a row to its item listener only when its adapter enables that row. */
    private static boolean footerTakesTaps(ListView list) {
        // Only the last adapter position is checked, as the footer row. With ten users plus a
        // footer that is position 10.
        return list.getAdapter().isEnabled(list.getAdapter().getCount() - 1);
    }

    /** Types the query and presses the keyboard's search key. */
    static void search(Activity activity, View root, String query) {
        EditText field = root.findViewById(R.id.text_search_query);
        // Robolectric moves no focus on its own, so the field is made the activity's current
        // focus, as a real tap would leave it.
        shadowOf(activity).setCurrentFocus(field);
        field.setText(query);
        // The search key reaches the field's editor-action listener, as the keyboard's search
        // button would; setting the text alone is not a search.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    /** Brings the list's last item and its footer into view, as scrolling to the bottom does. */
    private static void scrollToEnd(ListView list) {
        // Count minus two is the last user row: with ten users and a footer, position 9. The fixed
        // 480 by 800 layout binds the visible rows, footer included, without a real window.
        list.setSelection(list.getAdapter().getCount() - 2);
        list.layout(0, 0, 480, 800);
    }

    @Test
    public void connectionsAreListedWithCountSearchedAndTheNetworkIsFilteredAndPaged() throws Exception {
        // Page 1 of the main pager is the connections page.
        final ConnectionsFragment page = openPage("ann@example.test", "ann-pass", 1);
        final View view = page.getView();
        final ListView connections = view.findViewById(R.id.listConnection);
        final ListView network = view.findViewById(R.id.listNetwork);

        // The tag spinner's first report fills the network list once.
        waitFor(() -> names(connections).size() == 4 && names(network).size() == 10);
        assertEquals(Arrays.asList("Bob Brown", "Cat Cole", "Dan Dale", "Gus Gray"), names(connections));
        assertEquals("4", text(view.findViewById(R.id.user_connection_count)));
        // These two checks use the helper above: neither footer reaches the item listener.
        assertFalse(footerTakesTaps(connections));
        assertFalse(footerTakesTaps(network));

        // On the connections tab a query narrows the connections list. A query that matches no one
        // is reported by a toast, whose text is compared exactly.
        search(page.getActivity(), view, "bo");
        waitFor(() -> names(connections).equals(Arrays.asList("Bob Brown")));
        search(page.getActivity(), view, "zzz");
        waitFor(() -> "Your search returned zero resutlts.".equals(ShadowToast.getTextOfLatestToast()));

        // The network list already holds ten names from the spinner's first report. The old
        // adapter is kept so the wait can tell the tab's own reload apart.
        final Object firstFill = network.getAdapter();
        view.findViewById(R.id.tabNetwork).performClick();
        waitFor(() -> network.getAdapter() != firstFill && names(network).size() == 10);
        assertEquals("Network Members", text(view.findViewById(R.id.user_connection_label)));
        // The count shows the whole network of twelve while the list holds only its first page of
        // ten.
        assertEquals("12", text(view.findViewById(R.id.user_connection_count)));
        scrollToEnd(network);
        // Bringing the footer into view fetches the next page, which adds the eleventh name.
        waitFor(() -> names(network).size() == 11);
        assertEquals("Lou Lane", names(network).get(10));

        // With the network tab shown, the query filters the network instead of the connections.
        search(page.getActivity(), view, "an");
        waitFor(() -> names(network).equals(Arrays.asList("Ann Archer", "Dan Dale", "Lou Lane")));
        // The tag joins the query: search/acme?q=an&tag=Sales.
        ((Spinner) view.findViewById(R.id.spinnerTags)).setSelection(1);
        // The second tag narrows the three matches to two.
        waitFor(() -> names(network).equals(Arrays.asList("Ann Archer", "Dan Dale")));
    }

    @Test
    public void searchForPeopleListsMatchesLoadsMorePagesAndOpensAProfile() throws Exception {
        ConnectionsFragment page = openPage("ann@example.test", "ann-pass", 1);
        // The add button starts the search screen; its intent is taken from the shadow and built
        // by hand.
        page.getView().findViewById(R.id.buttonConnectionAdd).performClick();
        Intent open = shadowOf(page.getActivity()).getNextStartedActivity();
        ConnectionSearchActivity searchScreen = Robolectric.buildActivity(ConnectionSearchActivity.class, open).setup().get();
        final ListView results = searchScreen.findViewById(R.id.list_view_results);

        // An empty query still searches and lists a first page of ten.
        search(searchScreen, searchScreen.getWindow().getDecorView(), "");
        waitFor(() -> names(results).size() == 10);
        scrollToEnd(results);
        // The second page adds the last two people, for twelve.
        waitFor(() -> names(results).size() == 12);
        assertEquals("Max Moss", names(results).get(11));
        assertFalse(footerTakesTaps(results));

        // performItemClick needs a row view, so the adapter builds one for position 11, the last
        // person. The started viewer must carry that person's id, u13.
        results.performItemClick(results.getAdapter().getView(11, null, results), 11, 11);
        Intent profile = shadowOf(searchScreen).getNextStartedActivity();
        assertEquals(UserViewerActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals("u13", profile.getStringExtra("userId"));
    }

    @Test
    public void aFailedConnectionsRequestIsTriedAgainAfterAPauseAndNotOnceThePageIsGone() throws Exception {
        // Sign-in comes first so that only the requests made after it meet the unreachable
        // Influence address.
        signIn("ann@example.test", "ann-pass");
        // The Influence API is down.
        Influence.BaseUrl = "http://127.0.0.1:1/";
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> ShadowToast.shownToastCount() >= 1);
        // settle lets any further answers arrive. The count must still be one: the first failure
        // shows the waiting toast once.
        settle();
        assertEquals("Please wait while we load your list..", ShadowToast.getTextOfLatestToast());
        assertEquals(1, ShadowToast.shownToastCount());

        // Advancing the looper's clock by five seconds runs the delayed retry, which fails again
        // and shows a second toast.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        waitFor(() -> ShadowToast.shownToastCount() == 2);

        // Every page fragment is removed. Another five seconds must then bring no third toast, so
        // no retry runs for a page that is gone.
        for (Fragment page : main.getSupportFragmentManager().getFragments()) {
            main.getSupportFragmentManager().beginTransaction().remove(page).commitNow();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        settle();
        assertEquals(2, ShadowToast.shownToastCount());
    }

    @Test
    public void aSearchAnsweredAfterThePageIsGoneIsDropped() throws Exception {
        ConnectionsFragment page = openPage("ann@example.test", "ann-pass", 1);
        final ListView network = page.getView().findViewById(R.id.listNetwork);
        waitFor(() -> names(network).size() == 10);

        search(page.getActivity(), page.getView(), "zzz");
        // The page is removed before the search can be answered. The wait proves the server got
        // the query, and settle delivers the answer to the removed page, which must not throw.
        page.getFragmentManager().beginTransaction().remove(page).commitNow();
        waitFor(() -> server.hits.containsKey("api/users/search/"));
        settle();
    }

    /**
     * Returns once the name field is filled, the first sign that the user's data has arrived.
     */
    private UserViewerActivity viewProfile(String userId) throws Exception {
        signIn("ann@example.test", "ann-pass");
        final UserViewerActivity viewer = Robolectric.buildActivity(UserViewerActivity.class,
                new Intent().putExtra("userId", userId)).setup().get();
        waitFor(() -> !text(viewer.findViewById(R.id.userTextViewName)).isEmpty());
        return viewer;
    }

    /**
     * The server's rows are read directly. A row matches when the id is on either side, the last
     * matching row wins, and "None" is returned when no row names the user.
     */
    private String statusWith(String userId) throws Exception {
        String status = "None";
        for (int i = 0; i < server.data.getJSONArray("connections").length(); i++) {
            JSONObject row = server.data.getJSONArray("connections").getJSONObject(i);
            if (row.getString("user").equals(userId) || row.getString("other").equals(userId)) {
                status = row.getString("status");
            }
        }
        return status;
    }

    @Test
    public void profileShowsScoresAndReportsAndTheButtonConnectsThenDisconnects() throws Exception {
        final UserViewerActivity viewer = viewProfile("u13");
        final TextView button = viewer.findViewById(R.id.button_user_connector);
        waitFor(() -> button.getVisibility() == View.VISIBLE && !text(viewer.findViewById(R.id.userTextViewContentBest)).isEmpty());

        assertEquals("Max Moss", text(viewer.findViewById(R.id.userTextViewName)));
        assertEquals("4", text(viewer.findViewById(R.id.userTextViewVerify)));
        // Report lines are shown with a leading bullet character.
        assertEquals("\u2022 At your best", text(viewer.findViewById(R.id.userTextViewContentBest)));
        assertEquals("Add To My Connections", text(button));

        // The first tap posts a connection. The wait needs both the server row and the viewer's
        // own re-read status, so the second tap acts on "Connected".
        button.performClick();
        // The app re-reads the status after its post; the next tap acts on what it read.
        waitFor(() -> statusWith("u13").equals("Connected") && "Connected".equals(viewer.ConnectionStatus));
        assertEquals("Remove From Connections", text(button));

        // A tap while connected leaves the row in place with status Rejected, and the button goes
        // back to its add label.
        button.performClick();
        waitFor(() -> statusWith("u13").equals("Rejected"));
        assertEquals("Add To My Connections", text(button));
    }

    @Test
    public void suggestedConnectionIsAcceptedAndReportsFallBackToTheScoreToken() throws Exception {
        final UserViewerActivity viewer = viewProfile("u3");
        final TextView button = viewer.findViewById(R.id.button_user_connector);
        waitFor(() -> button.getVisibility() == View.VISIBLE && !text(viewer.findViewById(R.id.userTextViewContentFeedback)).isEmpty());

        // The feedback line shown comes from the report entry for this user's score token.
        assertEquals("\u2022 Cat by score token", text(viewer.findViewById(R.id.userTextViewContentFeedback)));
        // A null title leaves only the company.
        assertEquals("Acme", text(viewer.findViewById(R.id.userTextViewTitle)));
        assertEquals("Add To My Connections", text(button));

        // u3 is a suggested connection; accepting it sets the row to Connected, and the server
        // then holds four connection rows.
        button.performClick();
        waitFor(() -> statusWith("u3").equals("Connected"));
        assertEquals(4, server.data.getJSONArray("connections").length());
        assertEquals("Remove From Connections", text(button));
    }

    @Test
    public void aProfileWithoutATitleOrAReportForItsTokenClosesItsDialogAndAsksForEachReportOnce() throws Exception {
        // Fay's token, AC, is in none of the reports.
        server.data.getJSONArray("users").getJSONObject(5).getJSONObject("profile").remove("title");
        // This profile has no title and no report entry for its token, yet the loading dialog must
        // still be closed.
        viewProfile("u6");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        String[] reports = {"client/data/feedback-bullets.json", "client/data/collaboration.json", "client/data/social-bullets.json"};
        // All three reports must be asked for, and after settle each exactly once, so a missing
        // entry causes no repeated fetch.
        waitFor(() -> server.hits.keySet().containsAll(Arrays.asList(reports)));
        settle();
        for (String report : reports) {
            assertEquals(report, Integer.valueOf(1), server.hits.get(report));
        }
    }

    @Test
    public void userWithoutIdIsSaidToHaveNone() throws Exception {
        UserViewerActivity viewer = viewProfile("u4");

        // u4 has no I.D.: the viewer shows the no-I.D. panel with the user's name and hides
        // contentA.
        assertEquals("Dan Dale doesn't have an I.D. yet", text(viewer.findViewById(R.id.text_no_id)));
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.layout_no_id).getVisibility());
        assertTrue(viewer.findViewById(R.id.contentA).getVisibility() == View.GONE);
    }
}
