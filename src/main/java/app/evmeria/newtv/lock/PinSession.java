package app.evmeria.newtv.lock;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public final class PinSession {

    private static final String PREFS = "cineflix_cf_teamvip_auth";
    private static final String KEY_CODE = "access_code";
    private static final String KEY_VALID_UNTIL = "valid_until_ms";
    private static final String KEY_EXPIRES_AT = "expires_at";
    private static final String KEY_LEGACY_VERIFIED = "is_verified";

    private PinSession() {}

    /**
     * Every caller, whether an activity or a background thread, reads the same private file
     * through the application context.
     */
    public static SharedPreferences prefs(Context ctx) {
        return ctx.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static String getDeviceId(Context ctx) {
        return Settings.Secure.getString(ctx.getApplicationContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

    /** True if we have a code and it is within the remaining-time window. */
    public static boolean isValid(Context ctx) {
        SharedPreferences p = prefs(ctx);
        String code = p.getString(KEY_CODE, null);
        if (code == null || code.length() == 0) return false;
        // This is stored as epoch milliseconds and compared with the device clock, so changing the
        // clock moves the expiry.
        long validUntilMs = p.getLong(KEY_VALID_UNTIL, 0L);
        if (validUntilMs <= 0L) return false; // no expiry stored: treat as invalid
        return validUntilMs > System.currentTimeMillis();
    }

    public static void save(Context ctx, String code, long validUntilMs, String expiresAt) {
        SharedPreferences p = prefs(ctx);
        // A null expiresAt is stored as an empty string. The legacy flag is set too, and
        // PinLoginActivity.onCreate reads it to spot leftover sessions. apply updates memory at
        // once and writes to disk later.
        p.edit()
                .putString(KEY_CODE, code)
                .putLong(KEY_VALID_UNTIL, validUntilMs)
                .putString(KEY_EXPIRES_AT, expiresAt != null ? expiresAt : "")
                .putBoolean(KEY_LEGACY_VERIFIED, true)
                .apply();
    }

    public static void clear(Context ctx) {
        // Removes every key in the file, including the legacy flag.
        prefs(ctx).edit().clear().apply();
    }

    public static String getSavedCode(Context ctx) {
        return prefs(ctx).getString(KEY_CODE, null);
    }

    public static long parseExpiresAt(String expiresAt) {
        try {
            // A new formatter is built per call because SimpleDateFormat is not thread-safe. The
            // text is read in the device's default time zone, and null or malformed input returns
            // 0.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            sdf.setTimeZone(TimeZone.getDefault());
            Date d = sdf.parse(expiresAt);
            return d != null ? d.getTime() : 0L;
        } catch (Exception e) {
            return 0L;
        }
    }

    /**
     * Re-validate the saved code in background. Any server rejection clears
     * the session; a connection error keeps it while it is still locally valid.
     */
    public static void revalidateAsync(final Context ctx, final Runnable onInvalid) {
        final String code = getSavedCode(ctx);
        if (code == null || code.length() == 0) {
            // With no saved code, onInvalid is posted without any network call. Both paths run it
            // on the main thread.
            if (onInvalid != null) new Handler(Looper.getMainLooper()).post(onInvalid);
            return;
        }
        new Thread(new Runnable() {
            @Override public void run() {
                PinApi.Result r = PinApi.validate(ctx, code, getDeviceId(ctx));
                if (r.ok) {
                    // Success replaces the stored window with the server's fresh values.
                    save(ctx, code, r.validUntilMs, r.expiresAt);
                    return;
                }
                if (r.reason != null && r.reason.startsWith("connection_error")) {
                    if (isValid(ctx)) return;
                }
                clear(ctx);
                if (onInvalid != null) {
                    new Handler(Looper.getMainLooper()).post(onInvalid);
                }
            }
        }).start();
    }
}
