/*
 * Walks HomeActivity's navigation drawer, the About and account pages, the web pages opened from
 * the login screen, and Home's version check with its update popup. Activities are built with
 * Robolectric and followed with next. The main looper is advanced by hand, because drawer items
 * start their page after a delay and the drawer slides only as frames are drawn. Server data is
 * edited before logIn or a restart to provoke an update popup. server.stop, paired with
 * server.listen in a finally block, makes the server unreachable for one step without affecting
 * later tests.
 */
package com.mivovel.evaldm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mivovel.evaldm.pages.AboutActivity;
import com.mivovel.evaldm.pages.ConnectedActivity;
import com.mivovel.evaldm.pages.HomeActivity;
import com.mivovel.evaldm.pages.LoginActivity;
import com.mivovel.evaldm.pages.UserActivity;
import com.mivovel.evaldm.pages.WebViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** Home, its drawer and its optional update popup, About, and the sign-up and reset portal pages. */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest extends AppRun {

    /** Chooses a drawer item and lets the 250 ms delayed start run. */
    private static void pick(Activity activity, int item) {
        ((NavigationView) activity.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(item, 0);
        // Idling 300 ms covers that delay with 50 ms to spare; a shorter idle would leave the page
        // unstarted when next looks for it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    /** Lets half a second of frames draw, so the drawer's slide runs; tells whether it ended open. */
    private static boolean drawerOpened(Activity activity) {
        // An off-screen 320 by 470 bitmap is only a target for drawing the decor view; the draw
        // passes are what move the slide forward.
        Canvas canvas = new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888));
        // Ten steps of 50 ms each make up the half second.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            activity.getWindow().getDecorView().draw(canvas);
        }
        // Only the start-edge drawer is checked, which is the one the toolbar's left button must
        // open.
        return ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).isDrawerOpen(GravityCompat.START);
    }

    @Test
    public void homeDrawerOpensEachPageAndTheirDrawersMoveOnAsWired() {
        HomeActivity home = logIn();
        home.findViewById(R.id.button_toolbar_left).performClick();
        assertTrue(drawerOpened(home));
        // Each pick on Home starts its page from the same home activity, so home is reused as the
        // source for all three.
        pick(home, R.id.drawer_item_about);
        next(home, AboutActivity.class);
        pick(home, R.id.drawer_item_accessories);
        next(home, ConnectedActivity.class);
        pick(home, R.id.drawer_item_user);
        UserActivity user = next(home, UserActivity.class);

        pick(user, R.id.drawer_item_about);
        AboutActivity about = next(user, AboutActivity.class);
        // Picking an item on a secondary page starts the new page and finishes the current one.
        assertTrue(user.isFinishing());
        // Back on About must open the drawer rather than close the page.
        about.onBackPressed();
        assertFalse(about.isFinishing());
        assertTrue(drawerOpened(about));
        pick(about, R.id.drawer_item_accessories);
        ConnectedActivity connected = next(about, ConnectedActivity.class);
        assertTrue(about.isFinishing());
        pick(connected, R.id.drawer_item_user);
        UserActivity again = next(connected, UserActivity.class);
        // The account page finishes as soon as an item is picked, before its replacement is even
        // fetched.
        pick(again, R.id.drawer_item_accessories);
        assertTrue(again.isFinishing());
        ConnectedActivity last = next(again, ConnectedActivity.class);
        // The drawer header closes the page it belongs to.
        last.findViewById(R.id.drawer_header).performClick();
        assertTrue(last.isFinishing());

        // Home, unlike About, closes on back.
        home.onBackPressed();
        assertTrue(home.isFinishing());
    }

    @Test
    public void homeShowsTheClientEquipmentAndLatestResultHandedByMainAndNoUpdateForTheCurrentVersion() throws Exception {
        // The client, bike, session and evaluation all use id 1 and refer to each other, so Home
        // can show them together as the latest result.
        seed("patients", "{'id': 1, 'creator': 'coach', 'first_name': 'Nora', 'last_name': 'Lee',"
                + " 'email': 'nora@example.com', 'birthday': '1980-05-12', 'gender': true, 'weight': 70,"
                + " 'estimation_methode': 'normal'}");
        seed("equipments", "{'id': 1, 'user': 'coach', 'name': 'Bike A', 'kind': 'bike', 'power_accuracy': 5}");
        seed("sessions", "{'id': 1, 'creator': 'coach', 'name': 'Monday', 'date': '2026-01-05T10:00:00Z'}");
        seed("evaluations", "{'id': 1, 'patient': 1, 'equipment': 1, 'session': 1, 'estimated_mets': 8.0,"
                + " 'evaluated_mets': 9.5, 'percentile': 73.456, 'percentile_accuracy': 2,"
                + " 'health_mets_percent': 120, 'stage_completed': 4, 'next_stage_time': null, 'quote': 8.5,"
                + " 'protocol': []}");
        logIn();
        // Restarting MainActivity after login downloads the seeded data, and the texts below are
        // what MainActivity handed to Home.
        HomeActivity home = next(Robolectric.buildActivity(MainActivity.class).setup().get(), HomeActivity.class);
        assertEquals("Nora Lee", text(home, R.id.textview_client_name));
        assertEquals("Bike A", text(home, R.id.textview_equipment));
        // The bike's power accuracy of 5 is put into the bike_accuracies format string.
        assertEquals(String.format(home.getString(R.string.bike_accuracies), 5), text(home, R.id.textview_height_max));
        // Formatting uses the default locale, as the screen does: 9.5 is shown to one decimal, and
        // 73.456 to two decimals gives 73.46.
        assertEquals(String.format("%.1f", 9.5f), text(home, R.id.textview_evaluation_met_value));
        assertEquals(String.format("%.2f", 73.456f), text(home, R.id.textview_evaluation_percentile_value));
        // A health percent of 120 is shown as a whole number followed by a percent sign.
        assertEquals("120%", text(home, R.id.textview_evaluation_health_value));

        // The server's version matches the app's, so Home must not show the popup whether the
        // check answers or, as in the second run, fails.
        assertNoUpdatePopup(home);
        // Stopping the server makes the second Home's version check fail; listen in finally
        // restores the server even if the assertion throws.
        server.stop();
        try {
            assertNoUpdatePopup(Robolectric.buildActivity(HomeActivity.class).setup().get());
        } finally {
            server.listen();
        }
    }

    /** Lets Home's version check answer or fail, then tells that no update popup came. */
    private static void assertNoUpdatePopup(HomeActivity home) {
        settle();
        // app_update is the tag used to find the update popup, both here and in updatePopup.
        assertNull(home.getSupportFragmentManager().findFragmentByTag("app_update"));
    }

    @Test
    public void aboutShowsTheVersion() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        // The exact version text that the About page must show.
        assertEquals("v3.2.2(38)", text(about, R.id.textview_about_version));
        about.findViewById(R.id.drawer_header).performClick();
        assertTrue(about.isFinishing());
    }

    @Test
    public void portalPagesOpenOnlineCloseOnContinueAndShowTheErrorOffline() {
        LoginActivity login = next(Robolectric.buildActivity(MainActivity.class).setup().get(), LoginActivity.class);
        // While online, the new-account button opens the sign-up page in WebViewActivity.
        login.findViewById(R.id.button_new_account).performClick();
        WebViewActivity signup = next(login, WebViewActivity.class);
        WebView page = signup.findViewById(R.id.webView_account);
        assertEquals("https://app.example-portal.example/accounts/signup/", shadowOf(page).getLastLoadedUrl());
        // Passing a finished load of the continue address to the page's client must close the
        // sign-up page.
        shadowOf(page).getWebViewClient().onPageFinished(page, "https://app.example-portal.example/continue?next=/");
        assertTrue(signup.isFinishing());
        login.findViewById(R.id.textview_forgotten).performClick();
        WebView reset = next(login, WebViewActivity.class).findViewById(R.id.webView_account);
        assertEquals("https://app.example-portal.example/accounts/password/reset/", shadowOf(reset).getLastLoadedUrl());

        // Clearing the active network makes each button show an OkCancelDialog instead of opening
        // a page.
        shadowOf((ConnectivityManager) login.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // Each pair holds the view to click and the string that its dialog must use as the title.
        int[][] pages = {{R.id.button_new_account, R.string.new_account}, {R.id.textview_forgotten, R.string.password_forgotten}};
        for (int[] p : pages) {
            login.findViewById(p[0]).performClick();
            // The dialog fragment is added asynchronously, so the looper is idled before the
            // dialog is looked up.
            shadowOf(Looper.getMainLooper()).idle();
            View dialog = login.getSupportFragmentManager().findFragmentByTag("OkCancelDialog").getView();
            assertEquals(login.getString(p[1]), ((TextView) dialog.findViewById(R.id.textView_alert_title)).getText().toString());
            assertEquals(login.getString(R.string.server_unreachable),
                    ((TextView) dialog.findViewById(R.id.textView_alert_message)).getText().toString());
        }
        // No page may open while the device is offline.
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    private static Fragment updatePopup(HomeActivity home) {
        // Waits for both the fragment and its inflated view, because the callers click buttons
        // inside that view.
        until(() -> home.getSupportFragmentManager().findFragmentByTag("app_update") != null
                && home.getSupportFragmentManager().findFragmentByTag("app_update").getView() != null);
        return home.getSupportFragmentManager().findFragmentByTag("app_update");
    }

    @Test
    public void optionalUpdateLaterGoesOnAndUpdateOpensTheStorePage() {
        JsonObject app = server.data().getAsJsonArray("application").get(0).getAsJsonObject();
        // A version newer than the app's, with critical_update false, makes the popup optional, so
        // it offers Later.
        app.addProperty("current_version", "(3.2.3)39");
        app.addProperty("critical_update", false);
        HomeActivity home = logIn();
        Fragment later = updatePopup(home);
        assertEquals(home.getString(R.string.later),
                ((TextView) later.getView().findViewById(R.id.button_negative)).getText().toString());
        // Later must remove the popup and leave Home open.
        later.getView().findViewById(R.id.button_negative).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(later.isAdded());
        assertFalse(home.isFinishing());

        // A fresh start through MainActivity must show the optional popup again.
        home = next(Robolectric.buildActivity(MainActivity.class).setup().get(), HomeActivity.class);
        updatePopup(home).getView().findViewById(R.id.button_positive).performClick();
        // The update button must start a view intent for the app's store page and leave Home open.
        Intent store = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.mivovel.evaldm", store.getDataString());
        assertFalse(home.isFinishing());
    }

    @Test
    public void aPortalPageClosedWhileLoadingClosesItsLoadingDialog() {
        // Destroying the page right after setup closes it while its loading dialog is up, so the
        // latest dialog must no longer be showing.
        Robolectric.buildActivity(WebViewActivity.class).setup().destroy();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aFailedVersionCheckComparesTheStoredVersionNumberByNumber() throws Exception {
        JsonObject app = server.data().getAsJsonArray("application").get(0).getAsJsonObject();
        // 3.2.10 must count as newer than the app's 3.2.2; compared as text, "3.2.10" would sort
        // before "3.2.2", because the character 1 comes before 2.
        app.addProperty("current_version", "(3.2.10)40");
        app.addProperty("critical_update", false);
        // logIn runs while the server is up, so the version check can record this version before
        // the server stops.
        logIn();
        server.stop();
        try {
            // The assertion is that updatePopup's wait succeeds, even though this Home's check
            // cannot reach the server.
            updatePopup(Robolectric.buildActivity(HomeActivity.class).setup().get());
        } finally {
            server.listen();
        }
    }
}
