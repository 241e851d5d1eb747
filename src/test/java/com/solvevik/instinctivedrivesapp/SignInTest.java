/*
 * Robolectric tests for signing in. They cover the boot activity using stored credentials, the
 * login form's button and its error states, and the sign-up and forgot-password links. Each case
 * seeds credentials in preferences or types them into the form, then reads which activity was
 * started next. They also check what was left in preferences afterwards: user id, email, access
 * token, IO token and the cached user model. Failure cases use either a user the test server holds
 * with no profile, or a BaseUrl nothing answers on.
 */
package com.solvevik.instinctivedrivesapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.solvevik.instinctivedrivesapp.api.SolveVik;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * Automatic sign-in, sign-in, and the portal links.
 */
public class SignInTest extends AppTestCase {

    @Test
    public void bootWithStoredCredentialsStoresTokenUserAndKeyAndOpensMain() throws Exception {
        prefs.setStringValue("ann@example.test", "Influence.API.SharePreference.UserEmail");
        prefs.setStringValue("ann-pass", "Influence.API.SharePreference.UserPassword");

        // A successful boot must leave the user id, a non-empty access token, a non-empty IO token
        // and the profile in preferences before MainActivity is opened.
        Intent next = nextStarted(Robolectric.buildActivity(BootActivity.class).setup().get());

        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("u1", prefs.getStringValue("Influence.API.SharePreference.UserId"));
        assertFalse(prefs.getStringValue("Influence.API.SharePreference.AccessToken").isEmpty());
        assertFalse(prefs.getStringValue("Influence.API.SharePreference.IOToken").isEmpty());
        // UserModel is read only after setUserModel, so the check covers the profile stored during
        // boot.
        prefs.setUserModel();
        assertEquals("Ann Archer", prefs.UserModel.getString("name"));
    }

    @Test
    public void bootWithWrongCredentialsClearsTokensAndOpensLogin() throws Exception {
        prefs.setStringValue("ann@example.test", "Influence.API.SharePreference.UserEmail");
        prefs.setStringValue("wrong", "Influence.API.SharePreference.UserPassword");
        // A stale access token is seeded so the test can show that a failed boot clears it, along
        // with the stored email.
        prefs.setStringValue("old-token", "Influence.API.SharePreference.AccessToken");

        Intent next = nextStarted(Robolectric.buildActivity(BootActivity.class).setup().get());

        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("", prefs.getStringValue("Influence.API.SharePreference.AccessToken"));
        assertEquals("", prefs.getStringValue("Influence.API.SharePreference.UserEmail"));
    }

    /** A user who gets a token but whose profile the API cannot find. */
    private void addUserWithoutProfile() throws Exception {
        // The entry has a username and password but no profile object, unlike the seeded users
        // whose "profile" is read in UserFragmentTest. The token request succeeds, but the profile
        // request does not.
        server.data.getJSONArray("users").put(new JSONObject().put("username", "nobody@example.test").put("password", "nobody-pass"));
    }

    @Test
    public void bootOpensLoginWhenTheProfileOrTheKeyRequestFails() throws Exception {
        addUserWithoutProfile();
        prefs.setStringValue("nobody@example.test", "Influence.API.SharePreference.UserEmail");
        prefs.setStringValue("nobody-pass", "Influence.API.SharePreference.UserPassword");
        Intent next = nextStarted(Robolectric.buildActivity(BootActivity.class).setup().get());
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());

        // The IO server is down.
        SolveVik.BaseUrl = "http://127.0.0.1:1/";
        // Valid credentials are used here, so the login screen can only come from the unreachable
        // BaseUrl, not from a rejected password.
        prefs.setStringValue("ann@example.test", "Influence.API.SharePreference.UserEmail");
        prefs.setStringValue("ann-pass", "Influence.API.SharePreference.UserPassword");
        next = nextStarted(Robolectric.buildActivity(BootActivity.class).setup().get());
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }

    /**
     * Builds a fresh login screen and fills both fields without pressing Sign In, so each test
     * chooses when to click.
     */
    private LoginActivity typeCredentials(String email, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.username)).setText(email);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        return login;
    }

    @Test
    public void signInButtonStoresUserTokenAndKeyAndOpensMain() throws Exception {
        LoginActivity login = typeCredentials("ann@example.test", "ann-pass");

        login.findViewById(R.id.buttonSignIn).performClick();
        Intent next = nextStarted(login);

        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("ann@example.test", prefs.getStringValue("Influence.API.SharePreference.UserEmail"));
        assertFalse(prefs.getStringValue("Influence.API.SharePreference.IOToken").isEmpty());
        prefs.setUserModel();
        // The cached model's id matches the id the server gives this user, so the profile stored
        // is the signed-in user's own.
        assertEquals("u1", prefs.UserModel.getString("id"));
    }

    @Test
    public void wrongPasswordShowsTheErrorAndEmptyFieldSendsNothing() throws Exception {
        final LoginActivity login = typeCredentials("ann@example.test", "wrong");
        final TextView error = login.findViewById(R.id.errorLabel);

        login.findViewById(R.id.buttonSignIn).performClick();
        // The label appears only once the server's rejection comes back, hence the wait rather
        // than a direct check.
        waitFor(() -> error.getVisibility() == View.VISIBLE);
        assertEquals("The user name or password is incorrect.", error.getText().toString());

        // An empty field: the request never starts, so the progress bar stays hidden.
        ((EditText) login.findViewById(R.id.password)).setText("");
        login.findViewById(R.id.buttonSignIn).performClick();
        assertEquals(View.INVISIBLE, login.findViewById(R.id.progressBar).getVisibility());
        // No activity was started by either click, so the failed and the empty attempt both stay
        // on the login screen.
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    /**
     * Checks three things after one click: the generic failure message is shown, the button label
     * is back to "Sign In", and no activity is opened.
     */
    private static void assertSignInFails(LoginActivity login) throws Exception {
        final TextView error = login.findViewById(R.id.errorLabel);
        login.findViewById(R.id.buttonSignIn).performClick();
        waitFor(() -> error.getVisibility() == View.VISIBLE);
        assertEquals("Signing in failed, please try again.", error.getText().toString());
        assertEquals("Sign In", text(login.findViewById(R.id.buttonSignIn)));
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void loginShowsAnErrorWhenTheProfileOrTheKeyRequestFails() throws Exception {
        addUserWithoutProfile();
        assertSignInFails(typeCredentials("nobody@example.test", "nobody-pass"));

        // The IO server is down.
        SolveVik.BaseUrl = "http://127.0.0.1:1/";
        // A fresh login screen is built, so the first attempt's error label cannot satisfy this
        // wait.
        assertSignInFails(typeCredentials("ann@example.test", "ann-pass"));
    }

    @Test
    public void signUpAndForgotPasswordOpenThePortalInABrowser() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();

        // Both links are clicked before either Intent is checked. Each getNextStartedActivity call
        // pops one Intent, so signUp and forgot hold them in click order.
        login.findViewById(R.id.button_signup).performClick();
        Intent signUp = shadowOf(login).getNextStartedActivity();
        login.findViewById(R.id.linkForgotPassword).performClick();
        Intent forgot = shadowOf(login).getNextStartedActivity();

        assertEquals(Intent.ACTION_VIEW, signUp.getAction());
        assertEquals(Uri.parse("https://app.portal.example"), signUp.getData());
        assertEquals(Intent.ACTION_VIEW, forgot.getAction());
        assertEquals(Uri.parse("https://app.portal.example/auth/forgotpassword"), forgot.getData());
    }
}
