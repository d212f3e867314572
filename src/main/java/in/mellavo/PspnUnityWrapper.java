/*
 * Bridges a native feature library and Unity in both directions. Static methods pass
 * initialization, pause/resume and per-position view, click and claim events to PspnFeatures. The
 * lazily created singleton is registered as the callback target. Each callback turns its data
 * object into JSON with Gson and sends it to the Unity object "PspnNativeHandler".
 */
package in.mellavo;

import android.content.Context;

import com.google.gson.Gson;
import com.unity3d.player.UnityPlayer;

import in.mellavo.pspn.IPspnCallbacks;
import in.mellavo.pspn.PspnFeatures;
import in.mellavo.pspn.data.PspnCompletionData;
import in.mellavo.pspn.data.PspnFeaturesData;

public class PspnUnityWrapper implements IPspnCallbacks {
    private static PspnUnityWrapper _instance;

    /**
     * Created on first use, so initialize always registers the one shared instance as the callback
     * target.
     */
    public static PspnUnityWrapper getInstance(){
        if(_instance == null){
            _instance = new PspnUnityWrapper();
        }
        return _instance;
    }

    public static void initialize(Context context, int appId, int sectionId, int position, String urlExtension){
        PspnFeatures.initialize(context, appId, sectionId, position, urlExtension, PspnUnityWrapper.getInstance());
    }

    /**
     * Pause calls only onAppPause and returns early. Any false value resumes.
     */
    public static void onApplicationPause(boolean paused) {
        if (paused) {
            PspnFeatures.onAppPause();
            return;
        }

        PspnFeatures.onAppResume();
    }

    public static void viewHandle(int position, String apiKey){
        PspnFeatures.viewHandle(position, apiKey);
    }

    public static void clickHandle(int position, String apiKey){
        PspnFeatures.clickHandle(position, apiKey);
    }

    public static void updateClaimed(int position, String apiKey){
        PspnFeatures.updateClaimed(position, apiKey);
    }

    @Override
    public void onInitialized(PspnFeaturesData featuresData) {
        Gson gson = new Gson();
        String json = gson.toJson(featuresData);
        // The Unity side must have an object with exactly this name and a method with exactly this
        // name that takes one string, or the JSON is not received.
        UnityPlayer.UnitySendMessage("PspnNativeHandler", "HandleOnInitializeComplete", json);
    }

    @Override
    public void onComplete(PspnCompletionData completionData) {
        Gson gson = new Gson();
        String json = gson.toJson(completionData);
        UnityPlayer.UnitySendMessage("PspnNativeHandler", "HandleOnComplete", json);    }

    @Override
    public void onDataLoaded(PspnFeaturesData featuresData) {
        Gson gson = new Gson();
        String json = gson.toJson(featuresData);
        // Data loads report to HandleOnDataUpdated rather than a name matching this callback. The
        // Unity handler must use this exact string.
        UnityPlayer.UnitySendMessage("PspnNativeHandler", "HandleOnDataUpdated", json);
    }
}
