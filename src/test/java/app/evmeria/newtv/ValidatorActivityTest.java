/*
 * Drives ValidatorActivity's code dialog against the loopback licence server, which refuses every
 * code. An empty answer and a refused one must each bring a fresh dialog and a toast, and nothing
 * may be stored. Back must not close the gate, and a code saved beforehand is checked at start and
 * deleted when refused.
 */
package app.evmeria.newtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;

import licence.LicenceServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ValidatorActivityTest {

    /**
     * Same preferences file and key the activity is expected to keep an accepted code in.
     */
    private final SharedPreferences prefs =
            RuntimeEnvironment.getApplication().getSharedPreferences("validator_prefs", 0);

    @Before
    public void routeToLicenceServer() throws Exception {
        LicenceServer.routeHttps();
    }

    /**
     * Answers one dialog and insists that a new one has replaced it and is showing. The main
     * looper is idled first so work posted by the click has run. The new dialog is returned so a
     * second answer can follow.
     */
    private static AlertDialog answer(AlertDialog dialog, String code) {
        ((EditText) shadowOf(dialog).getView()).setText(code);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog next = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(dialog, next);
        assertTrue(next.isShowing());
        return next;
    }

    @Test
    public void emptyThenRefusedCodeAskAgain() {
        ValidatorActivity gate = Robolectric.buildActivity(ValidatorActivity.class).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("🔐 Verifica tu Acceso", shadowOf(dialog).getTitle().toString());

        // Blank text, here two spaces, is expected to count as no code.
        dialog = answer(dialog, "  ");
        assertEquals("⚠️ Por favor ingresa el código", ShadowToast.getTextOfLatestToast());
        answer(dialog, "ABC123");
        assertEquals("❌ Código incorrecto. Verifica e intenta de nuevo.", ShadowToast.getTextOfLatestToast());
        assertFalse(prefs.contains("saved_code"));

        gate.onBackPressed();
        // Back must leave the gate open rather than finish it.
        assertFalse(gate.isFinishing());
    }

    @Test
    public void savedCodeIsCheckedAtStartAndDroppedOnRefusal() {
        // commit writes synchronously, so the code is stored before the activity reads it at
        // start.
        prefs.edit().putString("saved_code", "ABC123").commit();
        Robolectric.buildActivity(ValidatorActivity.class).setup();
        assertEquals("❌ Código incorrecto. Verifica e intenta de nuevo.", ShadowToast.getTextOfLatestToast());
        assertFalse(prefs.contains("saved_code"));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }
}
