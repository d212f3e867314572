/*
 * The start. The game (Unity's engine and its C# scripts) is the host and can't run here, so this
 * plays its part under Robolectric and no more: it starts the game's activity, calls each plug-in
 * as the game's scripts would, and prints what comes back. Run it with the README's command.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.example.agesignals.AndroidAgeSignals;
import com.syratix.bootobb.PermissionRequestActivity;
import com.syratix.rebelracing.LargeScreenLetterbox;
import com.unity3d.player.UnityPlayerActivity;
import com.zalrelio.autointeraction.InteractionInterface;
import com.zalrelio.autointeraction.InteractionService;

import in.mellavo.PspnUnityWrapper;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    @Test
    public void playTheGame() throws Exception {
        // Robolectric.setupActivity drives the activity through create, start and resume, so its
        // UnityPlayer and frame layout exist before any plug-in touches them.
        UnityPlayerActivity game = Robolectric.setupActivity(UnityPlayerActivity.class);

        System.out.println("== Large-screen letterbox");
        // In a tall window the letterbox sets the game view's height to the content width divided
        // by this ratio. It sends its state to LetterboxHandler.OnLetterboxState through
        // UnitySendMessage.
        LargeScreenLetterbox.install(game, 1.0F, "LetterboxHandler", "OnLetterboxState");
        // The letterbox records the game view's size in the frame layout's layout params.
        ViewGroup.LayoutParams gameView = game.getUnityPlayerConnection().getFrameLayout().getLayoutParams();
        System.out.println("game view " + gameView.width + " x " + gameView.height + " (-1 = MATCH_PARENT)");
        // Printing and then clearing the log makes each section show only the messages it caused.
        printUnityMessages();

        System.out.println("== PSPN bridge");
        // Initialization answers with HandleOnInitializeComplete carrying these four values as
        // JSON, and the pause followed by a resume yields HandleOnDataUpdated.
        PspnUnityWrapper.initialize(game, 42, 7, 3, "spring");
        PspnUnityWrapper.onApplicationPause(true);
        PspnUnityWrapper.onApplicationPause(false);
        // The view and click calls send nothing to the game; only updateClaimed answers, with
        // HandleOnComplete and the position and key.
        PspnUnityWrapper.viewHandle(3, "offer-key");
        PspnUnityWrapper.clickHandle(3, "offer-key");
        PspnUnityWrapper.updateClaimed(3, "offer-key");
        printUnityMessages();

        System.out.println("== Age signals");
        AndroidAgeSignals ageSignals = new AndroidAgeSignals();
        // Under Robolectric there is no Play Store, so this prints the library's error result,
        // while testAgeRange builds its result from the given range and status.
        ageSignals.playAgeSignals(game, result -> System.out.println("playAgeSignals -> " + result));
        ageSignals.testAgeRange(game, 13, 15, 2, result -> System.out.println("testAgeRange -> " + result));
        // Both results are posted to the main looper, so nothing prints until the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("getDeviceSdkVersion -> " + ageSignals.getDeviceSdkVersion());

        System.out.println("== UI automation (waits 60 s)");
        // The call only schedules a job, id 1000 for InteractionService; the 60 s wait happens
        // later, inside onHandleWork.
        InteractionInterface.RunUiAutomation(game, "CloseIronsource");
        JobScheduler scheduler = (JobScheduler) game.getApplicationContext().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        System.out.println("pending job " + scheduler.getAllPendingJobs().get(0).getId()
            + " for " + scheduler.getAllPendingJobs().get(0).getService().getClassName());
        // The job scheduler's part: the queued work goes to the service's onHandleWork.
        InteractionService service = Robolectric.buildService(InteractionService.class).create().get();
        // onHandleWork is not visible from this class's package, so it is reached by reflection
        // with setAccessible.
        Method onHandleWork = InteractionService.class.getDeclaredMethod("onHandleWork", Intent.class);
        onHandleWork.setAccessible(true);
        onHandleWork.invoke(service, new Intent().putExtra(InteractionInterface.intentExtraName, "CloseIronsource"));
        // The automation finishes the ad's controller activity, not the game, so this is expected
        // to print false.
        System.out.println("game activity finishing: " + game.isFinishing());

        System.out.println("== Storage-permission prompt");
        PermissionRequestActivity prompt = Robolectric.setupActivity(PermissionRequestActivity.class);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("title: " + shadowOf(dialog).getTitle());
        System.out.println("message: " + ((TextView) dialog.findViewById(android.R.id.message)).getText());
        // Clicking the positive button requests the storage permission, and idling runs the work
        // the click posted.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("requested: " + String.join(",", shadowOf(prompt).getLastRequestedPermission().requestedPermissions));
        // Robolectric records the permission request without answering it, so the grant is
        // delivered by hand; a grant makes the prompt finish.
        prompt.onRequestPermissionsResult(0, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
            new int[] {PackageManager.PERMISSION_GRANTED});
        System.out.println("granted; prompt finishing: " + prompt.isFinishing());
    }

    /**
     * UnitySendMessage logs under the tag "Unity", so this reads that tag; clearing afterwards
     * keeps a later section from printing these lines again.
     */
    private static void printUnityMessages() {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            System.out.println("Unity received " + item.msg);
        }
        ShadowLog.clear();
    }
}
