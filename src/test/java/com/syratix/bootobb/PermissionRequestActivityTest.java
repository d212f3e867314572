/*
 * Drives PermissionRequestActivity, the prompt that asks for write access to external storage,
 * through its dialog stages under Robolectric. Each stage shows a new AlertDialog, read through
 * ShadowAlertDialog's latest dialog. A denial sets the package manager's rationale flag and then
 * feeds onRequestPermissionsResult directly, and each button click is followed by idling the main
 * looper. The stages run from a first explanation with only a positive button, to a retry-or-quit
 * stage after a denial with rationale, to a final stage that opens the app's Settings page or
 * quits.
 */
package com.syratix.bootobb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PermissionRequestActivityTest {
    private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /**
     * Locale.setDefault changes the whole JVM, so the locale in effect before the test is kept
     * here and put back after each test.
     */
    private final Locale initialLocale = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(initialLocale);
    }

    private static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String message() {
        return ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Idling after the click runs whatever the listener posted, such as the permission request or
     * the next dialog.
     */
    private static void click(int which) {
        dialog().getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void deny(PermissionRequestActivity activity, boolean rationale) {
        // Robolectric's package manager answers shouldShowRequestPermissionRationale from this
        // flag, and the answer picks the stage that follows the denial.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE[0], rationale);
        activity.onRequestPermissionsResult(0, STORAGE, new int[] {PackageManager.PERMISSION_DENIED});
    }

    @Test
    public void promptAsksForStorageAndFinishesWhenGranted() {
        Locale.setDefault(Locale.US);
        PermissionRequestActivity activity = Robolectric.setupActivity(PermissionRequestActivity.class);

        assertEquals("Racing Game", shadowOf(dialog()).getTitle().toString());
        assertTrue(message().startsWith("Racing Game needs permission"));
        // The first stage can't be cancelled and hides its negative button, so it offers only the
        // positive one.
        assertFalse(shadowOf(dialog()).isCancelable());
        assertEquals(View.VISIBLE, dialog().getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());
        assertEquals(View.GONE, dialog().getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());

        click(AlertDialog.BUTTON_POSITIVE);
        // The positive button requests exactly the storage permission and nothing else.
        assertArrayEquals(STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        // A grant finishes the prompt at once.
        activity.onRequestPermissionsResult(0, STORAGE, new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(activity.isFinishing());
    }

    @Test
    public void denialsMoveThroughTheStages() {
        Locale.setDefault(Locale.US);
        PermissionRequestActivity activity = Robolectric.setupActivity(PermissionRequestActivity.class);

        // A denial with the rationale flag set leads to the stage with the retry and quit buttons.
        deny(activity, true);
        assertTrue(message().startsWith("Since you denied"));
        assertEquals("ASK FOR PERMISSION AGAIN", dialog().getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals("QUIT GAME", dialog().getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        click(AlertDialog.BUTTON_POSITIVE);
        assertArrayEquals(STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        // A second denial moves on to the Settings stage even though the rationale flag is still
        // set, and the activity stays open.
        deny(activity, true);
        assertTrue(message().startsWith("To start the game"));
        assertEquals("SETTINGS", dialog().getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertFalse(activity.isFinishing());

        // Without the rationale flag, or with an empty result, the first denial goes straight to stage 2.
        PermissionRequestActivity second = Robolectric.setupActivity(PermissionRequestActivity.class);
        deny(second, false);
        assertTrue(message().startsWith("To start the game"));

        PermissionRequestActivity third = Robolectric.setupActivity(PermissionRequestActivity.class);
        // An empty result counts like a denial without rationale.
        third.onRequestPermissionsResult(0, new String[0], new int[0]);
        assertTrue(message().startsWith("To start the game"));
        assertFalse(third.isFinishing());
    }

    @Test
    public void settingsOpensTheAppDetailsAndQuitFinishesTheTask() {
        Locale.setDefault(Locale.US);
        PermissionRequestActivity activity = Robolectric.setupActivity(PermissionRequestActivity.class);
        deny(activity, false);

        click(AlertDialog.BUTTON_POSITIVE);
        // The Settings button starts the app-details screen for this package and requests no
        // permission.
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals(Uri.fromParts("package", "com.syratix.rebelracing", null), settings.getData());
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertFalse(activity.isFinishing());

        deny(activity, false);
        // QUIT GAME finishes the activity.
        click(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void returningFromSettingsFinishesOnceStorageIsGranted() {
        Locale.setDefault(Locale.US);
        ActivityController<PermissionRequestActivity> controller = Robolectric.buildActivity(PermissionRequestActivity.class).setup();
        PermissionRequestActivity activity = controller.get();
        deny(activity, false);
        click(AlertDialog.BUTTON_POSITIVE);

        // Back from Settings without the grant: the stage 2 prompt again.
        controller.pause().stop().restart().resume();
        assertTrue(message().startsWith("To start the game"));
        assertFalse(activity.isFinishing());

        click(AlertDialog.BUTTON_POSITIVE);
        // The permission is granted while the activity is stopped, as a user would do in Settings;
        // the check on resume sees it and finishes.
        controller.pause().stop();
        shadowOf(activity.getApplication()).grantPermissions(STORAGE);
        controller.restart().resume();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void textsFollowTheLocale() {
        String[][] cases = {
            // locale tag, start of the stage-0 message
            {"zh-CN", "Racing Game 需要获得"},     // listed full code
            {"zh-Hant-CN", "Racing Game 需要獲得"}, // Traditional script gives zh_TW
            {"fr-CA", "Racing Game a besoin"},     // language
            {"sv-SE", "Racing Game needs"},        // English
        };
        for (String[] c : cases) {
            Locale.setDefault(Locale.forLanguageTag(c[0]));
            // Each pass builds a new activity, so its dialog is created under the locale just set.
            Robolectric.setupActivity(PermissionRequestActivity.class);
            assertTrue(c[0] + ": " + message(), message().startsWith(c[1]));
        }
    }
}
