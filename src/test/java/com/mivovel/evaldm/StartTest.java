package com.mivovel.evaldm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;

import com.mivovel.evaldm.pages.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startWithoutAccountOpensLoginWithButtonDisabledUntilBothFieldsAreFilled() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = null;
        for (long end = System.currentTimeMillis() + 20000; next == null && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
            next = shadowOf(main).getNextStartedActivity();
        }
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        Button button = login.findViewById(R.id.button_login);
        assertFalse(button.isEnabled());
        ((EditText) login.findViewById(R.id.edittext_mail)).setText("coach@example.com");
        assertFalse(button.isEnabled());
        ((EditText) login.findViewById(R.id.edittext_password)).setText("secret");
        assertTrue(button.isEnabled());
    }
}
