/*
 * Runs the ad-removal path through a real MainActivity. An unpaid purchase shows the "Ads stay"
 * dialog and stores nothing, while a paid one hides the banner and keeps it hidden after a
 * restart. StoreBilling's paid flag is static, so it is reset after each test.
 */
package com.pelratro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import billing.StoreBilling;

public class AdsControllerTest extends AppTest {

    @After
    public void backToUnpaid() {
        StoreBilling.setPaid(false);
    }

    static int bannerVisibility(MainActivity activity) {
        return activity.findViewById(R.id.adBanner).getVisibility();
    }

    @Test
    public void unpaidRemovalShowsItsDialogAndRemovesNothing() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(MainActivityTest.VIDEO))).create();
        MainActivity activity = controller.get();
        assertEquals(View.VISIBLE, bannerVisibility(activity));
        controller.start().resume().visible();
        idle();
        // The banner shows at create time and is gone once the launched page has loaded and the
        // looper has idled.
        assertEquals(View.GONE, bannerVisibility(activity));

        SettingsDialogTest.more(activity, 3);
        assertEquals("Ads stay", title(latestAlert()).toString());
        SettingsDialogTest.open(activity).findViewById(R.id.btnMore).performLongClick();
        assertEquals("Ads stay", title(latestAlert()).toString());
        // One log entry per purchase attempt, one from the settings helper and one from the long
        // click.
        assertEquals(2, ShadowLog.getLogsForTag("StoreBilling").size());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).contains("pref_ads_removed"));
        // Both attempts failed, yet only one of them logged the remove_ads event.
        assertEquals(1, events().stream().filter("remove_ads {}"::equals).count());
    }

    @Test
    public void paidRemovalHidesTheBannerForGood() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        StoreBilling.setPaid(true);
        SettingsDialogTest.more(controller.get(), 3);
        assertEquals(View.GONE, bannerVisibility(controller.get()));

        assertTrue(PreferenceManager.getDefaultSharedPreferences(controller.get()).getBoolean("pref_ads_removed", false));

        // Restarted: gone before any page has loaded.
        assertEquals(View.GONE, bannerVisibility(Robolectric.buildActivity(MainActivity.class).create().get()));
    }
}
