/*
 * Robolectric tests for the My I.D. page, which is pager page 0, and for the profile form it
 * opens. The page view checks cover the name, the title, the four score digits and three report
 * texts that load separately. Other cases cover users with no score or with no matching report
 * token, and saving the form or failing to save it. Further cases change the photo, export a share
 * text, and drop answers that arrive after the page is gone. Most tests open the page through
 * openMyId, which waits for the name so later checks don't race the profile load.
 */
package com.solvevik.instinctivedrivesapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.Arrays;

import javax.imageio.ImageIO;

/**
 * The My I.D. page, updating the profile, changing the photo and exporting the I.D.
 */
public class UserFragmentTest extends AppTestCase {

    /**
     * Shorthand for reading the text of the view with the given id under root.
     */
    private static String text(View root, int id) {
        return text(root.findViewById(id));
    }

    private UserFragment openMyId(String email, String password) throws Exception {
        final UserFragment page = openPage(email, password, 0);
        // The name field starts empty and is filled from the profile answer, so a non-empty name
        // marks that answer as handled.
        waitFor(() -> !text(page.getView(), R.id.userTextViewName).isEmpty());
        return page;
    }

    @Test
    public void myIdShowsNameTitleScoresAndReports() throws Exception {
        final View view = openMyId("ann@example.test", "ann-pass").getView();
        // The three reports come back independently of the profile, so each one is waited on
        // separately.
        waitFor(() -> !text(view, R.id.userTextViewContentBest).isEmpty()
                && !text(view, R.id.userTextViewContentCollaborate).isEmpty()
                && !text(view, R.id.userTextViewContentFeedback).isEmpty());

        assertEquals("Ann Archer", text(view, R.id.userTextViewName));
        assertEquals("Lead, Acme", text(view, R.id.userTextViewTitle));
        // The four digits of the score 8732 are shown one per field, in order: 8, 7, 3, 2.
        assertEquals("8", text(view, R.id.userTextViewVerify));
        assertEquals("7", text(view, R.id.userTextViewAuthenticate));
        assertEquals("3", text(view, R.id.userTextViewComplete));
        assertEquals("2", text(view, R.id.userTextViewImprovise));
        assertEquals("\u2022 At your best", text(view, R.id.userTextViewContentBest));
        assertEquals("\u2022 Collaborate well", text(view, R.id.userTextViewContentCollaborate));
        // Several bullets in one report are joined by a blank line, each starting with "• ".
        assertEquals("\u2022 Ann feedback one\n\n\u2022 Ann feedback two", text(view, R.id.userTextViewContentFeedback));
    }

    @Test
    public void reportsFallBackToTheTokenWithAnNPrefix() throws Exception {
        final View view = openMyId("bob@example.test", "bob-pass").getView();
        waitFor(() -> !text(view, R.id.userTextViewContentFeedback).isEmpty());

        // This user's feedback is matched through the "N" prefixed form of the token, as the test
        // name states.
        assertEquals("\u2022 Bob by N token", text(view, R.id.userTextViewContentFeedback));
    }

    @Test
    public void reportsWithoutTheUsersTokenAreRequestedOnceAndShowNothing() throws Exception {
        // Fay's token, AC, is in none of the reports.
        final View view = openMyId("fay@example.test", "fay-pass").getView();
        String[] reports = {"client/data/personal-feedback-bullets.json", "client/data/collaboration.json", "client/data/social-bullets.json"};
        // Waits until all three reports have been asked for at least once. Each is then expected
        // to have been requested exactly once: having no match must not cause retries.
        waitFor(() -> server.hits.keySet().containsAll(Arrays.asList(reports)));
        settle();

        for (String report : reports) {
            // The report path is passed as the assertion message, so a failure names the report
            // with the wrong count.
            assertEquals(report, Integer.valueOf(1), server.hits.get(report));
        }
        assertEquals("", text(view, R.id.userTextViewContentFeedback));
    }

    @Test
    public void userWithoutScoreIsToldToDiscoverTheirId() throws Exception {
        UserFragment page = openMyId("dan@example.test", "dan-pass");
        View view = page.getView();

        // A user without a score sees the no-I.D. panel, and the score content is removed from the
        // layout (GONE), not just hidden.
        assertEquals("You haven't discovered your I.D. yet.", text(view, R.id.text_no_id));
        assertEquals(View.VISIBLE, view.findViewById(R.id.layout_no_id).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.contentA).getVisibility());

