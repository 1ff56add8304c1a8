/*
 * Runs fitness tests end to end under Robolectric against the AppRun test server. The client and
 * equipment are seeded and picked on Home, and the test screen is played by moving the main
 * looper's clock. Heart rates are answered in dialogs, the effort is rated on the quotation
 * screen, and the results go back to Home, which uploads them. The helpers chain in that order:
 * logInWithClientAnd sets home, which startEvaluation, rateAndReturn and chooseFromFooterMenu then
 * use. Other tests cover the free allowance, treadmill constraints, history, subscription codes,
 * lifecycle interruptions during a test, and upload failures.
 */
package com.mivovel.evaldm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.SoundPool;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.mivovel.evaldm.models.Evaluation;
import com.mivovel.evaldm.pages.EquipmentListActivity;
import com.mivovel.evaldm.pages.EvaluationActivity;
import com.mivovel.evaldm.pages.EvaluationListActivity;
import com.mivovel.evaldm.pages.HomeActivity;
import com.mivovel.evaldm.pages.PatientListActivity;
import com.mivovel.evaldm.pages.QuotationActivity;
import com.mivovel.evaldm.pages.UserActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSoundPool;

import java.lang.reflect.Field;
import java.time.Duration;

/** A test run from Home to uploaded results. */
@RunWith(RobolectricTestRunner.class)
public class EvaluationTest extends AppRun {
    /**
     * A treadmill with maximal speed 16 and maximal incline 10, the tilting machine of the
     * constraint test; the null fields are the ones only bikes and steps use.
     */
    static final String TREADMILL = "{\"name\": \"Treadmill\", \"kind\": \"treadmill\", \"maximal_speed\": 16.0,"
            + " \"maximal_incline\": 10.0, \"power_accuracy\": null, \"height1\": null, \"height2\": null,"
            + " \"height3\": null, \"height4\": null, \"height5\": null, \"height6\": null, \"user\": \"coach\"}";

    /**
     * Set by logInWithClientAnd, or assigned directly in the history test; helpers that read it
     * must run after one of them.
     */
    HomeActivity home;

    /** A past test of the client's on the bike, as the server stores it. */
    static void seedPastTest(int session, float mets) {
        // The evaluation refers to its session by the number passed in, and only evaluated_mets
        // varies between calls, so tests can tell past tests apart by it.
        seed("sessions", "{\"name\": \"Nora\", \"date\": \"2026-12-0" + session + "T10:00:00\", \"creator\": \"coach\"}");
        seed("evaluations", "{\"patient\": 1, \"equipment\": 1, \"session\": " + session + ", \"estimated_mets\": 7.6,"
                + " \"estimation_methode\": \"normal 2\", \"norme_aerobie_version\": \"1.0\", \"stage_completed\": 4,"
                + " \"next_stage_time\": 0, \"evaluated_mets\": " + mets + ", \"percentile\": 40.0,"
                + " \"percentile_accuracy\": 0, \"health_mets_percent\": 120, \"quote\": 0.1}");
    }

    /** Logs in, picks the client and the equipment, and starts a test through the free allowance. */
    EvaluationActivity startEvaluation(String equipment) {
        logInWithClientAnd(equipment);
        return startTest(home);
    }

    /** Logs in with the client and the equipment on the server, and picks both on Home. */
    void logInWithClientAnd(String equipment) {
        // Seeded before logIn so both are on the server when the app loads its data.
        seed("patients", CLIENT);
        seed("equipments", equipment);
        home = logIn();
        pick(home, R.id.relative_client_profile, PatientListActivity.class);
        pick(home, R.id.relative_equipment, EquipmentListActivity.class);
    }

