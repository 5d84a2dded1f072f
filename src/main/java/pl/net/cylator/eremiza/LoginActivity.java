package pl.net.cylator.eremiza;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import java.security.MessageDigest;

import pl.net.cylator.eremiza.framework.ApiGetResponse;
import pl.net.cylator.eremiza.framework.ApiSendStatus;
import pl.net.cylator.eremiza.framework.Operations;
import pl.net.cylator.eremiza.framework.Utils;

/**
 * The launcher: logs the user in and opens the main screen, or opens it at once when a user is
 * already logged in.
 */
public class LoginActivity extends AppCompatActivity {

    private SharedPreferences prefs;

    private EditText editTextLogin;
    private EditText editTextPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before setContentView, since a window feature cannot be requested once content
        // has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // The service reads its sound and map settings before the settings screen is ever opened,
        // so the defaults are stored here.
        PreferenceManager.setDefaultValues(this, R.xml.settings, false);
        // LoginTask reads these preferences from its background thread.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Already logged in, e.g. the service notification was tapped.
        if (Operations.getInstance().getCurrentUser() != null) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
            return;
        }

        setContentView(R.layout.activity_login);

        editTextLogin = (EditText) findViewById(R.id.editTextLogin);
        editTextPassword = (EditText) findViewById(R.id.editTextPassword);

        findViewById(R.id.buttonLogin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String login = editTextLogin.getText().toString();
                String password = editTextPassword.getText().toString();

                // Empty fields never reach the network; only an empty string is rejected, so
                // whitespace passes.
                if (Utils.isStringNullOrEmpty(login) || Utils.isStringNullOrEmpty(password)) {
                    Toast.makeText(LoginActivity.this, "Proszę podać login i hasło!", Toast.LENGTH_SHORT).show();
                    return;
                }

                // The task reads its arguments by index: login first, password second.
                new LoginTask().execute(login, password);
            }
        });
    }

    private class LoginTask extends AsyncTask<String, Void, ApiGetResponse> {

        @Override
        protected ApiGetResponse doInBackground(String... params) {
            try {
                // The password is sent and stored only as the lower-case hex SHA-256 of its
                // UTF-8 bytes.
                StringBuilder passwordHash = new StringBuilder();
                // SHA-256 gives 32 bytes and %02x writes each as two zero-padded digits (0x0a
                // becomes "0a"), so the hash is always 64 characters.
                for (byte b : MessageDigest.getInstance("SHA-256").digest(params[1].getBytes("UTF-8"))) {
                    passwordHash.append(String.format("%02x", b));
                }

                // Login needs the context and the API path.
                Operations.getInstance().setUp(getApplicationContext(), Utils.createConfig(prefs, getResources(), null));
                ApiGetResponse response = Operations.getInstance().login(prefs, params[0], passwordHash.toString());
                if (response.getResult() == ApiSendStatus.OK) {
                    // Catalogs are fetched only after an accepted login; an exception here makes
                    // the whole attempt report failure.
                    Operations.getInstance().synchronizeCatalogs();
                }
                return response;
            }
            catch (Exception ex) {
                Utils.log(ex);
                // Any failure, hashing and setup included, ends as null, which onPostExecute shows
                // as the generic login error.
                return null;
            }
        }

        @Override
        protected void onPostExecute(ApiGetResponse result) {
            // A rejected login shows the server's error text; only a null result gets the generic
            // message.
            if (result == null || result.getResult() != ApiSendStatus.OK) {
                Toast.makeText(LoginActivity.this, result != null ? result.getError() : "Błąd logowania!", Toast.LENGTH_LONG).show();
                return;
            }

            // MainActivity starts Operations and the service.
            startActivity(new Intent(LoginActivity.this, MainActivity.class));
            finish();
        }
    }
}
