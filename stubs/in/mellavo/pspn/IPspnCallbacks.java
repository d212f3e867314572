/*
 * Stand-in for the PSPN feature library's callback interface (a promotion service, not rebuilt):
 * the three callbacks that PspnUnityWrapper overrides.
 */
package in.mellavo.pspn;

import in.mellavo.pspn.data.PspnCompletionData;
import in.mellavo.pspn.data.PspnFeaturesData;

public interface IPspnCallbacks {
    void onInitialized(PspnFeaturesData featuresData);

    void onComplete(PspnCompletionData completionData);

    void onDataLoaded(PspnFeaturesData featuresData);
}
