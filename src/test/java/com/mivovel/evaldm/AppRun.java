package com.mivovel.evaldm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import com.mivovel.evaldm.pages.EquipmentListActivity;
import com.mivovel.evaldm.pages.EquipmentV3Activity;
import com.mivovel.evaldm.pages.EvaluationActivity;
import com.mivovel.evaldm.pages.HomeActivity;
import com.mivovel.evaldm.pages.LoginActivity;
import com.mivovel.evaldm.pages.PatientCreateActivity;
import com.mivovel.evaldm.pages.PatientListActivity;
import com.mivovel.evaldm.utils.EvalDMAppAPI;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

/** Runs the app as a user would, against the server stand-in started once for the test JVM. */
public abstract class AppRun {
    public static final String EMAIL = "coach@example.com";
    public static final String PASSWORD = "coach-password";

    protected static EvalDMServer server;

    @Before
    public void startServer() throws Exception {
        if (server == null) {
            server = EvalDMServer.start(Paths.get("stubs/server/data.json"));
        } else {
            server.reset();
        }
        // The API keeps the first Application it sees; each test has a new one.
        Field application = EvalDMAppAPI.class.getDeclaredField("mApplication");
        application.setAccessible(true);
        application.set(null, null);
    }

    /** Lets the main looper and the network threads run until the condition holds. */
    public static void until(BooleanSupplier condition) {
        if (!run(60000, condition)) {
            fail("condition not reached");
        }
    }

    /** Lets the main looper and the network threads run for two seconds, before a check that nothing more came. */
    public static void settle() {
        run(2000, () -> false);
    }

    /** Runs the main looper, and sleeps between its turns, until the condition holds or the time is up. */
    private static boolean run(long millis, BooleanSupplier condition) {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        return false;
    }

    /** Waits for the activity to start another one and opens it. */
    public static <T extends Activity> T next(Activity from, Class<T> expected) {
        return nextController(from, expected).get();
    }

