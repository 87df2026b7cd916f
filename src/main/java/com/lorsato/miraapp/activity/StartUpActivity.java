/*
 * Gates app start behind a one-time privacy consent dialog, then starts analytics and the
 * MiteNorSdk and opens MainActivity. Agreeing enables Firebase and, from Android 13, first asks
 * for the notification permission, whose answer, granted or not, leads to initSdkAndOpen.
 * Disagreeing disables Firebase and closes the activity. initSdkAndOpen runs SDK init on a
 * background thread when needed and opens MainActivity afterwards, passing on any "url" extra.
 * When MainActivity returns, this activity finishes.
 */
package com.lorsato.miraapp.activity;

import app.ixralor.AppPreferences;
import analytics.AnalyticsHolder;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.teltetix.androidkit.mitenor.MiteNorSdk;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.lorsato.miraapp.MainActivity;
import com.lorsato.miraapp.R;

public class StartUpActivity extends AppCompatActivity {
    /**
     * Request code that lets onActivityResult recognise the return of MainActivity.
     */
    private static final int RC_MAIN = 10001;
    private ActivityResultLauncher<String> permissionLauncher;

    public StartUpActivity() {
        // Result launchers must be registered before the activity reaches STARTED, and registering
        // in the constructor meets that rule.
        permissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), this::onPermissionResult);
    }

    /**
     * Back presses are ignored on this screen.
     */
    @Override
    public void onBackPressed() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start_up);
        showConsentDialog();
    }

    private void showConsentDialog() {
        // When the stored preference says the dialog is not needed, startup goes on directly and
        // the stored choice is left as it is.
        if (!AppPreferences.shouldShowPrivacy(this)) {
            initSdkAndOpen();
            return;
        }

        final String message = getString(R.string.consent_message);

        // The consent text is HTML: Html.fromHtml renders it here, and the LinkMovementMethod set
        // below makes its links tappable.
        AlertDialog dialog = new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Light_Dialog)
                .setCancelable(false)
                .setTitle(R.string.consent_title)
                .setMessage(Html.fromHtml(message))
                .setPositiveButton(R.string.agree_and_continue, (d, which) -> {
                    AppPreferences.setFirebaseEnabled(this, true);
                    AppPreferences.markPrivacyShown(this);

                    // FirebaseMessaging.getInstance needs an initialised default FirebaseApp and
                    // throws without one, so the call is skipped when no app exists.
                    if (!FirebaseApp.getApps(this).isEmpty()) {

                        FirebaseMessaging.getInstance().setAutoInitEnabled(true);
                    }

                    // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU);
                    // older versions continue straight to startup.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
                    } else {
                        initSdkAndOpen();
                    }
                })
                .setNegativeButton(R.string.disagree_and_exit, (d, which) -> {
                    AppPreferences.setFirebaseEnabled(this, false);

                    if (!FirebaseApp.getApps(this).isEmpty()) {
                        FirebaseMessaging.getInstance().setAutoInitEnabled(false);
                    }
                    // Declining closes the activity without starting the SDK or opening
                    // MainActivity.
                    finish();
                })
                .create();

        // getButton returns the button views only after the dialog is shown, so the colours are
        // set from the show listener.
        dialog.setOnShowListener(this::styleDialogButtons);
        dialog.show();

        // The message view exists only once show() has built the dialog content, so this lookup
        // must follow dialog.show().
        TextView body = dialog.findViewById(android.R.id.message);
        body.setMovementMethod(LinkMovementMethod.getInstance());

        if (dialog.getWindow() != null) {
            Window window = dialog.getWindow();
            window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
            window.setGravity(Gravity.CENTER);
        }
    }

    private void styleDialogButtons(DialogInterface dialogInterface) {
        AlertDialog dialog = (AlertDialog) dialogInterface;
        TextView positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        TextView negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        positiveButton.setTextColor(ContextCompat.getColor(this, android.R.color.black));
        negativeButton.setTextColor(ContextCompat.getColor(this, android.R.color.black));
    }

    /**
     * The result is not checked: startup continues whether or not notifications were allowed.
     */
    private void onPermissionResult(Boolean isGranted) {
        initSdkAndOpen();
    }

    private void openMainActivity() {
        Intent intent = new Intent();
        intent.setClass(getApplicationContext(), MainActivity.class);
        // Only a non-null "url" extra is copied, and the cast expects it to be a String.
        if (getIntent() != null && getIntent().getExtras() != null) {
            String url = (String) getIntent().getExtras().get("url");
            if (url != null) {
                intent.putExtra("url", url);
            }
        }
        // Started for a result so this activity stays beneath MainActivity and can finish when it
        // returns.
        startActivityForResult(intent, RC_MAIN);
    }

    private class InitSdkTask extends AsyncTask<MiteNorSdk, Void, Void> {
        private InitSdkTask() {

        }

        protected Void doInBackground(MiteNorSdk... miteNorSdk) {
            // The SDK is the single varargs element; init runs on a pool thread, off the main
            // thread.
            miteNorSdk[0].init(null, null);
            return null;
        }

        /**
         * onPostExecute runs on the main thread after init finishes, so MainActivity is opened
         * from here.
         */
        protected void onPostExecute(Void result) {
            StartUpActivity.this.openMainActivity();
        }
    }

    private void initSdkAndOpen() {
        initAnalytics();

        // Reuses the shared instance if there is one; otherwise builds a new one from the
        // license_key and pubid string resources.
        MiteNorSdk miteNorSdk = MiteNorSdk.getSharedSdk();
        if (miteNorSdk == null) {
            miteNorSdk = new MiteNorSdk(getApplicationContext(), getResources().getString(R.string.license_key), getResources().getString(R.string.pubid));
        }
        if (!miteNorSdk.isInitialized()) {
            // THREAD_POOL_EXECUTOR lets init run alongside other AsyncTasks instead of waiting in
            // the default serial queue.
            new InitSdkTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new MiteNorSdk[]{miteNorSdk});
        } else {
            openMainActivity();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes are ignored; once MainActivity returns, with any result code,
        // startup finishes.
        if (requestCode != RC_MAIN) {
            return;
        }
        StartUpActivity.this.finish();
    }

    private void initAnalytics() {

        // Nothing is set up unless the stored consent enabled Firebase; one FirebaseAnalytics
        // instance is then cached in AnalyticsHolder for later reuse.
        if (!AppPreferences.isFirebaseEnabled(getApplicationContext())) return;

        FirebaseAnalytics analytics = AnalyticsHolder.getAnalytics();
        if (analytics == null) {
            analytics = FirebaseAnalytics.getInstance(getApplicationContext());
            AnalyticsHolder.setAnalytics(analytics);
        }
    }
}
