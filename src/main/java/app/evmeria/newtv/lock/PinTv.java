/*
 * Helpers that let the PIN screen be worked with a TV remote. They detect a TV-like device, set
 * the window so the soft keyboard shows and the layout shrinks for it, and raise the keyboard on a
 * field. They also wire the code field so the D-pad moves down to the button and OK or Enter opens
 * the keyboard.
 */
package app.evmeria.newtv.lock;

import android.app.Activity;
import android.app.UiModeManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

/**
 * Keyboard and D-pad helpers, so that the code can be typed on a TV with a remote.
 */
final class PinTv {

    private PinTv() {}

    static boolean isTvLike(Context ctx) {
        UiModeManager ui = (UiModeManager) ctx.getSystemService(Context.UI_MODE_SERVICE);
        // Either test alone is enough: a television UI mode, or the leanback feature even when the
        // current mode is not television. A missing UiModeManager leaves only the feature check.
        return (ui != null && ui.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION)
                || ctx.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK);
    }

    static void prepareWindowForKeyboard(Activity activity) {
        // STATE_VISIBLE asks for the keyboard when the window gains focus; ADJUST_RESIZE shrinks
        // the layout so the field and button stay above it.
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    static void showKeyboard(EditText field) {
        // Focus comes first because the input method only serves a focused view.
        field.requestFocus();
        InputMethodManager imm = (InputMethodManager) field.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.showSoftInput(field, InputMethodManager.SHOW_IMPLICIT);
    }

    static void setupPin(Activity activity, final EditText field, Button button) {
        // A view made in code can lack an id, and focus-down needs one to point at; an id already
        // set is kept.
        if (button.getId() == View.NO_ID) button.setId(View.generateViewId());
        field.setNextFocusDownId(button.getId());
        // OK or Enter opens the keyboard; the key is not consumed, so Enter still submits.
        field.setOnKeyListener(new View.OnKeyListener() {
            @Override public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key-down opens the keyboard, so the matching key-up does not ask a
                // second time.
                if (event.getAction() == KeyEvent.ACTION_DOWN
                        && (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)) {
                    showKeyboard(field);
                }
                return false;
            }
        });
        field.requestFocus();
    }
}