    /** As next, but keeps the opened activity's controller to pause, stop and resume it. */
    public static <T extends Activity> ActivityController<T> nextController(Activity from, Class<T> expected) {
        until(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(expected, intent).setup();
    }

    /** From the app's start: the login screen, the account's credentials, then Home. */
    public static HomeActivity logIn() {
        LoginActivity login = next(Robolectric.buildActivity(MainActivity.class).setup().get(), LoginActivity.class);
        ((EditText) login.findViewById(R.id.edittext_mail)).setText(EMAIL);
        ((EditText) login.findViewById(R.id.edittext_password)).setText(PASSWORD);
        login.findViewById(R.id.button_login).performClick();
        return next(login, HomeActivity.class);
    }

    public static final String CLIENT = "{\"first_name\": \"Nora\", \"last_name\": \"Rider\", \"email\": \"nora@example.com\","
            + " \"birthday\": \"1980-5-12\", \"gender\": true, \"weight\": 64, \"estimation_methode\": \"normal 2\","
            + " \"creator\": \"coach\", \"evaluations\": []}";
    public static final String BIKE = "{\"name\": \"Bike\", \"kind\": \"bike\", \"maximal_speed\": null, \"maximal_incline\": null,"
            + " \"power_accuracy\": 5, \"height1\": null, \"height2\": null, \"height3\": null, \"height4\": null,"
            + " \"height5\": null, \"height6\": null, \"user\": \"coach\"}";


    /** The footer's centre button: the free-allowance dialog. */
    public static Fragment openAllowance(HomeActivity home) {
        home.findViewById(R.id.button_footer_center).performClick();
        until(() -> home.getSupportFragmentManager().findFragmentByTag("SubscriptionFragment") != null);
        return home.getSupportFragmentManager().findFragmentByTag("SubscriptionFragment");
    }

    /** The footer's centre button, through the free allowance, up to the test's screen. */
    public static EvaluationActivity startTest(HomeActivity home) {
        Fragment allowance = openAllowance(home);
        assertEquals("5", ((TextView) allowance.getView().findViewById(R.id.textview_remaining_eval)).getText().toString());
        allowance.getView().findViewById(R.id.textview_ex).performClick();
        return next(home, EvaluationActivity.class);
    }

    /** Adds a record of the account's to the server stand-in, as another device would have. */
    public static void seed(String kind, String json) {
        JsonArray records = server.data().getAsJsonArray(kind);
        JsonObject record = JsonParser.parseString(json).getAsJsonObject();
        if (!record.has("id")) {
            record.addProperty("id", records.size() + 1);
        }
        records.add(record);
    }

    /** A panel of Home's opens its list. */
    public static <T extends Activity> T openList(HomeActivity home, int panel, Class<T> listClass) {
        home.findViewById(panel).performClick();
        return next(home, listClass);
    }

    /** A panel of Home's opens its list; the first row picked is handed back to Home. */
    public static void pick(HomeActivity home, int panel, Class<? extends Activity> listClass) {
        Activity list = openList(home, panel, listClass);
        row(list, 0).performClick();
        back(home, list);
    }

    /** Home's client panel, then "+" on the client list: the form for a new client. */
    public static PatientCreateActivity openNewClient(HomeActivity home) {
        PatientListActivity list = openList(home, R.id.relative_client_profile, PatientListActivity.class);
        list.findViewById(R.id.button_toolbar_right).performClick();
        return next(list, PatientCreateActivity.class);
    }

    /** Logs in, then saves a client with the server stopped: the client is kept offline. */
    public static HomeActivity logInAndSaveAClientOffline() throws Exception {
        HomeActivity home = logIn();
        server.stop();
        try {
            PatientCreateActivity form = openNewClient(home);
            saveClient(form, "Nora", "Offline", "nora@example.com");
            until(form::isFinishing);
        } finally {
            server.listen();
        }
        return home;
    }

    /** Fills the client form (birth date through its picker) and saves it. */
    public static void saveClient(PatientCreateActivity form, String first, String last, String email) {
        ((EditText) form.findViewById(R.id.edittext_first_name)).setText(first);
        ((EditText) form.findViewById(R.id.edittext_last_name)).setText(last);
        ((EditText) form.findViewById(R.id.edittext_email)).setText(email);
        ((EditText) form.findViewById(R.id.edittext_weight)).setText("70");
        form.findViewById(R.id.button_female).performClick();
        form.findViewById(R.id.button_normal).performClick();
        form.findViewById(R.id.edittext_date_of_birth).performClick();
        until(() -> form.getSupportFragmentManager().findFragmentByTag("datePicker") != null);
        DatePickerDialog picker = (DatePickerDialog) ((DialogFragment) form.getSupportFragmentManager()
                .findFragmentByTag("datePicker")).getDialog();
        picker.updateDate(1980, 4, 12);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        form.findViewById(R.id.textview_toolbar_save).performClick();
    }

    /** Hands the finished child's result back to the activity that started it. */
    public static void back(Activity from, Activity child) {
        until(child::isFinishing);
        shadowOf(from).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    /** Row i of a client or equipment list. */
    public static View row(Activity list, int i) {
        RecyclerView recycler = list.findViewById(R.id.recycler_patient_list);
        until(() -> recycler.findViewHolderForAdapterPosition(i) != null);
        return recycler.findViewHolderForAdapterPosition(i).itemView;
    }

    private static View view(Object parent, int id) {
        return parent instanceof Activity ? ((Activity) parent).findViewById(id) : ((View) parent).findViewById(id);
    }

    /** The drawable resource an image view of the parent (a screen or a view) shows. */
    public static int image(Object parent, int id) {
        return shadowOf(((ImageView) view(parent, id)).getDrawable()).getCreatedFromResId();
    }

    public static String text(Object parent, int id) {
        return ((TextView) view(parent, id)).getText().toString();
    }

    /** Home's equipment panel, then "+" on the equipment list: the form for new equipment. */
    public static EquipmentV3Activity openNewEquipment(HomeActivity home) {
        EquipmentListActivity list = openList(home, R.id.relative_equipment, EquipmentListActivity.class);
        list.findViewById(R.id.button_toolbar_right).performClick();
        return next(list, EquipmentV3Activity.class);
    }

    /** The message of the popup the screen shows; its button closes it. */
    public static String popup(AppCompatActivity screen) {
        until(() -> screen.getSupportFragmentManager().findFragmentByTag("dialog") != null);
        View view = screen.getSupportFragmentManager().findFragmentByTag("dialog").getView();
        String message = text(view, R.id.textView_alert_message);
        view.findViewById(R.id.button_positive).performClick();
        until(() -> screen.getSupportFragmentManager().findFragmentByTag("dialog") == null);
        return message;
    }
}
