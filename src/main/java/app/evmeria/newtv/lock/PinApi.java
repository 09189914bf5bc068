package app.evmeria.newtv.lock;

import android.content.Context;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Asks the licence server whether a code may be used on this device. Blocking: call it off the
 * main thread.
 */
public final class PinApi {

    public static final class Result {
        public final boolean ok;
        public final String reason;
        public final long validUntilMs;
        public final String expiresAt;

        Result(boolean ok, String reason, long validUntilMs, String expiresAt) {
            this.ok = ok;
            this.reason = reason;
            this.validUntilMs = validUntilMs;
            this.expiresAt = expiresAt;
        }
    }

    private PinApi() {}

    /**
     * The alternate endpoint is tried only when the primary can't be reached. No answer, or an
     * answer that is no JSON, gives the reason "connection_error:" and the cause.
     */
    public static Result validate(Context ctx, String code, String deviceId) {
        try {
            try {
                return post(PinEndpoint.getUrl(), code, deviceId);
            } catch (IOException unreachable) {
                return post(PinEndpoint.getAltUrl(), code, deviceId);
            }
        } catch (Exception e) {
            return new Result(false, "connection_error:" + e.getClass().getSimpleName(), 0L, null);
        }
    }

    private static Result post(String url, String code, String deviceId) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            String form = "code=" + URLEncoder.encode(code, "UTF-8")
                    + "&device_id=" + URLEncoder.encode(deviceId != null ? deviceId : "", "UTF-8");
            OutputStream os = conn.getOutputStream();
            os.write(form.getBytes("UTF-8"));
            os.close();
            // Refusals may come with an error status; their JSON body is read all the same.
            InputStream is = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; is != null && (n = is.read(buf)) != -1; ) body.write(buf, 0, n);
            if (is != null) is.close();
            JSONObject json = new JSONObject(body.toString("UTF-8"));
            String expiresAt = json.optString("expires_at", null);
            return new Result(json.optBoolean("ok", false), json.optString("reason", null),
                    PinSession.parseExpiresAt(expiresAt), expiresAt);
        } finally {
            conn.disconnect();
        }
    }
}
