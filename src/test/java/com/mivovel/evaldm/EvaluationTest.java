package com.mivovel.evaldm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.mivovel.evaldm.pages.EquipmentListActivity;
import com.mivovel.evaldm.pages.EvaluationActivity;
import com.mivovel.evaldm.pages.HomeActivity;
import com.mivovel.evaldm.pages.PatientListActivity;
import com.mivovel.evaldm.pages.QuotationActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** J8: a test run from Home to uploaded results. */
@RunWith(RobolectricTestRunner.class)
public class EvaluationTest extends AppRun {
    static final String CLIENT = "{\"first_name\": \"Nora\", \"last_name\": \"Rider\", \"email\": \"nora@example.com\","
            + " \"birthday\": \"1980-5-12\", \"gender\": true, \"weight\": 64, \"estimation_methode\": \"normal 2\","
            + " \"creator\": \"coach\", \"evaluations\": []}";
    static final String BIKE = "{\"name\": \"Bike\", \"kind\": \"bike\", \"maximal_speed\": null, \"maximal_incline\": null,"
            + " \"power_accuracy\": 5, \"height1\": null, \"height2\": null, \"height3\": null, \"height4\": null,"
            + " \"height5\": null, \"height6\": null, \"user\": \"coach\"}";

    HomeActivity home;

    /** Logs in, picks the client and the equipment, and starts a test through the free allowance. */
    EvaluationActivity startEvaluation(String equipment) {
        seed("patients", CLIENT);
        seed("equipments", equipment);
        home = logIn();
        pick(home, R.id.relative_client_profile, PatientListActivity.class);
        pick(home, R.id.relative_equipment, EquipmentListActivity.class);
        home.findViewById(R.id.button_footer_center).performClick();
        until(() -> home.getSupportFragmentManager().findFragmentByTag("SubscriptionFragment") != null);
        Fragment allowance = home.getSupportFragmentManager().findFragmentByTag("SubscriptionFragment");
        assertEquals("5", ((TextView) allowance.getView().findViewById(R.id.textview_remaining_eval)).getText().toString());
        allowance.getView().findViewById(R.id.textview_ex).performClick();
        return next(home, EvaluationActivity.class);
    }

    static void waitSeconds(long seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Lets the test's clock run until the screen asks for the heart rate, then answers it. */
    static void giveHeartRate(EvaluationActivity evaluation) {
        for (int second = 0; second < 300 && evaluation.getSupportFragmentManager().findFragmentByTag("HeartRateFragment") == null; second++) {
            waitSeconds(1);
        }
        AlertDialog dialog = (AlertDialog) ((DialogFragment) evaluation.getSupportFragmentManager()
                .findFragmentByTag("HeartRateFragment")).getDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void runStopRateAndUploadShowsResultsOnHome() {
        EvaluationActivity evaluation = startEvaluation(BIKE);
        evaluation.findViewById(R.id.button_footer_center).performClick();
        giveHeartRate(evaluation);
        waitSeconds(30 + 60);
        evaluation.findViewById(R.id.button_footer_center).performClick();
        until(() -> evaluation.getSupportFragmentManager().findFragmentByTag(evaluation.getString(R.string.eval_dialog_title)) != null);
        evaluation.getSupportFragmentManager().findFragmentByTag(evaluation.getString(R.string.eval_dialog_title))
                .getView().findViewById(R.id.button_positive).performClick();
        giveHeartRate(evaluation);

        QuotationActivity quotation = next(evaluation, QuotationActivity.class);
        ((SeekBar) quotation.findViewById(R.id.seekbar_quote)).setProgress(5);
        quotation.findViewById(R.id.button_footer_center).performClick();
        // Robolectric hands each result back as the system would
        shadowOf(evaluation).receiveResult(shadowOf(evaluation).getNextStartedActivityForResult().intent,
                shadowOf(quotation).getResultCode(), shadowOf(quotation).getResultIntent());
        shadowOf(home).receiveResult(shadowOf(home).getNextStartedActivityForResult().intent,
                shadowOf(evaluation).getResultCode(), shadowOf(evaluation).getResultIntent());

        until(() -> server.data().getAsJsonArray("mailings").size() == 1);
        JsonObject uploaded = server.data().getAsJsonArray("evaluations").get(0).getAsJsonObject();
        assertEquals(5, uploaded.getAsJsonArray("protocol").size());
        assertEquals(String.format("%.1f", uploaded.get("evaluated_mets").getAsFloat()),
                ((TextView) home.findViewById(R.id.textview_evaluation_met_value)).getText().toString());
        until(() -> R.drawable.button_cloud_checked == shadowOf(((ImageButton) home.findViewById(R.id.button_footer_center)).getDrawable()).getCreatedFromResId());
    }
}
