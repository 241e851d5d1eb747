/*
 * Exercises the groups page, the group form, the group viewer and the culture screens against the
 * stub server. The tests check what the screens show and what the server's JSON holds afterwards.
 * Forms are saved through a RoboMenu that calls the activity's own options-menu callbacks. Results
 * of started activities are handed back with receiveResult, because the test builds each screen
 * itself. openGroups waits for the signed-in user's three groups, and the viewer tests open groups
 * 1, 2 and 3 by id.
 */
package com.solvevik.instinctivedrivesapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.solvevik.instinctivedrivesapp.objects.Group;
import com.solvevik.instinctivedrivesapp.objects.User;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

/**
 * The groups list, creating and editing a group, its members and its culture.
 */
public class GroupsTest extends AppTestCase {

    /**
     * Reads the title through the appcompat alert-title id, so it works only while the latest
     * dialog is an appcompat alert.
     */
    private static String dialogTitle() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return text(dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle));
    }

    /**
     * user_group_id is read with getString, so the number the tests put, for example 3, matches
     * the string "3" as the seeded rows do.
     */
    private int membersOf(String groupId) throws Exception {
        JSONArray members = server.data.getJSONArray("members");
        int count = 0;
        for (int i = 0; i < members.length(); i++) {
            if (members.getJSONObject(i).getString("user_group_id").equals(groupId)) {
                count++;
            }
        }
        return count;
    }

    private GroupsFragment openGroups() throws Exception {
        // Page 2 of the pager is the groups page; a count of 3 marks the list's arrival.
        final GroupsFragment page = openPage("ann@example.test", "ann-pass", 2);
        waitFor(() -> text(page.getView().findViewById(R.id.group_count)).equals("3"));
        return page;
    }

    /**
     * Builds the form's menu into a RoboMenu, checks that the first item's title is the expected
     * one, then selects it, which is how the form saves.
     */
    private static void save(Activity form, String title) {
        RoboMenu menu = new RoboMenu(form);
        form.onCreateOptionsMenu(menu);
        assertEquals(title, menu.getItem(0).getTitle());
        form.onOptionsItemSelected(menu.getItem(0));
    }

    @Test
    public void groupsAreListedWithCountAndATapOpensTheGroup() throws Exception {
        GroupsFragment page = openGroups();
        ListView list = page.getView().findViewById(R.id.listViewGroups);

        // Rows follow the server's order: group 1 first, group 3 third.
        assertEquals("Six Pack", ((Group) list.getItemAtPosition(0)).groupName);
        assertEquals("Acme Net", ((Group) list.getItemAtPosition(2)).groupName);
        // Tapping position 2 must start the viewer with groupId "3" and an int groupType of 1; the
        // -1 default would show the extra missing.
        list.performItemClick(null, 2, 2);

        Intent open = shadowOf(page.getActivity()).getNextStartedActivity();
        assertEquals(GroupViewerActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("3", open.getStringExtra("groupId"));
        assertEquals(1, open.getIntExtra("groupType", -1));
    }

    @Test
    public void leavingTheGroupsPageBeforeItsListComesIsHarmlessAndComingBackShowsIt() throws Exception {
        final GroupsFragment page = openGroups();
        // The request count so far, so the wait below can see exactly one more.
        final int asked = server.hits.get("user/groups/list/u1/1");
        ViewPager pager = page.getActivity().findViewById(R.id.pager);
        // Shown again, the page asks for its list, and is left at once.
        pager.setCurrentItem(1, false);
        // Returning to page 2 makes it ask for its list again, and moving on to page 0 leaves it
        // before the answer comes. settle lets that answer land on the hidden page, which must not
        // throw.
        pager.setCurrentItem(2, false);
        pager.setCurrentItem(0, false);
        waitFor(() -> server.hits.get("user/groups/list/u1/1") == asked + 1);
        settle();

        // Showing the page once more must still display the list.
        pager.setCurrentItem(2, false);
        waitFor(() -> text(page.getView().findViewById(R.id.group_count)).equals("3"));
    }

    @Test
    public void newGroupIsPostedAndTheListReloadsWithIt() throws Exception {
        final GroupsFragment page = openGroups();
        page.getView().findViewById(R.id.button_new_group).performClick();
        Intent open = shadowOf(page.getActivity()).getNextStartedActivity();
        final GroupCreateActivity form = Robolectric.buildActivity(GroupCreateActivity.class, open).setup().get();

        nth(form, EditText.class, 0).setText("Book Club");
        save(form, "Save Group");
        waitFor(() -> form.isFinishing());
        // The form finishes once the server accepts it. Its result is handed back to the groups
        // page, which reloads and shows four.
        shadowOf(page.getActivity()).receiveResult(open, Activity.RESULT_OK, shadowOf(form).getResultIntent());

        waitFor(() -> text(page.getView().findViewById(R.id.group_count)).equals("4"));
        // The new group is the fourth server row: type 0, owned by u1.
        JSONObject created = server.data.getJSONArray("groups").getJSONObject(3);
        assertEquals("Book Club", created.getString("group_name"));
        assertEquals(0, created.getInt("type"));
        assertEquals("u1", created.getString("user_id"));
    }

    @Test
    public void networkGroupIsSentAsTypeOneWithTheUsersNetwork() throws Exception {
        signIn("ann@example.test", "ann-pass");
        // The form is built without an intent, as a new group.
        final GroupCreateActivity form = Robolectric.buildActivity(GroupCreateActivity.class).setup().get();

        nth(form, EditText.class, 0).setText("Acme Crew");
        // The second spinner entry makes it a network group.
        nth(form, Spinner.class, 0).setSelection(1);
        // A condition that is already true makes waitFor idle the main looper once, so the
        // spinner's selection callback runs before the save.
        waitFor(() -> true);
        save(form, "Save Group");
        waitFor(() -> form.isFinishing());

        JSONObject created = server.data.getJSONArray("groups").getJSONObject(3);
        assertEquals(1, created.getInt("type"));
        // The group is sent with type 1 and the user's network id.
        assertEquals("1", created.getString("network_id"));
    }

    @Test
    public void emptyGroupNameIsRefusedAndNothingIsSent() throws Exception {
        signIn("ann@example.test", "ann-pass");
        GroupCreateActivity form = Robolectric.buildActivity(GroupCreateActivity.class).setup().get();

        // A name of only spaces counts as missing. The form shows an alert, stays open, and the
        // server keeps its three groups.
        nth(form, EditText.class, 0).setText("   ");
        save(form, "Save Group");

        assertEquals("Group Name Missing", dialogTitle());
        assertFalse(form.isFinishing());
        assertEquals(3, server.data.getJSONArray("groups").length());
    }

    @Test
    public void editFromARowPutsTheNewNameAndTheListShowsIt() throws Exception {
        final GroupsFragment page = openGroups();
        ListView list = page.getView().findViewById(R.id.listViewGroups);
        // The adapter builds row 1 on its own, so its edit button can be clicked without a
        // laid-out list.
        View row = list.getAdapter().getView(1, null, list);

        row.findViewById(R.id.row_group_edit).performClick();
        Intent open = shadowOf(page.getActivity()).getNextStartedActivity();
        final GroupCreateActivity form = Robolectric.buildActivity(GroupCreateActivity.class, open).setup().get();
        EditText name = nth(form, EditText.class, 0);
        // The form opens holding the group's current name.
        assertEquals("Pair", name.getText().toString());
        name.setText("Duo");
        save(form, "Save Group");

        waitFor(() -> form.isFinishing());
        assertEquals("Duo", server.data.getJSONArray("groups").getJSONObject(1).getString("group_name"));
        // Saving renames the group in place: row 1 changes and the count stays three.
        assertEquals(3, server.data.getJSONArray("groups").length());
        shadowOf(page.getActivity()).receiveResult(open, Activity.RESULT_OK, shadowOf(form).getResultIntent());
        waitFor(() -> ((Group) ((ListView) page.getView().findViewById(R.id.listViewGroups)).getItemAtPosition(1)).groupName.equals("Duo"));
    }

    private GroupViewerActivity openGroup(String id, String name) throws Exception {
        signIn("ann@example.test", "ann-pass");
        // groupType 0 opens a plain group.
        Intent intent = new Intent().putExtra("groupId", id).putExtra("groupName", name).putExtra("groupType", 0);
        final GroupViewerActivity viewer = Robolectric.buildActivity(GroupViewerActivity.class, intent).setup().get();
        // The viewer fills its message once members have loaded, so openGroup returns only then.
        waitFor(() -> !text(viewer.findViewById(R.id.text_message)).isEmpty());
        return viewer;
    }

    @Test
    public void groupShowsMembersCountsIdsAndIncludeMeAddsThenRemovesMe() throws Exception {
        final GroupViewerActivity viewer = openGroup("1", "Six Pack");
        final TextView count = viewer.findViewById(R.id.text_member_count);

        assertEquals("Currently has 7 members.", text(count));
        // Six of the seven members have an I.D. That reaches the six needed, so the message gives
        // the count and goes on with a note.
        assertTrue(text(viewer.findViewById(R.id.text_message)).startsWith("6 out of 7 has an I.D.\n Take note!"));
        assertEquals("Bob Brown", ((User) ((ListView) viewer.findViewById(R.id.list_members)).getItemAtPosition(0)).Name);

        Switch includeMe = viewer.findViewById(R.id.self_include_toggle);
        // Checking the switch adds u1 to the group on the server, raising the count to eight;
        // unchecking takes u1 out again.
        includeMe.setChecked(true);
        waitFor(() -> text(count).equals("Currently has 8 members."));
        assertEquals(8, membersOf("1"));

        includeMe.setChecked(false);
        waitFor(() -> text(count).equals("Currently has 7 members."));
        assertEquals(7, membersOf("1"));
    }

    @Test
    public void idCountMessageFollowsTheSixAndTenThresholds() throws Exception {
        // Group 3 gets ten members with a settled I.D. and one whose I.D. is still being searched.
        String[] ids = {"u1", "u2", "u3", "u7", "u8", "u9", "u10", "u11", "u12", "u13", "u5"};
        for (int i = 0; i < ids.length; i++) {
            server.data.getJSONArray("members").put(new JSONObject().put("id", 100 + i).put("user_group_id", 3).put("user_id", ids[i]));
        }

        // Ten settled I.D.s out of eleven members gives group 3 the plain count message. Group 2
        // stays under six and is told the minimum.
        assertEquals("10 out of 11 has an I.D.", text(openGroup("3", "Acme Net").findViewById(R.id.text_message)));
        assertEquals("You need at least 6 people with I.D. to create an group I.D. Culture.",
                text(openGroup("2", "Pair").findViewById(R.id.text_message)));
    }

    @Test
    public void aSearchingScoreIsNotCountedWhenTheMemberComesFromTheCache() throws Exception {
        // u5's I.D. is still being searched. The first load shows 6 of 8. The second load, with
        // members served from the cache, must give the same message, so u5 is not counted then
        // either.
        server.data.getJSONArray("members").put(new JSONObject().put("id", 100).put("user_group_id", 1).put("user_id", "u5"));
        String first = text(openGroup("1", "Six Pack").findViewById(R.id.text_message));

        assertTrue(first.startsWith("6 out of 8 has an I.D."));
        assertEquals(first, text(openGroup("1", "Six Pack").findViewById(R.id.text_message)));
    }

    @Test
    public void failedRequestsCloseTheLoadingDialogAndTheSwitchShowsWhatTheServerHas() throws Exception {
        // A member whose user cannot be fetched is skipped.
        server.data.getJSONArray("members").put(new JSONObject().put("id", 100).put("user_group_id", 2).put("user_id", "u99"));
        // u99 has no user on the server, so fetching it fails.
        GroupViewerActivity viewer = openGroup("2", "Pair");
        final TextView count = viewer.findViewById(R.id.text_member_count);
        final Switch includeMe = viewer.findViewById(R.id.self_include_toggle);
        assertEquals("Currently has 2 members.", text(count));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // Adding fails while the group is gone from the server.
        JSONObject pair = (JSONObject) server.data.getJSONArray("groups").remove(1);
        // With the group removed from the server, adding fails: the switch turns back off and the
        // dialog is closed. Putting the group back lets the next try add the user, for three.
        includeMe.setChecked(true);
        waitFor(() -> !includeMe.isChecked());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        server.data.getJSONArray("groups").put(pair);
        includeMe.setChecked(true);
        waitFor(() -> text(count).equals("Currently has 3 members."));

        // Removing fails once the membership is gone from the server.
        server.data.getJSONArray("members").remove(server.data.getJSONArray("members").length() - 1);
        // After the server's last member row is deleted, removing fails, and the switch turns back
        // on.
        includeMe.setChecked(false);
        waitFor(() -> includeMe.isChecked());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // A group whose members cannot be loaded.
        Robolectric.buildActivity(GroupViewerActivity.class, new Intent().putExtra("groupId", "99").putExtra("groupName", "Gone")).setup();
        // Group 99 does not exist, so loading its members fails, yet the dialog must still close.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void editMembersAddsAndRemovesPeople() throws Exception {
        GroupViewerActivity viewer = openGroup("2", "Pair");
        viewer.findViewById(R.id.button_edit_members).performClick();
        Intent open = shadowOf(viewer).getNextStartedActivity();
        final ConnectionSearchActivity search = Robolectric.buildActivity(ConnectionSearchActivity.class, open).setup().get();
        final ListView results = search.findViewById(R.id.list_view_results);

        View bob = results.getAdapter().getView(0, null, results);
        // The existing member is listed first with Remove. Tapping it deletes the membership row,
        // leaving group 2 with none.
        assertEquals("Remove", text(bob.findViewById(R.id.row_user_group_action)));
        bob.findViewById(R.id.row_user_group_action).performClick();
        waitFor(() -> membersOf("2") == 0);

        ConnectionsTest.search(search, search.getWindow().getDecorView(), "max");
        // Checking the count and a non-null first item keeps the wait from reading a name before
        // the search results are in.
        waitFor(() -> results.getAdapter().getCount() > 1 && results.getItemAtPosition(0) != null
                && ((User) results.getItemAtPosition(0)).Name.equals("Max Moss"));
        View max = results.getAdapter().getView(0, null, results);
        assertEquals("Add", text(max.findViewById(R.id.row_user_group_action)));
        // Add posts a member row for u13.
        max.findViewById(R.id.row_user_group_action).performClick();
        waitFor(() -> membersOf("2") == 1);
        assertTrue(server.data.getJSONArray("members").toString().contains("\"user_id\":\"u13\""));
    }

    @Test
    public void cultureNeedsSixIdsThenShowsItsSectionsAndOpensACulturePage() throws Exception {
        GroupViewerActivity pair = openGroup("2", "Pair");
        // Group 2 has too few members with an I.D., so the culture button only shows an alert.
        pair.findViewById(R.id.button_view_culture).performClick();
        assertEquals("Not Enough Members", dialogTitle());

        final GroupViewerActivity viewer = openGroup("1", "Six Pack");
        // A tap before the culture has come does nothing.
        viewer.findViewById(R.id.button_view_culture).performClick();
        // groupCulture stays null until the culture answer arrives; only after that does a tap
        // start the culture screen.
        waitFor(() -> viewer.groupCulture != null);
        viewer.findViewById(R.id.button_view_culture).performClick();
        Intent open = shadowOf(viewer).getNextStartedActivity();
        GroupCultureActivity culture = Robolectric.buildActivity(GroupCultureActivity.class, open).setup().get();

        // The culture screen states how many members with an I.D. it is based on.
        assertEquals("This is based on the 6 members of the group who have an I.D.", text(culture.findViewById(R.id.text_group_count)));
        assertEquals("This group is wired to", text(culture.findViewById(R.id.culture_title)));
        // The seeded culture shows only the use-verify section; avoid-verify and mixed stay
        // hidden.
        assertEquals(View.VISIBLE, culture.findViewById(R.id.layout_use_verify).getVisibility());
        assertEquals(View.GONE, culture.findViewById(R.id.layout_avoid_verify).getVisibility());
        assertEquals(View.GONE, culture.findViewById(R.id.layout_mixed).getVisibility());

        culture.findViewById(R.id.button_use_verify).performClick();
        Intent page = shadowOf(culture).getNextStartedActivity();
        CultureViewerActivity viewerPage = Robolectric.buildActivity(CultureViewerActivity.class, page).setup().get();
        WebView web = viewerPage.findViewById(R.id.culture_webview);
        assertEquals("http://io.company.example/culture.use_verify", shadowOf(web).getLastLoadedUrl());

        // A culture without "mixed" still opens its drive pages.
        open.putExtra("groupCulture", "{\"use_verify\":1}");
        // The screen is rebuilt from the same intent with a culture that has no "mixed" key, and
        // its drive button must still start the viewer.
        culture = Robolectric.buildActivity(GroupCultureActivity.class, open).setup().get();
        culture.findViewById(R.id.button_use_verify).performClick();
        assertEquals(CultureViewerActivity.class.getName(), shadowOf(culture).getNextStartedActivity().getComponent().getClassName());
    }
}
