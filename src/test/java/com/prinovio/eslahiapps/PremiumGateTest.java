/*
 * Tests that the weather entry stays locked until a purchase flag is set. Without the store
 * package installed, a tap shows two dialogs and opens nothing. With the package installed, the
 * purchase prompt's button leads to a cancelled-payment message. Once "isMyAppPurchased" is true
 * in preferences, the tap opens ActivityWeather.
 */
package com.prinovio.eslahiapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PremiumGateTest {

    private static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void unpaidUserGetsDialogsAndFailedPurchaseUntilPurchased() {
        ActivityMain activity = Robolectric.buildActivity(ActivityMain.class).setup().get();

        activity.findViewById(R.id.rvlWeather).performClick();
        // A locked tap must not start any activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
        // The first dialog asks for the store app; the latest one asks for the upgrade.
        assertEquals(2, ShadowDialog.getShownDialogs().size());
        assertEquals("لطفا مایکت را نصب کنید و مجددا برنامه را راه اندازی کنید",
                message((AlertDialog) ShadowDialog.getShownDialogs().get(0)));
        assertEquals("برای استفاده از این قسمت باید برنامه را به نسخه طلایی ارتقا دهید.",
                message(ShadowAlertDialog.getLatestAlertDialog()));

        PackageInfo myket = new PackageInfo();
        myket.packageName = "ir.mservices.market";
        // Installing the store's package in the shadow package manager removes the install prompt.
        shadowOf(activity.getPackageManager()).installPackage(myket);
        activity.findViewById(R.id.rvlWeather).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the purchase result reach the main thread before its message is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("پرداخت لغو شد", message(ShadowAlertDialog.getLatestAlertDialog()));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Setting the purchase flag unlocks the next tap.
        App.preferences.edit().putBoolean("isMyAppPurchased", true).commit();
        activity.findViewById(R.id.rvlWeather).performClick();
        assertEquals(ActivityWeather.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
