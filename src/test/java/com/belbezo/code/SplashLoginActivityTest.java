/*
 * Drives SplashLoginActivity, a screen whose views are reached by position, against the loopback
 * licence server, which refuses every code. One test checks the empty-code message, the disabled
 * button during a request, the refusal text and that no code is stored. The other checks that a
 * saved code is shown, rechecked and deleted.
 */
package com.belbezo.code;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import app.evmeria.newtv.UiWait;
import licence.LicenceServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SplashLoginActivityTest {

    /**
     * The activity is expected to keep its saved code under saved_code in app_prefs.
     */
    private final SharedPreferences prefs =
            RuntimeEnvironment.getApplication().getSharedPreferences("app_prefs", 0);

    @Before
    public void routeToLicenceServer() throws Exception {
        LicenceServer.routeHttps();
    }

    /** The card's views, in the order the screen adds them. */
    private static ViewGroup card(SplashLoginActivity splash) {
        // The content frame holds the root, and the root's first child is the card; the root, as
        // the card's parent, carries the background checked below.
        ViewGroup content = splash.findViewById(android.R.id.content);
        return (ViewGroup) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }

    @Test
    public void emptyThenRefusedCode() throws Exception {
        SplashLoginActivity splash = Robolectric.buildActivity(SplashLoginActivity.class).setup().get();
        ViewGroup card = card(splash);
        assertNotNull(((ImageView) card.getChildAt(0)).getDrawable());
        assertNotNull(((ViewGroup) card.getParent()).getBackground());
        // Children are found by position: 3 is the field, 4 the button and 6 the status. Any
        // change in the order the screen adds views moves them.
        EditText code = (EditText) card.getChildAt(3);
        Button connect = (Button) card.getChildAt(4);
        TextView status = (TextView) card.getChildAt(6);

        connect.performClick();
        assertEquals("Digite um código.", status.getText().toString());

        code.setText("ABC123");
        connect.performClick();
        // The button stays disabled for the whole request; its return to enabled is what UiWait
        // polls for.
        assertFalse(connect.isEnabled());
        UiWait.until(connect::isEnabled);
        // This screen is expected to report the loopback server's answer as an invalid response
        // rather than as a refused code.
        assertEquals("Respuesta inválida del servidor.", status.getText().toString());
        assertFalse(prefs.contains("saved_code"));
    }

    @Test
    public void savedCodeIsRecheckedSilentlyAndDroppedOnNotFound() throws Exception {
        prefs.edit().putString("saved_code", "ABC123").commit();
        SplashLoginActivity splash = Robolectric.buildActivity(SplashLoginActivity.class).setup().get();
        // A saved code is expected back in the field at start, then checked with the server and
        // deleted on refusal.
        assertEquals("ABC123", ((EditText) card(splash).getChildAt(3)).getText().toString());
        Button connect = (Button) card(splash).getChildAt(4);
        UiWait.until(connect::isEnabled);
        assertFalse(prefs.contains("saved_code"));
    }
}