    static void waitSeconds(long seconds) {
        // idleFor moves Robolectric's main-looper clock forward and runs every task due in that
        // span, so test seconds pass at once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Lets the test's clock run until the screen asks for the heart rate, then answers it. */
    static void giveHeartRate(EvaluationActivity evaluation) {
        // Advances one second at a time until the heart-rate dialog fragment appears; the
        // 300-second cap keeps a dialog that never comes from looping forever.
        for (int second = 0; second < 300 && evaluation.getSupportFragmentManager().findFragmentByTag("HeartRateFragment") == null; second++) {
            waitSeconds(1);
        }
        AlertDialog dialog = (AlertDialog) ((DialogFragment) evaluation.getSupportFragmentManager()
                .findFragmentByTag("HeartRateFragment")).getDialog();
        // The positive button accepts the picker's current value, and the idle that follows runs
        // the work the answer posts.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Plays the test, answers after the first stage, and stops one minute into the second. */
    static void runTwoStagesAndStop(EvaluationActivity evaluation) {
        // The center footer button both plays and stops the test.
        evaluation.findViewById(R.id.button_footer_center).performClick();
        giveHeartRate(evaluation);
        // 90 seconds pass before the stop; the stop-and-resume test below spends the same 90 in
        // two parts and finds a next_stage_time of 60 at its stop.
        waitSeconds(30 + 60);
        evaluation.findViewById(R.id.button_footer_center).performClick();
        // Stop opens a confirmation fragment tagged with the dialog title string; its positive
        // button confirms.
        until(() -> evaluation.getSupportFragmentManager().findFragmentByTag(evaluation.getString(R.string.eval_dialog_title)) != null);
        evaluation.getSupportFragmentManager().findFragmentByTag(evaluation.getString(R.string.eval_dialog_title))
                .getView().findViewById(R.id.button_positive).performClick();
        // Confirming the stop asks for the heart rate of the stopped stage, which is answered the
        // same way.
        giveHeartRate(evaluation);
    }

    /** Rates the effort and hands the results back to Home, as the system would. */
    void rateAndReturn(EvaluationActivity evaluation) {
        // next expects the quotation screen to be the one the test screen started.
        QuotationActivity quotation = next(evaluation, QuotationActivity.class);
        ((SeekBar) quotation.findViewById(R.id.seekbar_quote)).setProgress(6); // level 5
        // The label must read the quote 0.1, the same value the seeded past tests carry.
        assertEquals(quotation.getString(R.string.quotation) + ": 0.1", text(quotation, R.id.textview_quote));
        quotation.findViewById(R.id.button_footer_center).performClick();
        // Robolectric hands each result back as the system would
        shadowOf(evaluation).receiveResult(shadowOf(evaluation).getNextStartedActivityForResult().intent,
                shadowOf(quotation).getResultCode(), shadowOf(quotation).getResultIntent());
        // The same hand-back runs again, from the test screen to Home, after which the tests wait
        // on the server for the upload.
        shadowOf(home).receiveResult(shadowOf(home).getNextStartedActivityForResult().intent,
                shadowOf(evaluation).getResultCode(), shadowOf(evaluation).getResultIntent());
    }

    @Test
    public void runStopRateAndUploadShowsResultsOnHome() {
        EvaluationActivity evaluation = startEvaluation(BIKE);
        runTwoStagesAndStop(evaluation);
        rateAndReturn(evaluation);

        // The mailing is the upload's last request, so one mailing means every request is done.
        until(() -> server.data().getAsJsonArray("mailings").size() == 1);
        JsonObject uploaded = server.data().getAsJsonArray("evaluations").get(0).getAsJsonObject();
        assertEquals(5, uploaded.getAsJsonArray("protocol").size());
        // The checked cloud icon marks the upload done; Home then shows the uploaded METs with one
        // decimal, e.g. 7.64 as "7.6".
        until(() -> R.drawable.button_cloud_checked == image(home, R.id.button_footer_center));
        assertEquals(String.format("%.1f", uploaded.get("evaluated_mets").getAsFloat()),
                ((TextView) home.findViewById(R.id.textview_evaluation_met_value)).getText().toString());
    }

    @Test
    public void withTheServerDownTheTestIsKeptAndTheCloudButtonUploadsItLater() throws Exception {
        EvaluationActivity evaluation = startEvaluation(BIKE);
        runTwoStagesAndStop(evaluation);
        server.stop();
        try {
            rateAndReturn(evaluation);
            // With the server down, Home's cloud button turns to the disabled icon and no
            // evaluation is stored; finally starts the server listening again so the button can
            // upload.
            until(() -> R.drawable.cloud_disabled_w == image(home, R.id.button_footer_center));
            assertEquals(0, server.data().getAsJsonArray("evaluations").size());
        } finally {
            server.listen();
        }
        // Pressing the cloud button uploads the kept test.
        home.findViewById(R.id.button_footer_center).performClick();
        until(() -> server.data().getAsJsonArray("evaluations").size() == 1);
        // the upload's last request is the mailing; none is left to reach the next test's server
        until(() -> server.data().getAsJsonArray("mailings").size() == 1);
    }

    @Test
    public void stopBeforeAnyFinishedStageShowsThePrematureStopDialogAndPlayStartsOver() {
        EvaluationActivity evaluation = startEvaluation(BIKE);
        String premature = evaluation.getString(R.string.eval_premature_stop_dialog_title);
        // Stopping 20 seconds in, still in stage 1, ends the test before any finished stage; the
        // loop runs twice to show that confirming the premature stop resets the screen so play
        // starts stage 1 again.
        for (int run = 0; run < 2; run++) {
            evaluation.findViewById(R.id.button_footer_center).performClick();
            waitSeconds(20);
            assertEquals(evaluation.getString(R.string.title_eval) + " 1", text(evaluation, R.id.textview_toolbar_title));
            evaluation.findViewById(R.id.button_footer_center).performClick();
            String stop = evaluation.getString(R.string.eval_dialog_title);
            until(() -> evaluation.getSupportFragmentManager().findFragmentByTag(stop) != null);
            evaluation.getSupportFragmentManager().findFragmentByTag(stop).getView().findViewById(R.id.button_positive).performClick();
            until(() -> evaluation.getSupportFragmentManager().findFragmentByTag(premature) != null);
            // No screen such as the quotation may start after a premature stop.
            assertEquals(null, shadowOf(evaluation).getNextStartedActivity());
            evaluation.getSupportFragmentManager().findFragmentByTag(premature).getView().findViewById(R.id.button_positive).performClick();
            until(() -> evaluation.getSupportFragmentManager().findFragmentByTag(premature) == null);
        }
    }

    @Test
    public void theFreeAllowanceRefusesASixthTest() {
        // Five past tests use up the free allowance, so the remaining count reads 0 and the start
        // button starts nothing.
        for (int i = 1; i <= 5; i++) {
            seedPastTest(i, 6f);
        }
        logInWithClientAnd(BIKE);
        Fragment allowance = openAllowance(home);
        assertEquals("0", ((TextView) allowance.getView().findViewById(R.id.textview_remaining_eval)).getText().toString());
        allowance.getView().findViewById(R.id.textview_ex).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void aTiltingTreadmillAsksForTheConstraintAndHoldsTheIncline() {
        logInWithClientAnd(TREADMILL);
        openAllowance(home).getView().findViewById(R.id.textview_ex).performClick();
        until(() -> home.getSupportFragmentManager().findFragmentByTag("TreadmillSettings") != null);
        View settings = home.getSupportFragmentManager().findFragmentByTag("TreadmillSettings").getView();
        ((TextView) settings.findViewById(R.id.edittext_treadmill_value)).setText(".");
        assertFalse(settings.findViewById(R.id.button_positive).isEnabled());
        ((TextView) settings.findViewById(R.id.edittext_treadmill_value)).setText("12");
        assertFalse(settings.findViewById(R.id.button_positive).isEnabled());
        settings.findViewById(R.id.button_speed).performClick();
        assertTrue(settings.findViewById(R.id.button_positive).isEnabled());
        settings.findViewById(R.id.button_incline).performClick();
        assertFalse(settings.findViewById(R.id.button_positive).isEnabled());
        ((TextView) settings.findViewById(R.id.edittext_treadmill_value)).setText("5");
        settings.findViewById(R.id.button_positive).performClick();
        EvaluationActivity evaluation = next(home, EvaluationActivity.class);
        // The test screen's settings text begins with the held incline of 5.
        assertTrue(((TextView) evaluation.findViewById(R.id.textview_equipment_settings)).getText().toString()
                .startsWith(evaluation.getString(R.string.incline_value, 5f)));
        runTwoStagesAndStop(evaluation);
        rateAndReturn(evaluation);
        until(() -> server.data().getAsJsonArray("mailings").size() == 1);
        JsonObject stage = server.data().getAsJsonArray("evaluations").get(0).getAsJsonObject()
                .getAsJsonArray("protocol").get(0).getAsJsonObject();
        // The first uploaded stage keeps the held incline of 5.
        assertEquals(5f, stage.get("incline").getAsFloat(), 0.01);
    }

    @Test
    public void historyListShowsStoredTestsAndThePickedOneGoesToHome() {
        seed("patients", CLIENT);
        seed("equipments", BIKE);
        home = logIn();
        EvaluationListActivity empty = openList(home, R.id.relative_evaluation, EvaluationListActivity.class);
        // With no stored tests the list shows a single placeholder row, and tapping it must not
        // close the list.
        assertEquals(home.getString(R.string.no_evaluation_available), text(row(empty, 0), R.id.textview_patient_name));
        row(empty, 0).performClick();
        assertFalse(empty.isFinishing());

        seedPastTest(1, 6.4f);
        seedPastTest(2, 8.2f);
        // Starting again from MainActivity makes the app load the two tests seeded after login.
        home = next(Robolectric.buildActivity(MainActivity.class).setup().get(), HomeActivity.class);
        pick(home, R.id.relative_evaluation, EvaluationListActivity.class);
        // Home shows 8.2, the METs of the session 2 test.
        assertEquals("8.2", ((TextView) home.findViewById(R.id.textview_evaluation_met_value)).getText().toString());
    }

    /** Enters a code in the code dialog, as on either screen, and returns the result shown. */
    static String redeem(android.support.v4.app.FragmentManager fragments, String tag) {
        // tag names the dialog fragment on the given screen; the result view becomes visible only
        // once the server answers.
        until(() -> fragments.findFragmentByTag(tag) != null);
        View dialog = fragments.findFragmentByTag(tag).getView();
        ((TextView) dialog.findViewById(R.id.edittext_code)).setText("FREE-MONTH");
        dialog.findViewById(R.id.button_positive).performClick();
        TextView result = dialog.findViewById(R.id.textView_alert_result);
        until(() -> result.getVisibility() == View.VISIBLE);
        return result.getText().toString();
    }

    @Test
    public void aSubscriptionCodeIsPostedAndItsRefusalShown() {
        logInWithClientAnd(BIKE);
        openAllowance(home).getView().findViewById(R.id.button_code).performClick();
        // The server refuses the code here, so the shown result is not the success text.
        assertNotEquals(home.getString(R.string.code_success), redeem(home.getSupportFragmentManager(), "trial_view"));
        // closing the allowance stops Home's polling of the account
        ((DialogFragment) home.getSupportFragmentManager().findFragmentByTag("SubscriptionFragment")).dismiss();

        UserActivity user = Robolectric.buildActivity(UserActivity.class).setup().get();
        user.findViewById(R.id.button_code).performClick();
        assertNotEquals(user.getString(R.string.code_success), redeem(user.getSupportFragmentManager(), "UserActivity"));
        // The refused code must leave the stored user without the Eval_single service.
        assertFalse(EvalDMApplication.getInstance().getDatabaseHelper().getUser().getServices().contains("Eval_single"));
    }

    @Test
    public void footerMenuRenewsFromScratchOrFromOne() {
        seedPastTest(1, 6.4f);
        logInWithClientAnd(BIKE);
        pick(home, R.id.relative_evaluation, EvaluationListActivity.class);
        TextView client = home.findViewById(R.id.textview_client_name);
        TextView equipment = home.findViewById(R.id.textview_equipment);
        TextView mets = home.findViewById(R.id.textview_evaluation_met_value);

        // Row 3 cancels and keeps the test's 6.4; row 2 renews from the current test, keeping
        // client and equipment but clearing the METs; row 1 starts from scratch and resets both
        // titles.
        chooseFromFooterMenu(3);
        assertEquals("6.4", mets.getText().toString());
        chooseFromFooterMenu(2);
        assertEquals("Nora Rider", client.getText().toString());
        assertEquals("Bike", equipment.getText().toString());
        assertNotEquals("6.4", mets.getText().toString());

        chooseFromFooterMenu(1);
        assertEquals(home.getString(R.string.default_title), client.getText().toString());
        assertEquals(home.getString(R.string.default_title_equipment), equipment.getText().toString());
    }

    /** Opens the footer-left menu and taps its row: 1 from scratch, 2 from one, 3 cancel (0 is the header). */
    void chooseFromFooterMenu(int row) {
        home.findViewById(R.id.button_footer_left).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // DialogPlus puts its rows in a ListView with this id inside the window's decor view; the
        // idle before lets the dialog be built.
        ListView menu = (ListView) home.getWindow().getDecorView().findViewById(com.orhanobut.dialogplus.R.id.dialogplus_list);
        // The child index is used as the position, which holds while every menu row is on screen.
        menu.performItemClick(menu.getChildAt(row), row, row);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * String.replace swaps the name and kind in BIKE's JSON; if BIKE lacked that exact text,
     * ELLIPTICAL would be BIKE unchanged.
     */
    static final String ELLIPTICAL = BIKE.replace("\"Bike\", \"kind\": \"bike\"", "\"Elliptical\", \"kind\": \"elliptical\"");

    /** As startEvaluation, but keeps the test screen's controller to pause, stop and resume it. */
    ActivityController<EvaluationActivity> startEvaluationKept(String equipment) {
        logInWithClientAnd(equipment);
        // Starts through the allowance's start button and returns the controller, so callers can
        // drive pause, stop, restart and resume.
        openAllowance(home).getView().findViewById(R.id.textview_ex).performClick();
        return nextController(home, EvaluationActivity.class);
    }

    /** Presses stop and confirms it. */
    static void stopAndConfirm(EvaluationActivity evaluation) {
        String stop = evaluation.getString(R.string.eval_dialog_title);
        evaluation.findViewById(R.id.button_footer_center).performClick();
        until(() -> evaluation.getSupportFragmentManager().findFragmentByTag(stop) != null);
        evaluation.getSupportFragmentManager().findFragmentByTag(stop).getView().findViewById(R.id.button_positive).performClick();
        // Runs the work the confirmation posts, such as opening the heart-rate picker for the
        // stopped stage.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aPauseWithoutAStopRunsTheWarmUpOnce() {
        ActivityController<EvaluationActivity> controller = startEvaluationKept(BIKE);
        EvaluationActivity evaluation = controller.get();
        evaluation.findViewById(R.id.button_footer_center).performClick();
        waitSeconds(5);
        // A pause 5 seconds into the warm-up must not restart it: 15 seconds after play, the
        // screen is still on stage 1 at pager page 0.
        controller.pause().resume();
        waitSeconds(10);
        assertEquals(evaluation.getString(R.string.title_eval) + " 1", text(evaluation, R.id.textview_toolbar_title));
        assertEquals(0, ((ViewPager) evaluation.findViewById(R.id.viewpager_stages)).getCurrentItem());
    }

    @Test
    public void aStopAndResumeInAStageKeepsItsTimeAndAConfirmedStopStaysStopped() {
        ActivityController<EvaluationActivity> controller = startEvaluationKept(BIKE);
        EvaluationActivity evaluation = controller.get();
        evaluation.findViewById(R.id.button_footer_center).performClick();
        giveHeartRate(evaluation);
        waitSeconds(30 + 20);
        // The clock runs 30 + 20 seconds before the stop and restart and 40 after; the stage time
        // must keep counting across the restart, so the stop lands at a next_stage_time of 60.
        controller.pause().stop().restart().resume();
        waitSeconds(40);
        stopAndConfirm(evaluation);
        // the heart-rate picker for the stopped stage is open; leaving and coming back restarts no stage
        String time = text(evaluation, R.id.textview_time);
        controller.pause().stop().restart().resume();
        waitSeconds(10);
        // Ten seconds after the second restart the time text has not moved, so no stage timer
        // started again.
        assertEquals(time, text(evaluation, R.id.textview_time));
        giveHeartRate(evaluation);

        Intent report = shadowOf(evaluation).getNextStartedActivity();
        // The report carries the evaluation as JSON in the "evaluation" extra; index 2 is the
        // second effort stage, the stopped one, which holds the given heart rate of 80.
        Evaluation stopped = new Gson().fromJson(report.getStringExtra("evaluation"), Evaluation.class);
        assertEquals(60, stopped.getNextStageTime());
        assertEquals(80, stopped.getProtocols().get(2).getHeartRate());
    }

    @Test
    public void aResumeInTheLastSecondsOfARestStartsOneMetronome() throws Exception {
        ActivityController<EvaluationActivity> controller = startEvaluationKept(ELLIPTICAL);
        EvaluationActivity evaluation = controller.get();
        // The private mSoundPool is read by reflection to get Robolectric's shadow, which records
        // the sounds played.
        Field pool = EvaluationActivity.class.getDeclaredField("mSoundPool");
        pool.setAccessible(true);
        ShadowSoundPool sounds = shadowOf((SoundPool) pool.get(evaluation));
        evaluation.findViewById(R.id.button_footer_center).performClick();
        giveHeartRate(evaluation);
        // 24 seconds after the first heart rate stands for the last seconds of a rest; the played
        // sounds are cleared after the stop, so only what the restart plays is counted.
        waitSeconds(24);
        controller.pause().stop();
        sounds.clearPlayed();
        controller.restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one beep, high or low, must play on resume.
        assertEquals(1, sounds.getResourcePlaybacks(R.raw.beep_haut).size() + sounds.getResourcePlaybacks(R.raw.beep_bas).size());
    }

    @Test
    public void theCodeDialogKeepsItsContentAndDropsALateAnswerWhenTheScreenIsRecreated() {
        logIn();
        ActivityController<UserActivity> screen = Robolectric.buildActivity(UserActivity.class).setup();
        screen.get().findViewById(R.id.button_code).performClick();
        until(() -> screen.get().getSupportFragmentManager().findFragmentByTag("UserActivity") != null);
        View dialog = screen.get().getSupportFragmentManager().findFragmentByTag("UserActivity").getView();
        ((TextView) dialog.findViewById(R.id.edittext_code)).setText("FREE-MONTH");
        synchronized (server) { // the server answers only once the screen is recreated (a rotation)
            dialog.findViewById(R.id.button_positive).performClick();
            screen.recreate();
        }
        // settle lets the held answer arrive after the recreation.
        settle();
        View again = screen.get().getSupportFragmentManager().findFragmentByTag("UserActivity").getView();
        // The recreated dialog must still show its title and unlock message, meaning the late
        // answer was not applied to it.
        assertEquals(screen.get().getString(R.string.code), text(again, R.id.textView_alert_title));
        assertEquals(screen.get().getString(R.string.unlock_message), text(again, R.id.textView_alert_message));
    }

    @Test
    public void aTestRefusedAfterItsSessionIsUploadedIsKeptWithTheUploadedSession() {
        EvaluationActivity evaluation = startEvaluation(BIKE);
        runTwoStagesAndStop(evaluation);
        // the client is now another account's, so the server takes the session but refuses the test
        server.data().getAsJsonArray("patients").get(0).getAsJsonObject().addProperty("creator", "other");
        rateAndReturn(evaluation);
        // Waits both for the one stored session and for Home's upload spinner to hide.
        until(() -> server.data().getAsJsonArray("sessions").size() == 1
                && home.findViewById(R.id.progress_upload).getVisibility() != View.VISIBLE);
        Evaluation kept = EvalDMApplication.getInstance().getDatabaseHelper().getAllOfflineEvaluations().get(0);
        // The test kept offline carries the session id the server gave and session upload state 1.
        assertEquals(server.data().getAsJsonArray("sessions").get(0).getAsJsonObject().get("id").getAsInt(), kept.getSessionId());
        assertEquals(1, kept.getSessionUploadState());
    }

    @Test
    public void aMailingRefusedForAnExpiredTokenIsSentAgainAfterTheRefresh() {
        EvaluationActivity evaluation = startEvaluation(BIKE);
        runTwoStagesAndStop(evaluation);
        // The first /mailing request answers 401; the one stored mailing and the checked cloud
        // then show that it was sent again after the token refresh.
        server.failOnce("/mailing", 401);
        rateAndReturn(evaluation);
        until(() -> server.data().getAsJsonArray("mailings").size() == 1);
        until(() -> R.drawable.button_cloud_checked == image(home, R.id.button_footer_center));
    }
}
