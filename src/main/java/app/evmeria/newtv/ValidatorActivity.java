/*
 * Gates entry to MainActivity behind an access code checked over HTTP. onCreate reads a code
 * stored under saved_code in validator_prefs: with none stored it shows a password dialog that
 * cannot be cancelled, otherwise it sends the stored code straight to validateCode. validateCode
 * stores the code and launches MainActivity only when the first line of a 200 reply is "ok". Any
 * other outcome shows a toast and reopens the dialog, so the user loops between the dialog and the
 * check until one succeeds.
 */
package app.evmeria.newtv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.StrictMode;
import android.text.InputType;
import android.widget.EditText;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class ValidatorActivity extends Activity implements DialogInterface.OnClickListener {

    private EditText codeInput;
    private static final String PHP_URL = "https://validator.example/netflix/api.php";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        allowNetworkOnMainThread();

        SharedPreferences prefs = getSharedPreferences("validator_prefs", MODE_PRIVATE);
        String savedCode = prefs.getString("saved_code", "");

        // The default is an empty string when nothing is stored, so a first run lands in the
        // dialog.
        if (savedCode.isEmpty()) {
            showCodeDialog();
        } else {
            validateCode(savedCode);
        }
    }

    private void allowNetworkOnMainThread() {
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
    }

    private void showCodeDialog() {
        // A new EditText is made each time the dialog opens, and onClick reads whichever one was
        // made last.
        codeInput = new EditText(this);
        codeInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        codeInput.setHint("🔏 Ingresa el código...");

        // setCancelable(false) together with the empty onBackPressed leaves the positive button as
        // the only way out of the dialog.
        new AlertDialog.Builder(this)
            .setTitle("🔐 Verifica tu Acceso")
            .setMessage("Ingresa tu código exclusivo para continuar")
            .setView(codeInput)
            .setCancelable(false)
            .setPositiveButton("✅ ACCEDER", this)
            .show();
    }

    private void validateCode(String code) {
        int responseCode;
        String result = null;
        try {
            // URL-encoding keeps spaces, & or = inside the code from breaking the query string;
            // "ab c" is sent as "ab+c".
            String encodedCode = URLEncoder.encode(code, "UTF-8");
            String urlString = PHP_URL + "?code=" + encodedCode;

            URL url = new URL(urlString);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(7000);
            connection.setReadTimeout(7000);
            connection.connect();

            responseCode = connection.getResponseCode();
            if (responseCode == 200) {
                InputStream inputStream = connection.getInputStream();
                InputStreamReader isr = new InputStreamReader(inputStream);
                BufferedReader reader = new BufferedReader(isr);

                // Only the first line of the body is read; anything after it is ignored.
                result = reader.readLine();
                reader.close();
                connection.disconnect();
            }

        } catch (Exception e) {
            // Every exception, whether a timeout, DNS failure or bad URL, is reported as no
            // internet; the return is needed because responseCode is unassigned on this path.
            Toast.makeText(this, "📏 Sin internet. Verifica tu conexión.", Toast.LENGTH_LONG).show();
            showCodeDialog();
            return;
        }

        if (responseCode != 200) {
            Toast.makeText(this, "⚠️ Servidor no disponible. Intenta más tarde.", Toast.LENGTH_LONG).show();
            showCodeDialog();
            return;
        }

        // A reply of " OK " passes after trimming and ignoring case; a null first line (empty
        // body) or any other text fails.
        if (result != null && result.trim().equalsIgnoreCase("ok")) {
            SharedPreferences prefs = getSharedPreferences("validator_prefs", MODE_PRIVATE);
            prefs.edit().putString("saved_code", code).apply();
            launchMain();
        } else {
            Toast.makeText(this, "❌ Código incorrecto. Verifica e intenta de nuevo.", Toast.LENGTH_LONG).show();
            SharedPreferences prefs = getSharedPreferences("validator_prefs", MODE_PRIVATE);
            // Removing the saved code makes the next launch ask again instead of retrying a
            // rejected code.
            prefs.edit().remove("saved_code").apply();
            showCodeDialog();
        }
    }

    private void launchMain() {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            // Surrounding spaces are trimmed before both the empty check and the request.
            String code = codeInput.getText().toString().trim();
            if (code.isEmpty()) {
                Toast.makeText(this, "⚠️ Por favor ingresa el código", Toast.LENGTH_SHORT).show();
                showCodeDialog();
            } else {
                validateCode(code);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Não permite voltar
    }
}
