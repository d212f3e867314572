/*
 * Runs named automation commands as background jobs. Callers queue an intent through enqueueWork,
 * and onHandleWork reads the command from the extra keyed by InteractionInterface.intentExtraName
 * and dispatches on it. The only known command waits, then finishes the activity that
 * InteractionOperations reports as current if it is the ironSource ad controller.
 */
package com.zalrelio.autointeraction;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.core.app.JobIntentService;

public class InteractionService extends JobIntentService {

    private static final String TAG = "InteractionService";

    /**
     * Every enqueue for this service passes this same id.
     */
    private static final int JOB_ID = 1000;

    public static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, InteractionService.class, JOB_ID, work);
    }


    @Override
    protected void onHandleWork(Intent intent) {
        String command = intent.getStringExtra(InteractionInterface.intentExtraName);
        // Assertions are normally off at runtime on Android, so a missing extra reaches the switch
        // as null, and switching on a null String throws NullPointerException.
        assert command != null;
        switch (command) {
            case "CloseIronsource":
                Log.i(TAG, "Running CloseIronsource automation");
                CloseIronsourceWebController();
                break;
            // Unrecognised commands are only logged and are not retried.
            default:
                Log.e(TAG, "Unable to run automation: " + command);
                break;
        }
    }


    private void CloseIronsourceWebController() {
        InteractionOperations.Wait("60");

        Activity activity = InteractionOperations.GetActivity();

        // With no activity found, nothing is finished and the job ends.
        if (activity == null){
            Log.e(TAG, "Could not find an active activity");
            return;
        }

        // Once the ad is gone, the current activity is the game's own; it stays open.
        if (!activity.getClass().getName().startsWith("com.ironsource.sdk.controller.")) {
            Log.e(TAG, "The current activity is not the ad controller: " + activity.getClass().getName());
            return;
        }

        activity.finish();
    }
}
