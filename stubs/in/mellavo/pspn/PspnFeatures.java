/*
 * Stand-in for the PSPN feature library (a promotion service, not rebuilt). initialize keeps the
 * callbacks and answers onInitialized with data made from its arguments; onAppResume answers
 * onDataLoaded with that data; updateClaimed answers onComplete with the position and key it was
 * given; onAppPause, viewHandle and clickHandle are logged.
 */
package in.mellavo.pspn;

import android.content.Context;
import android.util.Log;

import in.mellavo.pspn.data.PspnCompletionData;
import in.mellavo.pspn.data.PspnFeaturesData;

public class PspnFeatures {
    private static final String TAG = "PspnFeatures";

    private static IPspnCallbacks s_callbacks;
    private static PspnFeaturesData s_data;

    public static void initialize(Context context, int appId, int sectionId, int position,
                                  String urlExtension, IPspnCallbacks callbacks) {
        s_callbacks = callbacks;
        s_data = new PspnFeaturesData(appId, sectionId, position, urlExtension);
        s_callbacks.onInitialized(s_data);
    }

    public static void onAppPause() {
        Log.i(TAG, "onAppPause");
    }

    public static void onAppResume() {
        Log.i(TAG, "onAppResume");
        if (s_callbacks != null) {
            s_callbacks.onDataLoaded(s_data);
        }
    }

    public static void viewHandle(int position, String apiKey) {
        Log.i(TAG, "viewHandle " + position + " " + apiKey);
    }

    public static void clickHandle(int position, String apiKey) {
        Log.i(TAG, "clickHandle " + position + " " + apiKey);
    }

    public static void updateClaimed(int position, String apiKey) {
        Log.i(TAG, "updateClaimed " + position + " " + apiKey);
        if (s_callbacks != null) {
            s_callbacks.onComplete(new PspnCompletionData(position, apiKey));
        }
    }
}
