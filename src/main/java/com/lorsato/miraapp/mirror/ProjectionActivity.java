/*
 * Asks the user for screen-capture consent and hands the outcome to ScreenCastService. onCreate
 * reads a projection type extra and at once opens the system capture prompt with request code 1.
 * On approval, onActivityResult starts the service with the startmirror action and passes the
 * result code and the returned intent as extras. On refusal it shows a toast and restores the
 * stream controller's previous state, and the activity finishes in every path.
 */
package com.lorsato.miraapp.mirror;

import app.controller.MiteNorManager;

import android.app.Activity;
import android.content.Intent;
import android.media.projection.MediaProjectionConfig;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.lorsato.miraapp.R;

public class ProjectionActivity extends Activity {
    private int projectionType = 0;

    private void requestScreenCapture() {
        MediaProjectionManager mediaProjectionManager =
                (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);

        Intent intent;
        // From Android 14 the request carries a default-display config, so the prompt offers
        // capture of the whole default display.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
            intent = mediaProjectionManager.createScreenCaptureIntent(MediaProjectionConfig.createConfigForDefaultDisplay());
        else
            intent = mediaProjectionManager.createScreenCaptureIntent();

        startActivityForResult(intent, 1);

    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1) {
            if (resultCode != Activity.RESULT_OK) {
                Log.i("iEzVu","User cancelled");
                Toast.makeText(this, getString(R.string.screen_recording_canceled), Toast.LENGTH_SHORT).show();

                MiteNorManager.getInstance().getStreamController().restorePreviousState();
                finish();
                return;
            }
            Log.i("iEzVu", "Starting screen capture");
            Intent myIntent = new Intent(this, ScreenCastService.class);
            myIntent.setAction("com.lorsato.miraapp.mirror.startmirror");

            // These key strings must match the ones ScreenCastService reads for startmirror, where
            // an absent result code shows up as its -10001 default.
            myIntent.putExtra("actions.service.result.code.key", resultCode);
            myIntent.putExtra("actions.service.result.intent.key", data);
            startService(myIntent);

        }
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        projectionType = getIntent().getIntExtra("com.teltetix.projection_type", 0);

        requestScreenCapture();
    }

}
