/*
 * Tests the client screens against records seeded on the server before logIn, so the records are
 * present when the lists load. The tests cover the list's order and row contents, picking a client
 * for Home, a new client's first save, the e-mail checks on the form, and edits made online from
 * the list or offline from Home. Results are read back from the screens, the server's data and the
 * local database.
 */
package com.mivovel.evaldm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.google.gson.JsonObject;
import com.mivovel.dmengine.DMEngineInterface;
import com.mivovel.evaldm.models.Patient;
import com.mivovel.evaldm.pages.HomeActivity;
import com.mivovel.evaldm.pages.PatientCreateActivity;
import com.mivovel.evaldm.pages.PatientListActivity;
import com.mivovel.evaldm.utils.Tools;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The client list, picking, creating and editing a client, with the e-mail rules. */
@RunWith(RobolectricTestRunner.class)
public class ClientTest extends AppRun {

    /**
     * Builds single-quoted JSON with bare keys, which Gson's JsonParser reads leniently. The
     * e-mail is the first name at example.com, and female true becomes gender true.
     */
    private static void seedClient(int id, String first, String last, boolean female) {
        seed("patients", "{id:" + id + ",first_name:'" + first + "',last_name:'" + last + "',email:'" + first
                + "@example.com',birthday:'1980-05-12',gender:" + female
                + ",weight:70,estimation_methode:'normal 2',creator:'coach'}");
    }

    @Test
    public void listIsSortedByLastThenFirstNameWithMetsAndThePickIsShownOnHome() {
        // Sorting by last name, then first name, must order these three as Bob Adams, Zoe Adams,
        // Ann Brown.
        seedClient(1, "Zoe", "Adams", true);
        seedClient(2, "Ann", "Brown", true);
        seedClient(3, "Bob", "Adams", false);
        // Only Ann (id 2) gets an evaluation, so her row shows its stored 9.5 while Bob's row
        // shows the engine's estimate.
        seed("evaluations", "{id:1,patient:2,evaluated_mets:9.5,quote:7}");
        HomeActivity home = logIn();
        PatientListActivity list = openList(home, R.id.relative_client_profile, PatientListActivity.class);

        assertEquals("Bob Adams", text(row(list, 0), R.id.textview_patient_name));
        assertEquals("Zoe Adams", text(row(list, 1), R.id.textview_patient_name));
        assertEquals("Ann Brown", text(row(list, 2), R.id.textview_patient_name));
        // Computed at run time with Tools.computeAge, so the expected age holds in any year.
        int age = (int) Tools.computeAge("1980-05-12");
        assertEquals(age + " years", text(row(list, 0), R.id.textview_patient_age));
        assertEquals(R.drawable.ic_men, image(row(list, 0), R.id.imageview_man_woman));
        assertEquals(R.drawable.ic_women, image(row(list, 1), R.id.imageview_man_woman));
        assertEquals(String.format("%.1f", 9.5f), text(row(list, 2), R.id.textview_label1));
        Patient bob = EvalDMApplication.getInstance().getDatabaseHelper().getPatient(3, 1);
        float estimate = DMEngineInterface.capaAerobie_GetMet(DMEngineInterface.estimatePercentile(bob), bob);
        assertEquals(String.format("%.1f", estimate), text(row(list, 0), R.id.textview_label1));

        // Row 1 is Zoe, whose id is 1, so Home and the current patient must both show her.
        row(list, 1).performClick();
        back(home, list);
        assertEquals("Zoe Adams", text(home, R.id.textview_client_name));
        assertEquals(1, EvalDMApplication.getInstance().getCurrentPatient().getPatientId());
    }

    @Test
    public void emptyListShowsItsPlaceholderAndANewClientIsPostedAndShownOnHome() {
        HomeActivity home = logIn();
        PatientListActivity list = openList(home, R.id.relative_client_profile, PatientListActivity.class);
        // With no clients, the list shows one placeholder row carrying the no-profile text.
        assertEquals(list.getString(R.string.no_profile_available), text(row(list, 0), R.id.textview_patient_name));
        list.findViewById(R.id.button_toolbar_right).performClick();
        PatientCreateActivity form = next(list, PatientCreateActivity.class);
        // Sporty is clicked first, but saveClient later clicks normal, so the stored method is
        // normal 2: the later choice wins.
        form.findViewById(R.id.button_sporty).performClick();
        saveClient(form, "Lea", "Stone", "lea@example.com");
        back(list, form);
        back(home, list);

        JsonObject stored = server.data().getAsJsonArray("patients").get(0).getAsJsonObject();
        assertEquals("Stone", stored.get("last_name").getAsString());
        assertTrue(stored.get("gender").getAsBoolean());
        // The picker is set to year 1980, month 4, day 12; months count from 0, so this is May,
        // stored without zero padding as 1980-5-12.
        assertEquals("1980-5-12", stored.get("birthday").getAsString());
        assertEquals("normal 2", stored.get("estimation_methode").getAsString());
        Patient local = EvalDMApplication.getInstance().getDatabaseHelper().getPatients().get(0);
        // The local record takes the id the server gave it.
        assertEquals(stored.get("id").getAsInt(), local.getPatientId());
        assertEquals("Lea Stone", text(home, R.id.textview_client_name));
    }

