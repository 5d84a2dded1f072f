/*
 * On boot, starts the app's session unless the terminal service is already running. With a stored
 * user it logs in with the saved login and password hash in a background task. It opens the main
 * screen on success, and the login screen when no user is stored or the login fails. goAsync keeps
 * the broadcast pending until the task's onPostExecute finishes it on either path.
 */
package pl.net.cylator.eremiza.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import pl.net.cylator.eremiza.LoginActivity;
import pl.net.cylator.eremiza.MainActivity;
import pl.net.cylator.eremiza.framework.ApiGetResponse;
import pl.net.cylator.eremiza.framework.ApiSendStatus;
import pl.net.cylator.eremiza.framework.Connectivity;
import pl.net.cylator.eremiza.framework.DatabaseAdapter;
import pl.net.cylator.eremiza.framework.Operations;
import pl.net.cylator.eremiza.framework.Utils;
import pl.net.cylator.eremiza.model.User;

public class StartAtBootBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // Handles the standard boot-completed broadcast and a quick-boot power-on action;
            // every other action is ignored.
            if (!Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()) && !"android.intent.action.QUICKBOOT_POWERON".equals(intent.getAction())) {
                return;
            }
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // Skipped when the service is already running, so a boot broadcast cannot start a
            // second session.
            if (!TerminalService.isRunning()) {
                DatabaseAdapter da = new DatabaseAdapter(context);
                User user = da.getCurrentUser();
                if (user != null) {
                    // Login needs network I/O, so it runs off the main thread. The broadcast is kept
                    // alive until the task has finished.
                    new LoginTask(context, prefs, goAsync()).execute(user);
                } else {
                    // With no stored user the login screen opens; NEW_TASK is required because the
                    // activity is started from a receiver context, not an activity.
                    Intent loginIntent = new Intent(context, LoginActivity.class);
                    loginIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(loginIntent);
                }
            }
        } catch (Exception ex) {
            Utils.log(ex);
        }
    }

    private class LoginTask extends AsyncTask<User, Void, ApiGetResponse> {

        private final SharedPreferences prefs;
        private final Context context;
        private final PendingResult pendingResult;

        public LoginTask(Context context, SharedPreferences prefs, PendingResult pendingResult) {
            super();
            this.prefs = prefs;
            this.context = context;
            this.pendingResult = pendingResult;
        }

        @Override
        protected ApiGetResponse doInBackground(User... users) {
            try {
                // Operations is configured from preferences, resources and the stored user before
                // logging in; any exception returns null, which is treated like a failed login.
                Operations.getInstance().setUp(context.getApplicationContext(), Utils.createConfig(prefs, context.getResources(), users[0]));
                return Operations.getInstance().login(prefs, users[0].getLogin(), users[0].getPasswordHash());
            }
            catch (Exception ex) {
                Utils.log(ex);
                return null;
            }
        }

        @Override
        protected void onPostExecute(ApiGetResponse result) {
            // Both exits call pendingResult.finish(), which releases the broadcast held by
            // goAsync.
            if (result == null || result.getResult() != ApiSendStatus.OK) {
                Intent i = new Intent(context, LoginActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(i);
                pendingResult.finish();
                return;
            }

            // Operations starts only after a successful login; catalog and alarm sync run on a
            // plain thread when a network is connected, and the main screen opens without waiting
            // for them.
            Operations.getInstance().start(context.getApplicationContext());
            if (Connectivity.isConnected(context)) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Operations.getInstance().synchronizeCatalogs();
                        Operations.getInstance().synchronizeAlarms();
                    }
                }).start();
            }

            Intent i = new Intent(context, MainActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
            pendingResult.finish();
        }
    }
}