        // Export needs a score: nothing is shared.
        view.findViewById(R.id.share_link).performClick();
        assertNull(shadowOf(page.getActivity()).getNextStartedActivity());
    }

    @Test
    public void updateProfileSavesTheFormAndMyIdShowsTheNewValues() throws Exception {
        final UserFragment page = openMyId("ann@example.test", "ann-pass");
        page.getView().findViewById(R.id.userButtonUpdateProfile).performClick();
        Intent open = shadowOf(page.getActivity()).getNextStartedActivity();
        // The form is built from the Intent My I.D. started, so it gets whatever extras the page
        // passed.
        ProfileUpdateActivity form = Robolectric.buildActivity(ProfileUpdateActivity.class, open).setup().get();

        // The first EditText holds the name and the second the company. The company is shown after
        // the job title, as in "Lead, <company>".
        EditText name = nth(form, EditText.class, 0);
        assertEquals("Ann Archer", name.getText().toString());
        name.setText("Ann Altman");
        nth(form, EditText.class, 1).setText("Globex");
        RoboMenu menu = new RoboMenu(form);
        // The options menu is built by hand because Robolectric does not inflate it on its own.
        // Item 0 is the save action.
        form.onCreateOptionsMenu(menu);
        form.onOptionsItemSelected(menu.getItem(0));
        waitFor(() -> form.isFinishing());

        // The form's own result is handed back to My I.D., which must reload and show the saved
        // name and company.
        shadowOf(page.getActivity()).receiveResult(open, Activity.RESULT_OK, shadowOf(form).getResultIntent());
        waitFor(() -> text(page.getView(), R.id.userTextViewName).equals("Ann Altman"));
        assertEquals("Lead, Globex", text(page.getView(), R.id.userTextViewTitle));
    }

    @Test
    public void aFailedSaveTellsMyIdThatNothingWasSaved() throws Exception {
        signIn("ann@example.test", "ann-pass");
        final ProfileUpdateActivity form = Robolectric.buildActivity(ProfileUpdateActivity.class).setup().get();
        // The token is spoiled only after the form has loaded with a valid one, so it is the save
        // request that fails.
        prefs.setStringValue("expired", "Influence.API.SharePreference.AccessToken");
        RoboMenu menu = new RoboMenu(form);
        form.onCreateOptionsMenu(menu);
        form.onOptionsItemSelected(menu.getItem(0));
        waitFor(() -> form.isFinishing());

        // The default of true means a false read proves the form set "success" to false itself.
        assertFalse(shadowOf(form).getResultIntent().getBooleanExtra("success", true));
    }

    @Test
    public void privacyChoiceIsSentAsHideFromSearchResultsAndAnEmptyChoiceStaysEmpty() throws Exception {
        JSONObject profile = server.data.getJSONArray("users").getJSONObject(0).getJSONObject("profile");
        // An empty positionTime makes the time spinner show its placeholder. The last check proves
        // that saving sends back "" rather than the placeholder text.
        profile.put("positionTime", "");
        signIn("ann@example.test", "ann-pass");
        final ProfileUpdateActivity form = Robolectric.buildActivity(ProfileUpdateActivity.class).setup().get();
        Spinner age = nth(form, Spinner.class, 1);
        // Spinner 1 is age range, 2 is time and 3 is privacy, read in layout order through nth.
        Spinner privacy = nth(form, Spinner.class, 3);
        assertEquals("26-35", age.getSelectedItem());
        assertEquals("Choose a time", nth(form, Spinner.class, 2).getSelectedItem());
        assertEquals("No, make me public", privacy.getSelectedItem());

        // Position 0 of the privacy spinner is the "hide me" choice. It is saved as the preference
        // flag hideFromSearchResults, not as a profile field.
        privacy.setSelection(0);
        waitFor(() -> true);
        RoboMenu menu = new RoboMenu(form);
        form.onCreateOptionsMenu(menu);
        form.onOptionsItemSelected(menu.getItem(0));
        waitFor(() -> form.isFinishing());

        JSONObject preferences = server.data.getJSONArray("users").getJSONObject(0).getJSONObject("preferences");
        assertEquals(true, preferences.getBoolean("hideFromSearchResults"));
        assertEquals("", profile.getString("positionTime"));
    }

    @Test
    public void changePhotoShowsAndUploadsThePickedImageAndACancelSendsNothing() throws Exception {
        UserFragment page = openMyId("ann@example.test", "ann-pass");
        Activity main = page.getActivity();

        page.getView().findViewById(R.id.buttonChangePhoto).performClick();
        // A cancelled chooser returns RESULT_CANCELED with no data. The avatar must stay empty and
        // nothing may be uploaded.
        Intent cancelled = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, cancelled.getAction());
        shadowOf(main).receiveResult(cancelled, Activity.RESULT_CANCELED, null);
        assertNull(((ImageView) page.getView().findViewById(R.id.userImageViewAvatar)).getDrawable());

        File picked = File.createTempFile("picked", ".png");
        // A real 600 × 600 PNG is written to a temp file so the picked URI decodes to an actual
        // image.
        ImageIO.write(new BufferedImage(600, 600, BufferedImage.TYPE_INT_RGB), "png", picked);
        page.getView().findViewById(R.id.buttonChangePhoto).performClick();
        Intent pick = shadowOf(main).getNextStartedActivity();
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

        assertTrue(((ImageView) page.getView().findViewById(R.id.userImageViewAvatar)).getDrawable() != null);
        waitFor(() -> server.photos.containsKey("u1"));
        // Exactly one photo is on the server, so the earlier cancel uploaded nothing.
        assertEquals(1, server.photos.size());
        assertTrue(server.photos.get("u1").length > 0);

        // Reopened, My I.D. loads the uploaded photo from the server.
        final ImageView avatar = openMyId("ann@example.test", "ann-pass").getView().findViewById(R.id.userImageViewAvatar);
        waitFor(() -> {
            // Advancing the main looper 100 ms on each check gives posted work time to set the
            // avatar.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return avatar.getDrawable() != null;
        });
    }

    @Test
    public void answersThatComeAfterMyIdIsLeftAreDropped() throws Exception {
        // Dan has no I.D., so his page looks up its views when his profile comes.
        final UserFragment page = openMyId("dan@example.test", "dan-pass");
        Activity main = page.getActivity();
        ViewPager pager = main.findViewById(R.id.pager);
        page.getView().findViewById(R.id.userButtonUpdateProfile).performClick();
        Intent form = shadowOf(main).getNextStartedActivity();
        // The lookup count is read before the success result, which makes My I.D. ask for the
        // profile once more.
        final int asked = server.hits.get("api/users");
        shadowOf(main).receiveResult(form, Activity.RESULT_OK, new Intent().putExtra("success", true));
        // The pager moves to page 2 before that profile answer arrives, so it lands while the page
        // is off screen.
        pager.setCurrentItem(2, false);
        waitFor(() -> server.hits.get("api/users") == asked + 1);
        settle();

        pager.setCurrentItem(0, false);
        waitFor(() -> !text(page.getView(), R.id.userTextViewName).isEmpty());
        File picked = File.createTempFile("picked", ".png");
        ImageIO.write(new BufferedImage(600, 600, BufferedImage.TYPE_INT_RGB), "png", picked);
        page.getView().findViewById(R.id.buttonChangePhoto).performClick();
        Intent pick = shadowOf(main).getNextStartedActivity();
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // The fragment is removed before the upload answer comes back. The test passes if that
        // late answer arrives without failing it.
        page.getFragmentManager().beginTransaction().remove(page).commitNow();
        waitFor(() -> server.photos.containsKey("u4"));
        settle();
    }

    @Test
    public void exportSharesTheIdAndTheProfileAddress() throws Exception {
        UserFragment page = openMyId("ann@example.test", "ann-pass");

        page.getView().findViewById(R.id.share_link).performClick();
        Intent chooser = shadowOf(page.getActivity()).getNextStartedActivity();

        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text carries the score and a profile address built from the user id.
        assertEquals("I discovered my I.D. - I'm a 8732. See my profile at https://app.company.example/profile/u1",
                share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
