/*
 * Shows a code-entry card built entirely in code and opens MainActivity once a remote service
 * accepts the code. onCreate builds the views, then either auto-validates a code saved under
 * saved_code in app_prefs (silent mode) or waits for a button click. validateCode disables the
 * controls, posts the code as a form field on a single background thread, parses the JSON reply
 * and returns to the UI thread to decide. Access needs ok true plus non-negative day counts from
 * both the server and the device calendar; on success the code is saved and MainActivity starts,
 * otherwise a message picked from the reply is shown. onDestroy shuts the executor down.
 */
package com.belbezo.code;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.evmeria.newtv.MainActivity;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class SplashLoginActivity extends Activity {

    private static final String TAG = "SplashLogin";
    private static final String PREFS = "app_prefs";
    private static final String KEY_CODE = "saved_code";

    private static final String CHECK_URL =
        "425e5e5a59100505595e584f4b47474b52044f59054b5a43055c4b46434e4b58045a425a";

    /**
     * One worker thread runs requests in submission order; results reach the views only through
     * runOnUiThread.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    private EditText edtCode;
    private Button btnValidate;
    private ProgressBar progress;
    private TextView txtStatus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // edtCode, btnValidate, progress and txtStatus are assigned inside buildDialogUi, so it
        // must run before anything below touches them.
        setContentView(buildDialogUi());

        Log.d(TAG, "onCreate() URL=" + getRealUrl());

        // Auto-validate saved code (silent mode)
        SharedPreferences prefs = getPrefs();
        String saved = prefs.getString(KEY_CODE, "");
        // A saved code made only of spaces counts as absent; otherwise the trimmed value is shown
        // in the field and sent.
        if (saved != null && !saved.trim().isEmpty()) {
            String code = saved.trim();
            edtCode.setText(code);
            Log.d(TAG, "Auto-validate saved code: " + maskCode(code));
            // setLoading(true) inside this call disables the button, so the listener set below
            // cannot start a second check until this one finishes.
            validateCode(code, true);
        } else {
            Log.d(TAG, "No saved code.");
        }

        btnValidate.setOnClickListener(v -> {
            String code = edtCode.getText().toString().trim();
            Log.d(TAG, "Validate clicked. code=" + maskCode(code));

            // An empty code never reaches the network; only the status text changes.
            if (code.isEmpty()) {
                txtStatus.setText("Digite um código.");
                return;
            }

            validateCode(code, false);
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy() - shutdown executor");
        // shutdownNow interrupts a running task and drops any queued ones.
        executor.shutdownNow();
    }

    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFS, MODE_PRIVATE);
    }

    // ======================================================
    // UI
    // ======================================================

    private View buildDialogUi() {
        // Builds a full-screen FrameLayout holding a centered 320dp-wide card whose children stack
        // vertically as logo, title, subtitle, input, button, spinner and status text.
        FrameLayout root = new FrameLayout(this);
        root.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));

        // background from drawable "login_1"
        int bg = getResources().getIdentifier("login_1", "drawable", getPackageName());
        // getIdentifier returns 0 when no drawable named login_1 exists in this package, so the
        // screen falls back to plain black.
        if (bg != 0) root.setBackgroundResource(bg);
        else root.setBackgroundColor(Color.BLACK);

        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp(18), dp(18), dp(18), dp(18));

        FrameLayout.LayoutParams cardLp = new FrameLayout.LayoutParams(
                dp(320),
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        cardLp.gravity = Gravity.CENTER;
        card.setLayoutParams(cardLp);

        GradientDrawable cardBg = new GradientDrawable();
        // The top byte 0xCC is alpha, 204 of 255, about 80% opaque over a near-black fill.
        cardBg.setColor(0xCC121212);      // translúcido
        cardBg.setCornerRadius(dp(16));
        cardBg.setStroke(dp(1), Color.BLACK); // contorno preto
        card.setBackground(cardBg);

        ImageView logo = new ImageView(this);
        int ic = getResources().getIdentifier("ic_launcher", "mipmap", getPackageName());
        // Without an ic_launcher mipmap the ImageView stays empty but is still added, keeping its
        // 128x80dp space and bottom margin.
        if (ic != 0) {
            logo.setImageResource(ic);
            logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        }
        LinearLayout.LayoutParams logoLp = new LinearLayout.LayoutParams(dp(128), dp(80));
        logoLp.gravity = Gravity.CENTER;
        logoLp.bottomMargin = dp(20);
        logo.setLayoutParams(logoLp);

        TextView title = new TextView(this);
        title.setText("Bienvenido");
        title.setTextColor(Color.WHITE);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        title.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams titleLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        titleLp.bottomMargin = dp(10);
        title.setLayoutParams(titleLp);

        TextView subtitle = new TextView(this);
        subtitle.setText("Digite su código");
        subtitle.setTextColor(0xFFB3B3B3);
        subtitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        subtitle.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams subLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        subLp.bottomMargin = dp(14);
        subtitle.setLayoutParams(subLp);

        edtCode = new EditText(this);
        edtCode.setHint("Ex: 123456");
        // Plain text input, so the code stays visible as it is typed.
        edtCode.setInputType(InputType.TYPE_CLASS_TEXT);
        edtCode.setTextColor(Color.WHITE);
        edtCode.setHintTextColor(0x66B3B3B3);
        edtCode.setPadding(dp(12), dp(12), dp(12), dp(12));
        edtCode.setSingleLine(true);

        GradientDrawable inputBg = new GradientDrawable();
        inputBg.setColor(0xFF1A1A1A);
        inputBg.setCornerRadius(dp(12));
        inputBg.setStroke(dp(1), Color.BLACK); // preto
        edtCode.setBackground(inputBg);

        LinearLayout.LayoutParams inputLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        edtCode.setLayoutParams(inputLp);

        btnValidate = new Button(this);

// Botão de cor sólida
GradientDrawable btnBg = new GradientDrawable();
// Both gradient stops are the same color, so the button paints as one solid fill.
btnBg.setColors(new int[]{0xFF010000, 0xFF010000});
btnBg.setOrientation(GradientDrawable.Orientation.TOP_BOTTOM);
btnBg.setCornerRadius(dp(20));
btnValidate.setBackground(btnBg);

btnValidate.setTextColor(Color.WHITE);
btnValidate.setText("CONECTAR");

LinearLayout.LayoutParams btnLp = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT
);
btnLp.topMargin = dp(12);
btnValidate.setLayoutParams(btnLp);

        progress = new ProgressBar(this);
        // GONE hides the spinner and takes no space until setLoading shows it.
        progress.setVisibility(View.GONE);
        LinearLayout.LayoutParams progLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        progLp.gravity = Gravity.CENTER_HORIZONTAL;
        progLp.topMargin = dp(10);
        progress.setLayoutParams(progLp);

        txtStatus = new TextView(this);
        txtStatus.setTextColor(0xFFB3B3B3);
        txtStatus.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        txtStatus.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams statusLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        statusLp.topMargin = dp(12);
        txtStatus.setLayoutParams(statusLp);

        // Add views to card (mantendo o logo mesmo sem ic_launcher)
        card.addView(logo);
        card.addView(title);
        card.addView(subtitle);
        card.addView(edtCode);
        card.addView(btnValidate);
        card.addView(progress);
        card.addView(txtStatus);

        root.addView(card);

        return root;
    }

    /**
     * Converts dp to pixels by screen density and truncates; at density 2.75, dp(18) is 49.5 and
     * becomes 49.
     */
    private int dp(int v) {
        float d = getResources().getDisplayMetrics().density;
        return (int) (v * d);
    }

    // ======================================================
    // Core
    // ======================================================

    private void setLoading(boolean loading) {
        // Disabling the button and field while loading prevents a second request from starting
        // while one is in flight.
        progress.setVisibility(loading ? View.VISIBLE : View.GONE);
        btnValidate.setEnabled(!loading);
        edtCode.setEnabled(!loading);
    }

    private static String getCheckUrl() {
        return xorDecrypt(
            "425e5e5a59100505595a455e434c53475f5943490445444643444f0546454d4344054b5a4305595a455e5f484f754b5a43",
            42
        );
    }

    private String getRealUrl() {
        return xorDecrypt(
            "425e5e5a59100505595e584f4b47474b52044f59054b5a43055c4b46434e4b58",
            42
        );
    }

    /**
     * Used only for logging; formats the device's current local time.
     */
    private String getDeviceNow() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        return sdf.format(new Date());
    }

    /**
     * Calcula dias restantes localmente com base em expires_at (YYYY-MM-DD)
     * e na data atual do dispositivo.
     *
     * Retorna:
     * - >= 0 OK
     * - < 0 expirado
     * - Integer.MIN_VALUE erro/parse
     */
    private int computeLocalDaysLeft(String expiresAt) {
        // A null or unparseable date returns Integer.MIN_VALUE, which is negative, so validateCode
        // treats it as a refusal.
        if (expiresAt == null) return Integer.MIN_VALUE;

        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            // Non-lenient parsing rejects impossible dates such as a 30th of February instead of
            // rolling them into the next month.
            sdf.setLenient(false);

            Date expDate = sdf.parse(expiresAt);

            Calendar expCal = Calendar.getInstance();
            expCal.setTime(expDate);
            // Both calendars are cut to midnight so the difference counts whole days; an expiry
            // date of today gives 0, which still allows access.
            setStartOfDay(expCal);

            Calendar nowCal = Calendar.getInstance();
            setStartOfDay(nowCal);

            long diffMs = expCal.getTimeInMillis() - nowCal.getTimeInMillis();
            // Divides by 86,400,000 ms per day; midnight to midnight three days later is
            // 259,200,000 / 86,400,000 = 3.
            long days = diffMs / (24L * 60L * 60L * 1000L);

            return (int) days;
        } catch (Exception e) {
            Log.e(TAG, "computeLocalDaysLeft() parse error expiresAt=" + expiresAt, e);
            return Integer.MIN_VALUE;
        }
    }

    private void setStartOfDay(Calendar c) {
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
    }

    /**
     * Pairs the status code with the body text so the catch block in validateCode can log both
     * after a parse failure.
     */
    private static class HttpResult {
        final int httpCode;
        final String body;
        HttpResult(int httpCode, String body) {
            this.httpCode = httpCode;
            this.body = body;
        }
    }

    private String maskCode(String code) {
        // Codes of 4 characters or fewer after trimming are fully masked; longer ones keep their
        // first and last two, so 123456 logs as 12****56.
        if (code == null) return "(null)";
        String c = code.trim();
        if (c.length() <= 4) return "****";
        return c.substring(0, 2) + "****" + c.substring(c.length() - 2);
    }

    @SuppressWarnings("CharsetObjectCanBeUsed")
    private HttpResult postForm(String urlString, String fieldName, String fieldValue) throws Exception {
        HttpURLConnection conn = null;
        InputStream is = null;
        // One field is sent as form data, with both name and value URL-encoded.
        String postData = URLEncoder.encode(fieldName, "UTF-8") + "=" +
                URLEncoder.encode(fieldValue, "UTF-8");

        Log.d(TAG, "POST " + urlString + " body=" + fieldName + "=" + maskCode(fieldValue));

        try {
            URL url = new URL(urlString);
            conn = (HttpURLConnection) url.openConnection();

            // Caching is off and no-cache headers are sent so each check goes to the server.
            conn.setUseCaches(false);
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);

            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);

            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("Cache-Control", "no-cache");
            conn.setRequestProperty("Pragma", "no-cache");
            conn.setRequestProperty("User-Agent", "AndroidApp");

            // The body is written before getResponseCode, which sends the request and waits for
            // the reply.
            OutputStream os = conn.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            writer.write(postData);
            writer.flush();
            writer.close();
            os.close();

            int responseCode = conn.getResponseCode();

            // Non-2xx replies are read from the error stream, so a JSON body with a reason field
            // is still parsed.
            if (responseCode >= 200 && responseCode < 300) {
                is = conn.getInputStream();
            } else {
                is = conn.getErrorStream();
            }

            // getErrorStream is null when an error reply has no body.
            String body = is != null ? readAll(is) : "";
            return new HttpResult(responseCode, body);

        } finally {
            // The stream is closed and the connection dropped whether the read succeeded or threw.
            if (is != null) {
                try { is.close(); } catch (Exception ignored) {}
            }
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Concatenates lines with no separator, so the reply's line breaks are dropped.
     */
    private String readAll(InputStream is) throws Exception {
        BufferedReader rd = new BufferedReader(new InputStreamReader(is, "UTF-8"));
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = rd.readLine()) != null) {
            sb.append(line);
        }
        rd.close();
        return sb.toString();
    }

    /**
     * Flattens a body onto one line for logging; with max 500, a longer body is cut to its first
     * 500 characters plus "...".
     */
    private String trimForLog(String s, int max) {
        if (s == null) return "(null)";
        String clean = s.replace("\n", "").replace("\r", "");
        if (clean.length() <= max) return clean;
        return clean.substring(0, max) + "...";
    }

    private void validateCode(String code, boolean silentAuto) {
        // Loading state and status text are set on the calling UI thread before the work moves to
        // the executor.
        setLoading(true);
        txtStatus.setText(silentAuto ? "Validando..." : "Consultando servidor...");
        Log.d(TAG, "validateCode() silentAuto=" + silentAuto + " code=" + maskCode(code));

        executor.execute(() -> {
            HttpResult res = null;

            try {
                String REAL_URL = getRealUrl();
                res = postForm(REAL_URL, "code", code);

                Log.d(TAG, "HTTP status=" + res.httpCode);
                Log.d(TAG, "Response body (first 500): " + trimForLog(res.body, 500));

                // A non-JSON or empty body throws here and lands in the catch block as a
                // connection/server error.
                JSONObject json = new JSONObject(res.body);

                // The opt calls fall back to defaults instead of throwing: a missing days_left
                // becomes Integer.MIN_VALUE and blocks access, and a missing expires_at becomes
                // empty, which makes localDaysLeft MIN_VALUE too.
                boolean ok = json.optBoolean("ok", false);
                String reason = json.optString("reason", "");
                String expiresAt = json.optString("expires_at", "");
                int serverDaysLeft = json.optInt("days_left", Integer.MIN_VALUE);

                int localDaysLeft = computeLocalDaysLeft(expiresAt);

                String deviceNow = getDeviceNow();

                Log.d(TAG, "Parsed JSON -> ok=" + ok + " reason=" + reason
                        + " expires_at=" + expiresAt
                        + " serverDaysLeft=" + serverDaysLeft
                        + " localDaysLeft=" + localDaysLeft
                        + " deviceNow=" + deviceNow);

                // The decision and every view update are posted back to the UI thread, the only
                // thread allowed to touch views.
                runOnUiThread(() -> {
                    setLoading(false);

                    // ✅ só libera se servidor disse ok E dias do servidor e locais >= 0
                    boolean allow = ok && (serverDaysLeft >= 0) && (localDaysLeft >= 0);

                    // With ok true, days_left 5 and an expires_at of tomorrow, access is granted;
                    // the same reply with an expires_at before today makes localDaysLeft negative
                    // and is refused.
                    if (allow) {
                        // Saving only after success means the next launch auto-validates this
                        // code.
                        getPrefs().edit().putString(KEY_CODE, code).apply();

                        txtStatus.setText("Liberado ✅ Expira en: " + expiresAt);
                        Log.d(TAG, "ACCESS GRANTED -> redirecting to MainActivity");

                        Intent it = new Intent(SplashLoginActivity.this, MainActivity.class);
                        startActivity(it);
                        finish();
                    } else {
                        // Se auto-validate retornou not_found, limpa código salvo
                        if (silentAuto) {
                            // Only a not_found reason on an automatic check clears the saved code;
                            // expired codes and server errors keep it for another try.
                            boolean notFound = "not_found".equals(reason);
                            if (notFound) {
                                Log.d(TAG, "Auto-validate: not_found. Removing saved code.");
                                getPrefs().edit().remove(KEY_CODE).apply();
                            }
                        }

                        // ✅ Mensagem precisa cravar EXPIRADO mesmo se reason/ok vierem errados
                        boolean expiredBecauseDays = (localDaysLeft < 0) || (serverDaysLeft < 0);
                        boolean expiredByServerReason = "expired".equals(reason);

                        String msg;

                        // Checked first, so an empty expires_at gives this message even when
                        // reason names a known cause such as not_found.
                        if (expiresAt == null || expiresAt.trim().isEmpty()) {
                            msg = "Respuesta inválida del servidor.";
                        } else if (expiredBecauseDays || expiredByServerReason || (ok && localDaysLeft < 0)) {
                            msg = "Código expirado ❌\nExpira/expiró en: " + expiresAt;
                        } else if ("not_found".equals(reason)) {
                            msg = "Código inválido ❌";
                        } else if ("db_not_found".equals(reason)) {
                            msg = "Servidor sin banco configurado.";
                        } else if ("server_error".equals(reason)) {
                            msg = "Error en servidor.";
                        } else {
                            msg = "Acceso dnegado ❌";
                        }

                        Log.d(TAG, "ACCESS DENIED -> " + msg);

                        txtStatus.setText(msg);
                    }
                });

            } catch (Exception e) {
                // res is null when postForm itself threw, so the log falls back to -1 and (null).
                Log.e(TAG, "validateCode() error. http=" + (res != null ? res.httpCode : -1)
                        + " body=" + (res != null ? trimForLog(res.body, 300) : "(null)"), e);

                runOnUiThread(() -> {
                    setLoading(false);
                    txtStatus.setText("Error de conexión/servidor.\nVea el Logcat.");
                });
            }
        });
    }

    // =========================================================
    // Decodifica texto hex aplicando XOR com a chave dada
    // =========================================================
    private static String xorDecrypt(String hex, int key) {
        // Each pair of hex digits becomes one byte XORed with key; with an odd length, the halving
        // drops the last digit.
        int len = hex.length() / 2;
        byte[] out = new byte[len];
        for (int i = 0; i < len; i++) {
            int b = Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
            out[i] = (byte) (b ^ key);
        }
        // new String decodes the bytes with the platform default charset.
        return new String(out);
    }
}
