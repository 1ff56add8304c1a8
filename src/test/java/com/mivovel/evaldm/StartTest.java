package com.mivovel.evaldm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.mivovel.evaldm.models.Patient;
import com.mivovel.evaldm.pages.HomeActivity;
import com.mivovel.evaldm.pages.LoginActivity;
import com.mivovel.evaldm.utils.EvalDMDatabaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J1, J14, J15: the app's start, with its update check, sync and retry. */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppRun {

    @Test
    public void startWithoutAccountOrServerOpensLoginWithButtonDisabledUntilBothFieldsAreFilled() throws Exception {
        server.stop();
        LoginActivity login;
        try {
            login = next(Robolectric.buildActivity(MainActivity.class).setup().get(), LoginActivity.class);
        } finally {
            server.listen();
        }
        Button button = login.findViewById(R.id.button_login);
        assertFalse(button.isEnabled());
        ((EditText) login.findViewById(R.id.edittext_mail)).setText(EMAIL);
        assertFalse(button.isEnabled());
        ((EditText) login.findViewById(R.id.edittext_password)).setText(PASSWORD);
        assertTrue(button.isEnabled());
    }

    @Test
    public void startWithStoredTokenUploadsClientMadeOfflineThenOpensHome() throws Exception {
        logInAndSaveAClientOffline();
        EvalDMDatabaseHelper db = EvalDMApplication.getInstance().getDatabaseHelper();
        assertEquals(1, db.getOfflinePatients().size());

        next(Robolectric.buildActivity(MainActivity.class).setup().get(), HomeActivity.class);

        JsonObject stored = server.data().getAsJsonArray("patients").get(0).getAsJsonObject();
        assertEquals("nora@example.com", stored.get("email").getAsString());
        assertTrue(db.getOfflinePatients().isEmpty());
        Patient synced = db.getPatients().get(0);
        assertEquals(stored.get("id").getAsInt(), synced.getPatientId());
        assertEquals(1, synced.getUploadState());
    }

    @Test
    public void criticalUpdateBlocksTheStartWithThePopup() {
        JsonObject app = server.data().getAsJsonArray("application").get(0).getAsJsonObject();
        app.addProperty("current_version", "(3.2.3)39");
        app.addProperty("critical_update", true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        until(() -> main.getSupportFragmentManager().getFragments().stream().anyMatch(Fragment::isVisible));
        settle();
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void retryFromHomeErrorPopupDownloadsAgainAndOpensHome() {
        logIn();
        HomeActivity failed = Robolectric.buildActivity(HomeActivity.class,
                new android.content.Intent().putExtra("error", "TimeoutError")).setup().get();
        until(() -> failed.getSupportFragmentManager().findFragmentByTag("dialog") != null);
        Fragment popup = failed.getSupportFragmentManager().findFragmentByTag("dialog");
        TextView message = popup.getView().findViewById(R.id.textView_alert_message);
        assertEquals(failed.getString(R.string.gathering_data_error), message.getText().toString());
        popup.getView().findViewById(R.id.button_positive).performClick();
        MainActivity main = next(failed, MainActivity.class);
        assertNotNull(main.getIntent().getStringExtra("user"));
        next(main, HomeActivity.class);
    }

    @Test
    public void leavingAndReturningDuringTheSyncStartsNoSecondSync() {
        logIn();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().pause().resume().get();
        next(main, HomeActivity.class);
        settle();
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void failedDownloadRequestsOpenOneHomeWithTheError() throws Exception {
        logIn();
        server.stop();
        try {
            MainActivity main = Robolectric.buildActivity(MainActivity.class,
                    new android.content.Intent().putExtra("user", EMAIL)).setup().get();
            until(() -> shadowOf(main).peekNextStartedActivity() != null);
            assertNotNull(shadowOf(main).getNextStartedActivity().getStringExtra("error"));
            settle();
            assertNull(shadowOf(main).getNextStartedActivity());
        } finally {
            server.listen();
        }
    }
}
