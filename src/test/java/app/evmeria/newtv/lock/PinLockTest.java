/*
 * Exercises the PIN lock against the loopback licence server, which refuses every code. It covers
 * PinLoginActivity's empty and refused input and its start-up handling of saved sessions, both in
 * date and already expired. It also covers PinGuard sending MainActivity back, PinTv's keyboard,
 * D-pad and TV detection, and how server reasons map to messages. Sessions are written straight
 * through PinSession.save, and UiWait runs the main looper until background answers have landed.
 */
package app.evmeria.newtv.lock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.UiModeManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import app.evmeria.newtv.MainActivity;
import app.evmeria.newtv.UiWait;
import licence.LicenceServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PinLockTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    @Before
    public void routeToLicenceServer() throws Exception {
        LicenceServer.routeHttps();
    }

    /**
     * Stores a session whose expiry is now plus validForMs: 3600_000 gives one hour still ahead,
     * and -1000 gives one already a second past.
     */
    private void saveSession(long validForMs) {
        PinSession.save(ctx, "ABC123", System.currentTimeMillis() + validForMs, null);
    }

    @Test
    public void emptyCodeThenRefusedCode() throws Exception {
        PinLoginActivity pin = Robolectric.buildActivity(PinLoginActivity.class).setup().get();
        // With the field empty, the status is set without any request.
        pin.btnActivate.performClick();
        assertEquals("Ingrese un codigo", pin.tvStatus.getText().toString());

        pin.editCode.setText("ABC123");
        pin.btnActivate.performClick();
        // The field stays disabled while the request runs; its re-enabling is the sign that the
        // answer has landed, which UiWait polls for.
        assertFalse(pin.editCode.isEnabled());
        UiWait.until(pin.editCode::isEnabled);
        assertEquals("Codigo no encontrado", pin.tvStatus.getText().toString());
        assertNull(PinSession.getSavedCode(ctx));
    }

    @Test
    public void savedSessionIsRecheckedAndClearedOnRefusal() throws Exception {
        saveSession(3600_000L);
        PinLoginActivity pin = Robolectric.buildActivity(PinLoginActivity.class).setup().get();
        // A session still in date makes the screen recheck it with the server at start instead of
        // waiting for input.
        assertEquals("Verificando acceso...", pin.tvStatus.getText().toString());
        UiWait.until(pin.editCode::isEnabled);
        assertEquals("Codigo no encontrado", pin.tvStatus.getText().toString());
        assertNull(PinSession.getSavedCode(ctx));
    }

    @Test
    public void staleSessionIsWipedAtStart() {
        saveSession(-1000L);
        Robolectric.buildActivity(PinLoginActivity.class).setup();
        // An expired session must be gone as soon as setup returns, both the code and the verified
        // flag.
        assertNull(PinSession.getSavedCode(ctx));
        assertFalse(PinSession.prefs(ctx).getBoolean("is_verified", false));
    }

    @Test
    public void guardSendsMainBackToPin() throws Exception {
        Robolectric.buildActivity(PinLoginActivity.class).setup();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // No session is saved yet, so PinGuard's backToPin runs at once while MainActivity resumes
        // in setup: it starts PinLoginActivity and finishes MainActivity.
        assertTrue(main.isFinishing());
        assertEquals(PinLoginActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        saveSession(3600_000L);
        MainActivity checked = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With an in-date session, PinGuard takes the revalidateAsync path, so the send-back comes
        // only once the server's refusal is posted back; the loop waits for it.
        UiWait.until(checked::isFinishing);
        assertEquals(PinLoginActivity.class.getName(),
                shadowOf(checked).getNextStartedActivity().getComponent().getClassName());
        assertNull(PinSession.getSavedCode(ctx));
    }

    @Test
    public void tvKeyboardAndDpad() {
        PinLoginActivity pin = Robolectric.buildActivity(PinLoginActivity.class).setup().get();
        assertEquals(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE,
                pin.getWindow().getAttributes().softInputMode);
        assertTrue(pin.editCode.hasFocus());
        assertEquals(pin.btnActivate.getId(), pin.editCode.getNextFocusDownId());

        InputMethodManager imm = (InputMethodManager) pin.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is hidden first, so its showing afterwards can only come from the key
        // listener that PinTv.setupPin set.
        imm.hideSoftInputFromWindow(pin.editCode.getWindowToken(), 0);
        assertFalse(shadowOf(imm).isSoftInputVisible());
        pin.editCode.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        assertTrue(shadowOf(imm).isSoftInputVisible());
    }

    @Test
    public void tvLikeByUiModeOrLeanback() {
        // A default Robolectric device has neither a television mode nor leanback.
        assertFalse(PinTv.isTvLike(ctx));
        shadowOf(ctx.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LEANBACK, true);
        assertTrue(PinTv.isTvLike(ctx));
        // Leanback is switched off again so that the next true comes from the UI mode alone.
        shadowOf(ctx.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LEANBACK, false);
        shadowOf((UiModeManager) ctx.getSystemService(Context.UI_MODE_SERVICE))
                .setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        assertTrue(PinTv.isTvLike(ctx));
    }

    @Test
    public void mapErrorBranches() {
        // Null and unknown reasons share the generic message.
        assertEquals("Codigo invalido o expirado", PinLoginActivity.mapError(null));
        assertEquals("Codigo invalido o expirado", PinLoginActivity.mapError("unknown"));
        // A connection_error with a cause after the colon keeps the cause; the bare reason gets
        // the generic connection message.
        assertEquals("Error de conexion: timeout", PinLoginActivity.mapError("connection_error:timeout"));
        assertEquals("Error de conexion. Verifique su internet.", PinLoginActivity.mapError("connection_error"));
        assertEquals("Codigo expirado", PinLoginActivity.mapError("expired"));
        assertEquals("Codigo no encontrado", PinLoginActivity.mapError("missing_code"));
        assertEquals("Codigo ya usado en otro dispositivo", PinLoginActivity.mapError("already_used"));
        assertEquals("Codigo bloqueado", PinLoginActivity.mapError("blocked"));
    }
}
