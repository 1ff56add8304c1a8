/*
 * Exercises MainActivity's start: the update check that can stop at a popup, the download of
 * server data into the local database, the upload of clients saved offline, and the error and
 * retry path through HomeActivity. Each test changes the test server's data or availability,
 * starts MainActivity with Robolectric, then checks which activity starts next and what the
 * database helper holds. The version cases share startStopsAtTheUpdatePopup. Tests that stop the
 * server restore it in finally, so a failure does not leave the next test offline.
 */
package com.mivovel.evaldm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.sqlite.SQLiteDatabase;
import android.support.v4.app.Fragment;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mivovel.evaldm.models.Patient;
import com.mivovel.evaldm.pages.HomeActivity;
import com.mivovel.evaldm.pages.LoginActivity;
import com.mivovel.evaldm.utils.EvalDMDatabaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The app's start, with its update check, sync and retry. */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppRun {

    @Test
    public void startWithoutAccountOrServerOpensLoginWithButtonDisabledUntilBothFieldsAreFilled() throws Exception {
        // With no account and the server stopped, the start must still reach the login page.
        server.stop();
        LoginActivity login;
        try {
            login = next(Robolectric.buildActivity(MainActivity.class).setup().get(), LoginActivity.class);
        } finally {
            server.listen();
        }
        Button button = login.findViewById(R.id.button_login);
        // The login button stays disabled while both fields are empty and while only the email is
        // filled.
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
        // Exactly one offline client must exist before the start.
        assertEquals(1, db.getOfflinePatients().size());

        // A start with a stored token must upload the offline client before Home opens.
        next(Robolectric.buildActivity(MainActivity.class).setup().get(), HomeActivity.class);

        JsonObject stored = server.data().getAsJsonArray("patients").get(0).getAsJsonObject();
        assertEquals("nora@example.com", stored.get("email").getAsString());
        assertTrue(db.getOfflinePatients().isEmpty());
        Patient synced = db.getPatients().get(0);
        // The local row must take the id the server assigned, and its upload state must become 1.
        assertEquals(stored.get("id").getAsInt(), synced.getPatientId());
        assertEquals(1, synced.getUploadState());
    }

    /** The start stops at the update popup and opens no page. */
    private static void startStopsAtTheUpdatePopup() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits until some fragment, the popup, is visible, then settles so that any later page
        // start would already have happened.
        until(() -> main.getSupportFragmentManager().getFragments().stream().anyMatch(Fragment::isVisible));
        settle();
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void criticalUpdateBlocksTheStartWithThePopup() {
        JsonObject app = server.data().getAsJsonArray("application").get(0).getAsJsonObject();
        app.addProperty("current_version", "(3.2.3)39");
        // critical_update true must stop the start, whereas a false value only offers an optional
        // popup.
        app.addProperty("critical_update", true);
        startStopsAtTheUpdatePopup();
    }

    @Test
    public void retryFromHomeErrorPopupDownloadsAgainAndOpensHome() {
        logIn();
        // A Home started with the TimeoutError extra must show the gathering-data error in the
        // popup tagged dialog.
        HomeActivity failed = Robolectric.buildActivity(HomeActivity.class,
                new android.content.Intent().putExtra("error", "TimeoutError")).setup().get();
        until(() -> failed.getSupportFragmentManager().findFragmentByTag("dialog") != null);
        Fragment popup = failed.getSupportFragmentManager().findFragmentByTag("dialog");
        TextView message = popup.getView().findViewById(R.id.textView_alert_message);
        assertEquals(failed.getString(R.string.gathering_data_error), message.getText().toString());
        // The positive button retries: Home starts MainActivity with the user extra set, and
        // MainActivity then opens Home again.
        popup.getView().findViewById(R.id.button_positive).performClick();
        MainActivity main = next(failed, MainActivity.class);
        assertNotNull(main.getIntent().getStringExtra("user"));
        next(main, HomeActivity.class);
    }

    @Test
    public void leavingAndReturningDuringTheSyncStartsNoSecondSync() {
        logIn();
        // Pausing and resuming while the sync runs must not start a second sync, so after Home
        // opens and work settles, no other activity may start.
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
            // Starting with the user extra while the server is down makes the downloads fail, and
            // only one Home carrying an error may start.
            MainActivity main = Robolectric.buildActivity(MainActivity.class,
                    new android.content.Intent().putExtra("user", EMAIL)).setup().get();
            // peek leaves the intent queued, so that get below can take it; a second get then
            // shows whether another start followed.
            until(() -> shadowOf(main).peekNextStartedActivity() != null);
            assertNotNull(shadowOf(main).getNextStartedActivity().getStringExtra("error"));
            settle();
            assertNull(shadowOf(main).getNextStartedActivity());
        } finally {
            server.listen();
        }
    }

    @Test
    public void versionsCompareNumberByNumberSoATenthReleaseIsTheLatest() {
        JsonArray apps = server.data().getAsJsonArray("application");
        JsonObject app = apps.get(0).getAsJsonObject();
        // 3.10.0 must count as newer than the app's version; compared as text, "3.10" would rank
        // below "3.2".
        app.addProperty("current_version", "(3.10.0)39");
        app.addProperty("critical_update", true);
        startStopsAtTheUpdatePopup();

        app.addProperty("current_version", "(4.9.0)39");
        app.addProperty("critical_update", false);
        // An appended copy with 4.10.0 and critical_update true must win over 4.9.0, whose update
        // is optional, because 10 is above 9 when compared number by number.
        JsonObject tenth = app.deepCopy();
        tenth.addProperty("current_version", "(4.10.0)40");
        tenth.addProperty("critical_update", true);
        apps.add(tenth);
        startStopsAtTheUpdatePopup();
    }

    @Test
    public void aFailedPageThenARefusedTokenStillDownloadsTheNextKind() {
        // Eleven clients give the client list a second page, and the first request for that page
        // fails with a 500.
        for (int i = 0; i < 11; i++) {
            seed("patients", CLIENT);
        }
        logIn();
        seed("equipments", BIKE);
        server.failOnce("GET /api/patients?page=2", 500);
        // A 401 on the first equipment request follows, yet the bike must still be downloaded, as
        // the assertion shows.
        server.failOnce("GET /api/equipments", 401);
        next(Robolectric.buildActivity(MainActivity.class).setup().get(), HomeActivity.class);
        assertEquals("Bike", EvalDMApplication.getInstance().getDatabaseHelper().getEquipments().get(0).getName());
    }

    @Test
    public void aVersionOneDatabaseIsUpgradedAtTheStart() {
        logIn();
        EvalDMDatabaseHelper helper = EvalDMApplication.getInstance().getDatabaseHelper();
        SQLiteDatabase db = helper.getWritableDatabase();
        for (String table : new String[]{"equipment", "equipment_cloud", "equipment_reference"}) {
            // Dropping the columns added after version 1, then setting the version to 1, rebuilds
            // an old database; close makes the next open run the upgrade.
            db.execSQL("ALTER TABLE " + table + " DROP COLUMN maximal_speed");
            db.execSQL("ALTER TABLE " + table + " DROP COLUMN maximal_incline");
        }
        for (String column : new String[]{"incline", "kind", "mets"}) {
            db.execSQL("ALTER TABLE activity DROP COLUMN " + column);
        }
        db.setVersion(1);
        helper.close();
        // The treadmill's maximal speed can be read back as 16 only if the upgrade restored the
        // dropped column.
        seed("equipments", EvaluationTest.TREADMILL);
        next(Robolectric.buildActivity(MainActivity.class).setup().get(), HomeActivity.class);
        assertEquals(16f, helper.getEquipments().get(0).getMaximalSpeed(), 0);
    }
}