    @Test
    public void saveRefusesAnEmptyOrMalformedEmailAndWarnsOnceOnADuplicate() {
        seedClient(1, "Zoe", "Adams", true);
        PatientCreateActivity form = openNewClient(logIn());
        // An empty e-mail is refused at save with the e-mail message.
        saveClient(form, "Lea", "Stone", "");
        assertEquals(form.getString(R.string.email_dialog_message), popup(form));

        EditText email = form.findViewById(R.id.edittext_email);
        // Focus moves onto the e-mail field and then away, so the malformed address is checked
        // when the field loses focus and checked again at save.
        email.requestFocus();
        email.setText("lea@example");
        form.findViewById(R.id.edittext_weight).requestFocus();
        assertEquals(form.getString(R.string.email_dialog_message), popup(form));
        form.findViewById(R.id.textview_toolbar_save).performClick();
        assertEquals(form.getString(R.string.email_dialog_message), popup(form));

        // This address matches the seeded client's, so the first save warns of a duplicate and
        // posts nothing; the server still holds one record.
        email.setText("Zoe@example.com");
        form.findViewById(R.id.textview_toolbar_save).performClick();
        assertEquals(form.getString(R.string.email_duplicate_message), popup(form));
        assertEquals(1, server.data().getAsJsonArray("patients").size());
        // A second save with the same address goes through, so the duplicate warning is given only
        // once.
        form.findViewById(R.id.textview_toolbar_save).performClick();
        until(form::isFinishing);
        assertEquals(2, server.data().getAsJsonArray("patients").size());
    }

    @Test
    public void longPressEditsFromTheListOnlineAndFromHomeOffline() throws Exception {
        seedClient(1, "Zoe", "Adams", true);
        HomeActivity home = logIn();
        PatientListActivity list = openList(home, R.id.relative_client_profile, PatientListActivity.class);
        // A long press on a row opens the form for that client; performLongClick returns true only
        // if the press is handled.
        assertTrue(row(list, 0).performLongClick());
        PatientCreateActivity form = next(list, PatientCreateActivity.class);
        ((EditText) form.findViewById(R.id.edittext_last_name)).setText("Baker");
        form.findViewById(R.id.textview_toolbar_save).performClick();
        back(list, form);
        // Saving the edit returns to the list, which stays open and shows the new name.
        assertFalse(list.isFinishing());
        assertEquals("Baker", server.data().getAsJsonArray("patients").get(0).getAsJsonObject()
                .get("last_name").getAsString());
        assertEquals("Zoe Baker", text(row(list, 0), R.id.textview_patient_name));
        row(list, 0).performClick();
        back(home, list);
        assertEquals("Zoe Baker", text(home, R.id.textview_client_name));

        server.stop();
        try {
            // With the server down, a long press on Home's client panel opens the form for the
            // current client.
            assertTrue(home.findViewById(R.id.relative_client_profile).performLongClick());
            form = next(home, PatientCreateActivity.class);
            ((EditText) form.findViewById(R.id.edittext_weight)).setText("64");
            ((EditText) form.findViewById(R.id.edittext_first_name)).setText("Zoey");
            form.findViewById(R.id.textview_toolbar_save).performClick();
            back(home, form);
        } finally {
            // Restarted in finally, because the server is shared by every test in the JVM and must
            // listen again even if a step fails.
            server.listen();
        }
        assertEquals("Zoey Baker", text(home, R.id.textview_client_name));
        Patient kept = EvalDMApplication.getInstance().getDatabaseHelper().getPatients().get(0);
        assertEquals(64, kept.getWeight());
        // The offline edit is kept locally, with weight 64 and sync state 2.
        assertEquals(2, kept.getSyncState());
    }
}
