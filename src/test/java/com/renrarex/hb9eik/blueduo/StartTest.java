/*
 * Checks what the app does at start-up before any radio connects: the screen is built whatever the
 * Bluetooth permission state, the app asks for permissions, and a denial or a shown rationale
 * leads to an alert. create() alone stops before start and resume, while setup() runs the whole
 * lifecycle. The two tests that start this way therefore see different last permission requests.
 */
package com.renrarex.hb9eik.blueduo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class StartTest {
    @Test
    public void startBuildsTheScreenAndAsksForBluetooth() {
        MainActivity app = Robolectric.buildActivity(MainActivity.class).create().get();
        for (int id : new int[]{2000, 2001, 2002, 2003, 2004, 2005, 2006, 2007, 2008, 2009, 2010, 2011, 2012, 3001}) {
            assertEquals(View.VISIBLE, app.findViewById(id).getVisibility());
        }
        assertEquals(" ELAD", new Radio(app).label(2000));
        int shown = 0, keypad = 0;
        // A ViewGroup's getTouchables skips children that are not visible, so the 15 hidden keypad
        // buttons counted next are not among the 31.
        for (View v : app.findViewById(R.id.first).getTouchables()) {
            if (v instanceof Button) shown++;
        }
        for (myButton b : app.getNumeri()) {
            if (b.getBt().getVisibility() == View.INVISIBLE) keypad++;
        }
        assertEquals(31, shown);
        assertEquals(15, keypad);
        assertTrue(app.findViewById(300) instanceof plot);
        assertTrue(app.findViewById(200) instanceof plot2d);
        assertEquals(R.id.slider, ((View) app.findViewById(666).getParent()).getId());

        // create() alone already asks for all three permissions with request code 100. Answering
        // with only the connect permission denied is enough to raise the "Permissions Needed"
        // alert.
        ShadowActivity.PermissionsRequest request = shadowOf(app).getLastRequestedPermission();
        assertEquals(100, request.requestCode);
        assertArrayEquals(Radio.BLUETOOTH, request.requestedPermissions);
        app.onRequestPermissionsResult(100, Radio.BLUETOOTH, new int[]{PackageManager.PERMISSION_GRANTED,
                PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        assertEquals("Permissions Needed", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test
    public void withoutPermissionAndWithRationaleTheAlertClosesTheApp() {
        // With a rationale to show for the connect permission, setup() raises an alert instead of
        // asking, and the screen is still built behind it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.BLUETOOTH_CONNECT, true);
        MainActivity app = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Permissions Not Found", shadowOf(alert).getTitle());
        assertEquals(" ELAD", new Radio(app).label(2000));
        assertFalse(app.isFinishing());
        // The dialog delivers the button's click through a main-looper message, so the activity is
        // finishing only after idle.
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Radio.idle();
        assertTrue(app.isFinishing());
    }

    @Test
    public void withoutPermissionTheAppOnlyAsksForIt() {
        MainActivity app = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Robolectric keeps only the latest request, so after setup() it holds a code-1 request
        // for the connect permission alone, and no alert has been shown.
        ShadowActivity.PermissionsRequest request = shadowOf(app).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.BLUETOOTH_CONNECT}, request.requestedPermissions);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(" ELAD", new Radio(app).label(2000));
    }

    @Test
    public void theTopLeftLabelShowsTheCredits() {
        MainActivity app = Robolectric.buildActivity(MainActivity.class).create().get();
        // A tap on the top-left label alone opens the credits dialog; create() is enough, because
        // the label already reacts to taps at that point.
        Radio.tap(app.findViewById(2000));
        AlertDialog credits = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Credits", shadowOf(credits).getTitle());
        assertTrue(credits.isShowing());
    }
}
