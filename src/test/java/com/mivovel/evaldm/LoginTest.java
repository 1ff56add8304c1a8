/*
 * Drives the login screen, the account screen and logout through Robolectric-built activities
 * against the test server inherited from AppRun. Each test then checks the stored access token,
 * the saved user or the status text. The failing cases share tryLogin, which starts MainActivity,
 * moves on to LoginActivity, fills both fields and waits for the status line. The other cases log
 * in first through logIn, then change the stored tokens or the server's data before restarting
 * MainActivity or opening the account screen.
 */
package com.mivovel.evaldm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.mivovel.evaldm.pages.HomeActivity;
import com.mivovel.evaldm.pages.LoginActivity;
import com.mivovel.evaldm.pages.UserActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Logging in, the account screen and logging out, with the errors they rest on. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest extends AppRun {

    /**
     * Enters the shared EMAIL with the given password and returns the status view once it is
     * visible. It only suits attempts that are expected to fail, because it asserts that no
     * activity started and that the access token stayed empty.
     */
    private static TextView tryLogin(String password) {
        LoginActivity login = next(Robolectric.buildActivity(MainActivity.class).setup().get(), LoginActivity.class);
        ((EditText) login.findViewById(R.id.edittext_mail)).setText(EMAIL);
        ((EditText) login.findViewById(R.id.edittext_password)).setText(password);
        login.findViewById(R.id.button_login).performClick();
        TextView status = login.findViewById(R.id.textview_login_status);
        // The login answer arrives asynchronously, so the status view's visibility is polled
        // rather than read right after the click.
        until(() -> status.getVisibility() == View.VISIBLE);
        assertNull(shadowOf(login).getNextStartedActivity());
        assertEquals("", EvalDMApplication.getInstance().getAccessToken());
        return status;
    }

    @Test
    public void logInStoresTokenAndUserThenOpensHome() {
        logIn();
        EvalDMApplication app = EvalDMApplication.getInstance();
        assertNotEquals("", app.getAccessToken());
        assertEquals(EMAIL, app.getDatabaseHelper().getUser().getEmail());
    }

    @Test
    public void wrongPasswordShowsWrongCredentialsAfterTheDevelopmentRetry() {
        TextView status = tryLogin("not-the-password");
        assertEquals(status.getContext().getString(R.string.wrong_credential), status.getText().toString());
        // The wrong-credential text must still be shown once the base URL holds "dev.", which is
        // the development retry that the test's name refers to.
        assertTrue(EvalDMApplication.getInstance().getBaseUrl().contains("dev."));
    }

    @Test
    public void accountWithoutEvalRestrictedShowsTheSubscriptionError() {
        // Emptying the first user's services array on the test server makes a correct password
        // fail, and the subscription error must be shown instead.
        server.data().getAsJsonArray("users").get(0).getAsJsonObject().add("services", new JsonArray());
        TextView status = tryLogin(PASSWORD);
        assertEquals(status.getContext().getString(R.string.subscription_error), status.getText().toString());
    }

    @Test
    public void staleTokenIsRefreshedAndTheSyncRetried() throws Exception {
        // A seeded client gives the restarted sync something to download while the stored access
        // token is the stale one.
        seed("patients", CLIENT);
        logIn();
        EvalDMApplication app = EvalDMApplication.getInstance();
        String refresh = app.getRefreshToken();
        // Only the access token is replaced; the real refresh token is kept, so the assertion
        // below shows that a new access token was obtained with it.
        app.saveTokenCredentials(new JSONObject().put("access_token", "stale").put("token_type", "Bearer")
                .put("expires_in", "36000").put("refresh_token", refresh).put("scope", "read write"));
        next(Robolectric.buildActivity(MainActivity.class).setup().get(), HomeActivity.class);
        assertNotEquals("stale", app.getAccessToken());
        // neither the tokens nor a client's personal data reach the system log
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // Every captured log line is checked against the new access token, the refresh token
            // and the seeded client's email; item.msg is the failure message, so the offending
            // line is reported.
            for (String secret : new String[]{app.getAccessToken(), refresh, "nora@example.com"}) {
                assertFalse(item.msg, item.msg.contains(secret));
            }
        }
    }

    @Test
    public void accountScreenShowsTheFreePlanAndLogOutReturnsToLogin() {
        logIn();
        // UserActivity is built directly rather than reached through navigation; its name and
        // email come from the user that logIn saved.
        UserActivity user = Robolectric.buildActivity(UserActivity.class).setup().get();
        assertEquals("Alex Martin", ((TextView) user.findViewById(R.id.textView_account_name)).getText().toString());
        assertEquals(EMAIL, ((TextView) user.findViewById(R.id.textView_account_email)).getText().toString());
        assertEquals(user.getString(R.string.free),
                ((TextView) user.findViewById(R.id.textView_account_subscription)).getText().toString());
        user.findViewById(R.id.button_user_logout).performClick();
        // Logout goes through MainActivity, which must see the emptied token and send the user on
        // to LoginActivity.
        MainActivity main = next(user, MainActivity.class);
        assertEquals("", EvalDMApplication.getInstance().getAccessToken());
        assertNotNull(next(main, LoginActivity.class));
    }

    @Test
    public void wrongPasswordOfTheReturningUserKeepsTheClientMadeOffline() throws Exception {
        // Leaves exactly one client stored only on the device.
        logInAndSaveAClientOffline();
        UserActivity user = Robolectric.buildActivity(UserActivity.class).setup().get();
        user.findViewById(R.id.button_user_logout).performClick();
        // Waits until logout has started its next activity before the failed attempt begins.
        until(() -> shadowOf(user).getNextStartedActivity() != null);
        tryLogin("not-the-password");
        // The offline client must survive both the logout and the refused login, so neither step
        // may clear it.
        assertEquals(1, EvalDMApplication.getInstance().getDatabaseHelper().getOfflinePatients().size());
    }
}
