package app.evmeria.newtv.lock;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public class PinLoginActivity extends Activity {

    private static final String BG     = "#0B0B0F";
    private static final String ACCENT = "#D4AF37";
    static final String MAIN = "app.evmeria.newtv.MainActivity";

    EditText editCode;
    Button btnActivate;
    TextView tvStatus;

    @Override protected void onCreate(Bundle savedInstanceState) {
        // The title feature must be requested before super.onCreate and any setContentView. The
        // try keeps a refusal from stopping startup.
        try { requestWindowFeature(Window.FEATURE_NO_TITLE); } catch (Throwable ignored) {}
        super.onCreate(savedInstanceState);
        PinTv.prepareWindowForKeyboard(this);
        PinGuard.ensureInstalled(this);
        try { getWindow().getDecorView().setBackgroundColor(Color.parseColor(BG)); } catch (Throwable ignored) {}

        try {
            // Saved session still valid locally: re-check it with the server
            // before opening the main screen.
            if (PinSession.isValid(this)) {
                // The view is built first because setLoading and tvStatus below use the fields
                // that buildView assigns.
                setContentView(buildView());
                setLoading(true);
                tvStatus.setText("Verificando acceso...");
                tvStatus.setTextColor(Color.parseColor("#B0BEC5"));
                final String code = PinSession.getSavedCode(this);
                // Validation runs off the main thread, and its result is applied through
                // runOnUiThread. An activity that is already finishing is left untouched.
                new Thread(new Runnable() { @Override public void run() {
                    final PinApi.Result result = PinApi.validate(PinLoginActivity.this, code, PinSession.getDeviceId(PinLoginActivity.this));
                    runOnUiThread(new Runnable() { @Override public void run() {
                        if (isFinishing()) return;
                        if (result.ok) {
                            PinSession.save(PinLoginActivity.this, code, result.validUntilMs, result.expiresAt);
                            launchMain();
                        } else {
                            // Any failure here, including a connection error, clears the saved
                            // session and falls back to manual code entry.
                            PinSession.clear(PinLoginActivity.this);
                            setLoading(false);
                            onError(mapError(result.reason));
                            PinTv.setupPin(PinLoginActivity.this, editCode, btnActivate);
                        }
                    }});
                }}).start();
                return;
            }
            // A session that is not locally valid but still holds a code or the legacy flag is
            // wiped, so stale data never carries into the next check.
            if (PinSession.getSavedCode(this) != null || PinSession.prefs(this).getBoolean("is_verified", false)) {
                PinSession.clear(this);
            }
            setContentView(buildView());
            PinTv.setupPin(this, editCode, btnActivate);
        } catch (Throwable t) {
            TextView tv = new TextView(this);
            tv.setText("Error PIN: " + t.getClass().getSimpleName() + "\n" + t.getMessage());
            tv.setTextColor(Color.WHITE);
            tv.setBackgroundColor(Color.parseColor(BG));
            tv.setPadding(48,48,48,48);
            setContentView(tv);
        }
    }

    @Override protected void onResume() {
        super.onResume();
        PinTv.prepareWindowForKeyboard(this);
        // The keyboard is raised only when the field is enabled, so it stays down while a check is
        // running.
        if (editCode != null && editCode.isEnabled()) PinTv.showKeyboard(editCode);
    }

    private View buildView() {
        boolean tv = PinTv.isTvLike(this);
        ScrollView sv = new ScrollView(this);
        sv.setFillViewport(true);
        sv.setBackgroundColor(Color.parseColor(BG));
        sv.setFocusable(false);
        // Containers are not focusable and let descendants take focus first, so D-pad focus lands
        // on the code field or the button.
        sv.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setBackgroundColor(Color.parseColor(BG));
        int p = dp(tv ? 48 : 32);
        root.setPadding(p, p, p, p);
        root.setFocusable(false);

        TextView title = new TextView(this);
        title.setText("CineFlix");
        title.setTextColor(Color.parseColor(ACCENT));
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, tv ? 28 : 26);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setGravity(Gravity.CENTER);
        title.setFocusable(false);
        root.addView(title);

        TextView info = new TextView(this);
        info.setText(tv ? "Ingrese su codigo de activacion" : "Ingresa tu codigo de activacion");
        info.setTextColor(Color.parseColor("#E0E0E0"));
        info.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        info.setGravity(Gravity.CENTER);
        info.setFocusable(false);
        LinearLayout.LayoutParams infoLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        infoLp.bottomMargin = dp(20);
        infoLp.topMargin = dp(12);
        root.addView(info, infoLp);

        editCode = new EditText(this);
        editCode.setHint("Codigo");
        editCode.setHintTextColor(Color.parseColor("#888888"));
        editCode.setTextColor(Color.WHITE);
        editCode.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        editCode.setGravity(Gravity.CENTER);
        editCode.setSingleLine(true);
        editCode.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        editCode.setImeOptions(EditorInfo.IME_ACTION_DONE);
        editCode.setFocusable(true);
        editCode.setFocusableInTouchMode(true);
        editCode.setCursorVisible(true);
        GradientDrawable gd = new GradientDrawable();
        gd.setColor(Color.parseColor("#1A1A22"));
        gd.setCornerRadius(dp(12));
        gd.setStroke(dp(2), Color.parseColor(ACCENT));
        editCode.setBackground(gd);
        editCode.setPadding(dp(16), dp(16), dp(16), dp(16));
        editCode.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // IME Done or a hardware Enter key-down submits. Other events return false, so the
                // matching key-up does not submit a second time.
                if (actionId == EditorInfo.IME_ACTION_DONE
                        || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                        && event.getAction() == KeyEvent.ACTION_DOWN)) {
                    submit();
                    return true;
                }
                return false;
            }
        });
        LinearLayout.LayoutParams editLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        editLp.bottomMargin = dp(16);
        root.addView(editCode, editLp);

        btnActivate = new Button(this);
        btnActivate.setText("ACTIVAR");
        btnActivate.setTextColor(Color.BLACK);
        btnActivate.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        btnActivate.setAllCaps(true);
        btnActivate.setFocusable(true);
        btnActivate.setFocusableInTouchMode(false);
        GradientDrawable btnGd = new GradientDrawable();
        btnGd.setColor(Color.parseColor(ACCENT));
        btnGd.setCornerRadius(dp(12));
        btnActivate.setBackground(btnGd);
        btnActivate.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { submit(); }
        });
        LinearLayout.LayoutParams btnLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(52));
        btnLp.bottomMargin = dp(12);
        root.addView(btnActivate, btnLp);

        tvStatus = new TextView(this);
        tvStatus.setTextColor(Color.parseColor("#FF6B6B"));
        tvStatus.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        tvStatus.setGravity(Gravity.CENTER);
        tvStatus.setFocusable(false);
        root.addView(tvStatus);

        TextView tip = new TextView(this);
        tip.setText("TV: OK en el campo abre el teclado");
        tip.setTextColor(Color.parseColor("#90A4AE"));
        tip.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        tip.setGravity(Gravity.CENTER);
        tip.setFocusable(false);
        tip.setPadding(0, dp(8), 0, 0);
        root.addView(tip);

        sv.addView(root);
        return sv;
    }

    private void submit() {
        if (editCode == null) return;
        String code = editCode.getText() != null ? editCode.getText().toString().trim() : "";
        // A code that is empty after trimming never reaches the server.
        if (code.length() == 0) {
            onError("Ingrese un codigo");
            PinTv.showKeyboard(editCode);
            return;
        }
        // The field and button stay disabled until a result arrives, so repeated presses cannot
        // start parallel requests.
        setLoading(true);
        tvStatus.setText("Validando...");
        tvStatus.setTextColor(Color.parseColor("#B0BEC5"));
        validateCode(code);
    }

    void validateCode(final String code) {
        new Thread(new Runnable() { @Override public void run() {
            final PinApi.Result result = PinApi.validate(PinLoginActivity.this, code, PinSession.getDeviceId(PinLoginActivity.this));
            runOnUiThread(new Runnable() { @Override public void run() {
                if (isFinishing()) return;
                if (result.ok) {
                    onSuccess(code, result.validUntilMs, result.expiresAt);
                } else {
                    setLoading(false);
                    onError(mapError(result.reason));
                    PinTv.showKeyboard(editCode);
                }
            }});
        }}).start();
    }

    void onSuccess(String code, long validUntilMs, String expiresAt) {
        PinSession.save(this, code, validUntilMs, expiresAt);
        tvStatus.setTextColor(Color.parseColor("#4CAF50"));
        tvStatus.setText("Activado correctamente!");
        // The controls stay disabled through the 600 ms pause, so the code cannot be resubmitted
        // before the main screen opens.
        btnActivate.postDelayed(new Runnable() { @Override public void run() {
            if (!isFinishing()) launchMain();
        }}, 600);
    }

    void onError(String msg) {
        if (tvStatus != null) {
            tvStatus.setTextColor(Color.parseColor("#FF6B6B"));
            tvStatus.setText(msg);
        }
        setLoading(false);
    }

    private void setLoading(boolean loading) {
        if (btnActivate != null) btnActivate.setEnabled(!loading);
        if (editCode != null) editCode.setEnabled(!loading);
    }

    void launchMain() {
        Intent intent = new Intent();
        intent.setClassName(getPackageName(), MAIN);
        // The main activity is addressed by class name. The finish call below removes this screen
        // from the back stack.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    static String mapError(String reason) {
        // A null reason and any unrecognized reason both map to the generic invalid-or-expired
        // text.
        if (reason == null) return "Codigo invalido o expirado";
        if (reason.startsWith("connection_error")) {
            // 17 skips the 16 characters of "connection_error" plus one separator, so
            // "connection_error:timeout" becomes "Error de conexion: timeout". The bare prefix, or
            // the prefix plus one character, gets the generic message.
            return reason.length() > 17
                    ? "Error de conexion: " + reason.substring(17)
                    : "Error de conexion. Verifique su internet.";
        }
        if ("expired".equals(reason)) return "Codigo expirado";
        if ("not_found".equals(reason) || "missing_code".equals(reason)) return "Codigo no encontrado";
        if ("already_used".equals(reason)) return "Codigo ya usado en otro dispositivo";
        if ("blocked".equals(reason)) return "Codigo bloqueado";
        return "Codigo invalido o expirado";
    }

    private int dp(int v) {
        float d = 1f;
        try { d = getResources().getDisplayMetrics().density; } catch (Throwable ignored) {}
        // Density falls back to 1 if resources are unavailable. For example, 48 dp at density 1.5
        // rounds to 72 px.
        return Math.round(v * d);
    }
}
