/*
 * Checks the five screens' header navigation and titles, the options screen writing its two
 * preferences and the main screen's keep-screen-on flag following one of them, and the credits
 * image's cycle of five toasts.
 */
package com.melnedor.usefm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.WindowManager;
import android.widget.CheckBox;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class ScreensTest extends StubbedApp {
    /**
     * Each row: screen class, expected action bar title, and its two header view ids.
     */
    private static final Object[][] SCREENS = {
            {MainActivity.class, "USE FM", R.id.headerStream, R.id.headerStream2},
            {SchActivity.class, "SCHEDULE", R.id.headerSchedule, R.id.headerSchedule2},
            {RequestActivity.class, "REQUEST", R.id.headerRequest, R.id.headerRequest2},
            {OptionsActivity.class, "SETTINGS", R.id.headerOptions, R.id.headerOptions2},
            {CreditsActivity.class, "INFORMATION", R.id.headerCredits, R.id.headerCredits2},
    };

    @Test
    @SuppressWarnings("unchecked")
    public void headerItemsOpenEveryOtherScreenWithItsTitle() throws Exception {
        // The manifest's launcher screen must carry the main title.
        assertEquals("USE FM", launch().get().getActionBar().getTitle());
        for (Object[] screen : SCREENS) {
            Activity activity = Robolectric.buildActivity((Class<Activity>) screen[0]).setup().get();
            assertEquals(screen[1], activity.getActionBar().getTitle());
            for (Object[] target : SCREENS) {
                // Every header on every screen is clicked; a screen's own headers must start
                // nothing, others must start exactly their class, and the manifest must resolve
                // it.
                for (int id : new int[] {(Integer) target[2], (Integer) target[3]}) {
                    activity.findViewById(id).performClick();
                    // Reading the next started activity also removes it, so each click is checked
                    // on its own.
                    Intent started = shadowOf(activity).getNextStartedActivity();
                    if (target == screen) {
                        assertEquals(null, started);
                    } else {
                        assertEquals(((Class<?>) target[0]).getName(), started.getComponent().getClassName());
                        assertNotNull(app.getPackageManager().resolveActivity(started, 0));
                    }
                }
            }
        }
    }

    @Test
    public void optionsWritePrefsAndKeepScreenOnFollowsThem() throws Exception {
        Activity options = Robolectric.buildActivity(OptionsActivity.class).setup().get();
        CheckBox keepScreenOn = options.findViewById(R.id.checkKeepScreenOn);
        CheckBox autoReconnect = options.findViewById(R.id.checkAutoReconnect);
        // Defaults: keep-screen-on off, auto-reconnect on.
        assertFalse(keepScreenOn.isChecked());
        assertTrue(autoReconnect.isChecked());
        keepScreenOn.performClick();
        autoReconnect.performClick();
        SharedPreferences prefs = app.getSharedPreferences(OptionsActivity.PREFS_NAME, 0);
        assertTrue(prefs.getBoolean("keep_screen_on", false));
        assertFalse(prefs.getBoolean("auto_reconnect", true));

        ActivityController<MainActivity> main = launch();
        // A main screen launched after the preference is set must hold the flag.
        assertTrue(keepsScreenOn(main.get()));
        main.pause();
        keepScreenOn.performClick();
        // The preference is cleared while the main screen is paused, so the flag must be dropped
        // on resume.
        main.resume();
        assertFalse(keepsScreenOn(main.get()));
    }

    private static boolean keepsScreenOn(Activity activity) {
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    @Test
    public void creditsImageShowsFiveMessagesThenStartsAgain() {
        Activity credits = Robolectric.buildActivity(CreditsActivity.class).setup().get();
        // Five distinct messages; the sixth click must show the first again.
        String[] expected = {"ngh... stop clicking..", "that was my abdomen :(", "ow", "im gonna punch you", "um",
                "ngh... stop clicking.."};
        for (String message : expected) {
            credits.findViewById(R.id.easter_egg_image).performClick();
            assertEquals(message, ShadowToast.getTextOfLatestToast());
        }
    }
}
