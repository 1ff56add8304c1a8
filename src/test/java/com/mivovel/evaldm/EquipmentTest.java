/*
 * Drives the equipment screens under Robolectric against the test server inherited from AppRun.
 * Tests seed equipment records as server JSON and read them back with stored, so assertions check
 * both what the screens show and what was posted. The add helper walks the path most tests share:
 * Home, the list, the "+" button, the paged form, save, then back twice. The page helper selects a
 * form page by index, and the kind constants name those indexes. Covered are the sorted list with
 * per-kind details and icons, adding each kind, validation refusals, offline saving with later
 * upload, and long-press editing.
 */
package com.mivovel.evaldm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.mivovel.evaldm.pages.EquipmentActivity;
import com.mivovel.evaldm.pages.EquipmentListActivity;
import com.mivovel.evaldm.pages.EquipmentV3Activity;
import com.mivovel.evaldm.pages.HomeActivity;
import com.mivovel.evaldm.utils.EvalDMDatabaseHelper;

import java.util.function.Consumer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The equipment list, picking, adding each kind family and editing, with the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class EquipmentTest extends AppRun {
    /**
     * Page indexes of the form's view pager, passed as the kind to add and page; index 0 holds the
     * stair's height field, which the lone decimal point test uses.
     */
    private static final int STEP = 1, STEP_I = 2, TREADMILL = 3, ELLIPTICAL = 5;

    /**
     * Every speed, incline, power and height field is written as 0, and values is appended last,
     * carrying the fields that matter for the kind, e.g. "maximal_speed:16,maximal_incline:12".
     */
    private static void seedEquipment(int id, String name, String kind, String values) {
        seed("equipments", "{id:" + id + ",name:'" + name + "',kind:'" + kind + "',user:'coach',maximal_speed:0,"
                + "maximal_incline:0,power_accuracy:0,height1:0,height2:0,height3:0,height4:0,height5:0,height6:0,"
                + values + "}");
    }

    /** Swipes the form's content pager to page i and returns that page's view. */
    private static View page(EquipmentV3Activity form, int i) {
        ((ViewPager) form.findViewById(R.id.viewpager_equipment)).setCurrentItem(i, false);
        // With an always-true condition, until just lets queued work run, so the pager's fragment
        // for page i exists before the lookup by tag.
        until(() -> true);
        // "android:switcher:<pager id>:<position>" is the tag FragmentPagerAdapter gives the
        // fragment it creates for each position.
        return form.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.viewpager_equipment + ":" + i).getView();
    }

    private static void type(View page, int id, String text) {
        ((EditText) page.findViewById(id)).setText(text);
    }

    private static JsonObject stored(int i) {
        // Reads the i-th equipment in the server's store, in storage order.
        return server.data().getAsJsonArray("equipments").get(i).getAsJsonObject();
    }

    /** Home, the list, "+", the page filled in and saved: the new equipment is shown on Home; returns it as stored. */
    private static JsonObject add(HomeActivity home, int kind, String name, Consumer<View> fill) {
        // The list is opened from Home's equipment area; button_toolbar_right is the "+" that
        // starts a new equipment form.
        EquipmentListActivity list = openList(home, R.id.relative_equipment, EquipmentListActivity.class);
        list.findViewById(R.id.button_toolbar_right).performClick();
        ActivityController<EquipmentV3Activity> screen = nextController(list, EquipmentV3Activity.class);
        EquipmentV3Activity form = screen.get();
        ((EditText) form.findViewById(R.id.edittext_equipment_name)).setText(name);
        // fill receives the page at index kind, so its findViewById calls reach that page's fields
        // only.
        fill.accept(page(form, kind));
        screen.pause().resume(); // the coach looks away and comes back: every page resumes
        form.findViewById(R.id.textview_toolbar_save).performClick();
        back(list, form);
        back(home, list);
        assertEquals(name, text(home, R.id.textview_equipment));
        // A null return means nothing reached the server, which the offline tests rely on;
        // otherwise the last stored entry is the one just posted.
        int count = server.data().getAsJsonArray("equipments").size();
        return count == 0 ? null : stored(count - 1);
    }

    @Test
    public void listIsSortedByNameWithIconAndDetailPerKindAndThePickIsShownOnHome() {
        // The records are seeded out of name order (Treadmill, Step, Bike by id), so rows 0 to 2
        // reading Bike, Step, Treadmill proves that the list sorts by name, not by id.
        seedEquipment(1, "Treadmill T", "treadmill", "maximal_speed:16,maximal_incline:12");
        seedEquipment(2, "Step S", "step", "height1:15,height2:20,height3:25");
        seedEquipment(3, "Bike B", "bike", "power_accuracy:5");
        HomeActivity home = logIn();
        EquipmentListActivity list = openList(home, R.id.relative_equipment, EquipmentListActivity.class);

        assertEquals("Bike B", text(row(list, 0), R.id.textview_equipment_name));
        assertEquals(String.format(list.getString(R.string.bike_accuracies), 5), text(row(list, 0), R.id.textview_equipment_details));
        assertEquals(R.drawable.ic_bike, image(row(list, 0), R.id.image_view_equipment_item));
        // With heights 15, 20 and 25, the step's details show the lowest and highest, 15 and 25,
        // and its three heights match the ic_step_3 icon.
        assertEquals(String.format(list.getString(R.string.setting_details_step), 15f, 25f),
                text(row(list, 1), R.id.textview_equipment_details));
        assertEquals(R.drawable.ic_step_3, image(row(list, 1), R.id.image_view_equipment_item));
        assertEquals(String.format(list.getString(R.string.label_speed_max), 16f) + "\n"
                + String.format(list.getString(R.string.label_incline_max), 12), text(row(list, 2), R.id.textview_equipment_details));
        assertEquals(R.drawable.ic_treadmill, image(row(list, 2), R.id.image_view_equipment_item));

        // Tapping a row picks it: back on Home the name shows, and the application's current
        // equipment is id 1.
        row(list, 2).performClick();
        back(home, list);
        assertEquals("Treadmill T", text(home, R.id.textview_equipment));
        assertEquals(1, EvalDMApplication.getInstance().getCurrentEquipment().getEquipmentId());
    }

    @Test
    public void addedStepIsPostedWithTheChosenLevelsAndHeights() {
        HomeActivity home = logIn();
        JsonObject step = add(home, STEP, "Box", page -> {
            // The plus and minus presses end on a level count that includes level 3 but not level
            // 4, as the posted height3 of 25 and height4 of 0 show.
            page.findViewById(R.id.button_plus).performClick();
            page.findViewById(R.id.button_plus).performClick();
            page.findViewById(R.id.button_minus).performClick();
            type(page, R.id.edittext_level_1, "15");
            type(page, R.id.edittext_level_2, "20");
            type(page, R.id.edittext_level_3, "25");
        });
        assertEquals("step", step.get("kind").getAsString());
        assertEquals(25, step.get("height3").getAsDouble(), 0);
        assertEquals(0, step.get("height4").getAsDouble(), 0);
        // Home shows the highest of the step's heights, 25.
        assertEquals(String.format(home.getString(R.string.height_max), 25f), text(home, R.id.textview_height_max));
    }

    @Test
    public void addedTreadmillIsPostedWithItsSpeedAndInclineAndAStepDmWithNone() {
        HomeActivity home = logIn();
        JsonObject treadmill = add(home, TREADMILL, "Runner", page -> {
            type(page, R.id.edittext_max_speed, "18");
            // The slope switch is turned on before the incline is typed; the posted
            // maximal_incline of 10 shows the switch enables that field.
            page.findViewById(R.id.switch_slope).performClick();
            type(page, R.id.edittext_max_slope, "10");
        });
        assertEquals("treadmill", treadmill.get("kind").getAsString());
        assertEquals(18, treadmill.get("maximal_speed").getAsDouble(), 0);
        assertEquals(10, treadmill.get("maximal_incline").getAsDouble(), 0);

        // A speed is typed on the treadmill page, then the step_i page is shown again before
        // saving; the posted maximal_speed of 0 shows that the page shown at save time supplies
        // the fields.
        JsonObject stepDm = add(home, STEP_I, "Step DM", page -> {
            // The page's context is the form activity itself, which is how the callback reaches
            // other pages.
            EquipmentV3Activity form = (EquipmentV3Activity) page.getContext();
            type(page(form, TREADMILL), R.id.edittext_max_speed, "9");
            page(form, STEP_I);
        });
        assertEquals("step_i", stepDm.get("kind").getAsString());
        assertEquals(0, stepDm.get("maximal_speed").getAsDouble(), 0);
    }

    @Test
    public void pedalAddedWithTheServerDownIsKeptThenUploadedAtTheNextStart() throws Exception {
        HomeActivity home = logIn();
        // With the server stopped, add finds nothing stored and returns null; finally starts the
        // server listening again even if an assertion fails.
        server.stop();
        try {
            assertNull(add(home, ELLIPTICAL, "Glider", page -> page.findViewById(R.id.button_watt_10).performClick()));
        } finally {
            server.listen();
        }
        // The elliptical's 10 W accuracy button leaves an offline record with power accuracy 10 in
        // the local database.
        assertEquals(10, EvalDMApplication.getInstance().getDatabaseHelper().getOfflineEquipments().get(0).getPowerAccuracy());

        // Running MainActivity through to Home stands for the next app start, which must upload
        // the offline record and empty the offline list.
        next(Robolectric.buildActivity(MainActivity.class).setup().get(), HomeActivity.class);
        assertEquals("elliptical", stored(0).get("kind").getAsString());
        assertEquals(10, stored(0).get("power_accuracy").getAsInt());
        assertTrue(EvalDMApplication.getInstance().getDatabaseHelper().getOfflineEquipments().isEmpty());
    }

    @Test
    public void treadmillNeedsASpeedAndStepHeightsMustRiseWithin1To35() {
        EquipmentV3Activity form = openNewEquipment(logIn());
        View save = form.findViewById(R.id.textview_toolbar_save);
        page(form, TREADMILL);
        // A treadmill saved with no speed is refused first, with the invalid speed popup.
        save.performClick();
        assertEquals(form.getString(R.string.invalid_speed_value), popup(form));

        View step = page(form, STEP);
        type(step, R.id.edittext_level_1, "20");
        type(step, R.id.edittext_level_2, "20");
        // Equal heights of 20 and 20 break the rule that levels rise, giving the details message.
        save.performClick();
        assertEquals(form.getString(R.string.details_dialog_message), popup(form));
        // Level 2 at 36 rises but exceeds 35, so the message names level 2.
        type(step, R.id.edittext_level_2, "36");
        save.performClick();
        assertEquals(String.format(form.getString(R.string.invalid_level), 2), popup(form));
        // Level 1 at 0.5 is below 1, so the message names level 1; the level number points at the
        // failing field.
        type(step, R.id.edittext_level_1, "0.5");
        save.performClick();
        assertEquals(String.format(form.getString(R.string.invalid_level), 1), popup(form));
        // None of the refused saves posted anything.
        assertEquals(0, server.data().getAsJsonArray("equipments").size());
    }

    @Test
    public void longPressEditsFromTheListAndHomeShowsTheChange() {
        seedEquipment(1, "Hill Climber", "treadmill", "maximal_speed:15,maximal_incline:9");
        HomeActivity home = logIn();
        EquipmentListActivity list = openList(home, R.id.relative_equipment, EquipmentListActivity.class);
        // performLongClick returns true only when a listener consumed the long click, so list rows
        // must handle it.
        assertTrue(row(list, 0).performLongClick());
        EquipmentV3Activity form = next(list, EquipmentV3Activity.class);
        ((EditText) form.findViewById(R.id.edittext_equipment_name)).setText("Hill Runner");
        form.findViewById(R.id.textview_toolbar_save).performClick();
        back(list, form);

        // Only the name was changed; the stored speed 15 and incline 9 must survive, so the form
        // must open prefilled from the record.
        assertEquals("Hill Runner", stored(0).get("name").getAsString());
        assertEquals(15, stored(0).get("maximal_speed").getAsDouble(), 0);
        assertEquals(9, stored(0).get("maximal_incline").getAsDouble(), 0);
        assertEquals("Hill Runner", text(row(list, 0), R.id.textview_equipment_name));
        assertEquals(String.format(list.getString(R.string.label_speed_max), 15f) + "\n"
                + String.format(list.getString(R.string.label_incline_max), 9), text(row(list, 0), R.id.textview_equipment_details));
        row(list, 0).performClick();
        back(home, list);
        assertEquals("Hill Runner", text(home, R.id.textview_equipment));
        // A long press on Home's equipment area must also open the edit form.
        assertTrue(home.findViewById(R.id.relative_equipment).performLongClick());
        next(home, EquipmentV3Activity.class);
    }

    @Test
    public void aLoneDecimalPointInAHeightSpeedOrInclineFieldIsNoValueYet() {
        EquipmentV3Activity form = openNewEquipment(logIn());
        // A lone "." in each field must count as no value: saving with the treadmill page shown
        // gives the same invalid speed popup as an empty speed.
        type(page(form, 0), R.id.edittext_level_1, "."); // the stair's height
        type(page(form, STEP), R.id.edittext_level_2, ".");
        View treadmill = page(form, TREADMILL);
        type(treadmill, R.id.edittext_max_speed, ".");
        treadmill.findViewById(R.id.switch_slope).performClick();
        type(treadmill, R.id.edittext_max_slope, ".");
        form.findViewById(R.id.textview_toolbar_save).performClick();
        assertEquals(form.getString(R.string.invalid_speed_value), popup(form));
    }

    @Test
    public void theOlderStepsScreenOpensAndItsKindButtonsShowTheChosenKind() {
        EquipmentActivity screen = Robolectric.buildActivity(EquipmentActivity.class).setup().get();
        String steps = "android:switcher:" + R.id.viewpager_equipment + ":1";
        // Page 1 of the older screen's pager holds the steps; until waits for its fragment to
        // exist before its view is read.
        until(() -> screen.getSupportFragmentManager().findFragmentByTag(steps) != null);
        View page = screen.getSupportFragmentManager().findFragmentByTag(steps).getView();
        // Level 2 stays hidden until the step button is pressed, which shows it along with the
        // two-level icon ic_step_2.
        assertEquals(View.GONE, page.findViewById(R.id.edittext_level_2).getVisibility());
        page.findViewById(R.id.button_step).performClick();
        assertEquals(View.VISIBLE, page.findViewById(R.id.edittext_level_2).getVisibility());
        assertEquals(R.drawable.ic_step_2, image(page, R.id.imageview_equipment));
        // A lone decimal point typed into the newly shown field must be taken without error.
        type(page, R.id.edittext_level_2, ".");
    }

    @Test
    public void anOfflineAndAnUploadedEquipmentOfTheSameIdKeepTheirOwnReferences() throws Exception {
        seedEquipment(1, "Bike B", "bike", "power_accuracy:5");
        HomeActivity home = logIn();
        server.stop();
        try {
            add(home, ELLIPTICAL, "Glider", page -> page.findViewById(R.id.button_watt_10).performClick());
        } finally {
            server.listen();
        }
        // Another device's equipment takes the offline one's id; the offline upload fails once.
        seedEquipment(2, "Rower R", "rower", "power_accuracy:5");
        server.failOnce("POST /api/equipments", 500);
        next(Robolectric.buildActivity(MainActivity.class).setup().get(), HomeActivity.class);

        // The second stored equipment, the rower of id 2, is renamed on the server before the next
        // start.
        stored(1).addProperty("name", "Rower Two");
        next(Robolectric.buildActivity(MainActivity.class).setup().get(), HomeActivity.class);
        EvalDMDatabaseHelper db = EvalDMApplication.getInstance().getDatabaseHelper();
        // After the second start, local reference 2 follows the server's new name, while reference
        // 3 holds the formerly offline "Glider", so neither overwrote the other.
        assertEquals("Rower Two", db.getEquipmentReference(2).getName());
        assertNotNull(db.getEquipmentReference(3));
        assertEquals("Glider", db.getEquipmentReference(3).getName());
    }
}
