/*
 * Checks login and logout end to end through the app's screens and the server they call. A right
 * NPK and password open MenuActivity with the user's number, greeting, three menu rows and a
 * camera permission request. A wrong password leaves an alert titled with the server's reason.
 * Confirming the dialog of the third menu row logs out.
 */
package com.renvolia.wecare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class LoginTest extends AppTest {

    @Test
    public void goodPasswordOpensTheMenuAndWrongOneShowsTheServersReason() {
        MenuActivity menu = login("1001", "lapor123");
        assertEquals("1001", text(menu, R.id.NPK_txtview));
        assertEquals("Selamat Datang, Budi Santoso", text(menu, R.id.name_txtview));
        assertEquals(3, ((ListView) menu.findViewById(R.id.menu_list)).getAdapter().getCount());

        // The captured permission request must use the standard request action and must name
        // CAMERA among its permissions.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, permissionRequest.getAction());
        assertTrue(Arrays.asList(permissionRequest.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES))
                .contains(Manifest.permission.CAMERA));

        MainActivity main = start();
        type(main, R.id.NPK, "1001");
        type(main, R.id.password, "salah");
        assertEquals("NPK atau password salah", title(clickForAlert(main, "MASUK")));
        // No started activity means the failed login did not leave MainActivity.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() == null);
    }

    @Test
    public void keluarThenYaLogsOutAndTheOldTokenEnds() throws Exception {
        MenuActivity menu = login("1001", "lapor123");
        String token = ((GlobalClass) menu.getApplicationContext()).getToken();
        ListView list = menu.findViewById(R.id.menu_list);
        // Position and id 2 pick the third row, which opens a confirmation dialog; its positive
        // button performs the logout.
        list.performItemClick(null, 2, 2);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // The new MainActivity must clear the task, so Back cannot return to the menu.
        assertTrue((next(MainActivity.class).getIntent().getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(menu.isFinishing());
        // Reusing the token from before the logout must get resCode 98, showing that the session
        // ended on the server too.
        assertEquals("98", call("get_unit", token).get("resCode").getAsString());
    }
}
