/*
 * Checks that PspnUnityWrapper passes its library's callbacks to the Unity object
 * PspnNativeHandler as JSON strings, read back from the "Unity" log tag.
 */
package in.mellavo;

import static org.junit.Assert.assertEquals;

import com.unity3d.player.UnityPlayerActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PspnUnityWrapperTest {
    /**
     * Both initialize and a resume send this JSON, built from the four values passed to
     * initialize.
     */
    private static final String DATA = "{\"appId\":42,\"sectionId\":7,\"position\":3,\"urlExtension\":\"spring\"}";

    private static List<String> unityMessages() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            messages.add(item.msg);
        }
        // Clearing after each read lets every assertion see only the messages sent since the
        // previous one.
        ShadowLog.clear();
        return messages;
    }

    @Test
    public void libraryCallbacksReachUnityAsJson() {
        PspnUnityWrapper.initialize(Robolectric.setupActivity(UnityPlayerActivity.class), 42, 7, 3, "spring");
        assertEquals(List.of("PspnNativeHandler.HandleOnInitializeComplete(" + DATA + ")"), unityMessages());

        PspnUnityWrapper.onApplicationPause(true);
        PspnUnityWrapper.viewHandle(3, "offer-key");
        PspnUnityWrapper.clickHandle(3, "offer-key");
        // Pausing, and the view and click calls, send nothing to Unity.
        assertEquals(List.of(), unityMessages());

        PspnUnityWrapper.onApplicationPause(false);
        // Resuming sends the stored data again, as HandleOnDataUpdated.
        assertEquals(List.of("PspnNativeHandler.HandleOnDataUpdated(" + DATA + ")"), unityMessages());

        PspnUnityWrapper.updateClaimed(5, "claim-key");
        // updateClaimed reports its own position and key, not the ones given to initialize.
        assertEquals(List.of("PspnNativeHandler.HandleOnComplete({\"position\":5,\"apiKey\":\"claim-key\"})"), unityMessages());
    }
}
