/*
 * Checks the UI automation path: InteractionInterface.RunUiAutomation queues work for
 * InteractionService through the JobScheduler, and the service's onHandleWork runs the named
 * automation. runQueuedWork plays the scheduler's part by calling onHandleWork with the automation
 * name in the intent extra. The CloseIronsource automation waits 60 s before finishing the ad's
 * controller activity, so the first test takes at least a minute. InteractionOperations' view
 * helpers are checked on view trees built by hand.
 */
package com.zalrelio.autointeraction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.webkit.WebView;

import com.ironsource.sdk.controller.ControllerActivity;
import com.unity3d.player.UnityPlayerActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class InteractionTest {

    /** Plays the job scheduler's part: the queued work goes to the service's onHandleWork. */
    private static void runQueuedWork(String automationName) {
        InteractionService service = Robolectric.buildService(InteractionService.class).create().get();
        service.onHandleWork(new Intent().putExtra(InteractionInterface.intentExtraName, automationName));
    }

    @Test
    public void closeIronsourceFinishesTheAdControllerAfterItsWait() {
        Activity ad = Robolectric.setupActivity(ControllerActivity.class);
        InteractionInterface.RunUiAutomation(ad, "CloseIronsource");

        JobScheduler scheduler = (JobScheduler) ad.getApplicationContext().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        JobInfo job = scheduler.getAllPendingJobs().get(0);
        // The work is queued as job 1000, aimed at InteractionService.
        assertEquals(1000, job.getId());
        assertEquals(InteractionService.class.getName(), job.getService().getClassName());

        long start = System.nanoTime();
        runQueuedWork("CloseIronsource");
        // onHandleWork blocks the calling thread for the whole 60 s wait, measured here with
        // nanoTime.
        assertTrue(System.nanoTime() - start >= 60_000_000_000L);
        // After the wait the controller activity is finished.
        assertTrue(ad.isFinishing());
    }

    @Test
    public void closeIronsourceLeavesTheGameOpenOnceTheAdIsGone() {
        Activity game = Robolectric.setupActivity(UnityPlayerActivity.class);
        Thread.currentThread().interrupt(); // cuts the 60 s wait short
        // With no controller activity open there is nothing to close, so the game keeps running.
        runQueuedWork("CloseIronsource");
        assertFalse(game.isFinishing());
    }

    @Test
    public void unknownAutomationIsOnlyLogged() {
        Activity game = Robolectric.setupActivity(Activity.class);
        // An unknown name only produces a log line under the tag "InteractionService", and no
        // activity is touched.
        runQueuedWork("OpenEverything");
        assertFalse(game.isFinishing());
        boolean logged = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("InteractionService")) {
            logged |= item.msg.equals("Unable to run automation: OpenEverything");
        }
        assertTrue(logged);
    }

    @Test
    public void getWebViewFindsTheFirstWebViewDepthFirst() {
        Context context = Robolectric.setupActivity(Activity.class);
        WebView self = new WebView(context);
        // A WebView passed in directly is returned as it is.
        assertSame(self, InteractionOperations.GetWebView(self));

        LinearLayout root = new LinearLayout(context);
        FrameLayout first = new FrameLayout(context);
        first.addView(new TextView(context));
        FrameLayout second = new FrameLayout(context);
        WebView nested = new WebView(context);
        second.addView(nested);
        root.addView(first);
        root.addView(second);
        root.addView(new WebView(context));
        // The search goes first into the first child and then into the second, where it finds the
        // nested WebView before reaching the root's own third child.
        assertSame(nested, InteractionOperations.GetWebView(root));

        // A group without any WebView, or a single view that is not a WebView, gives null.
        assertNull(InteractionOperations.GetWebView(first));
        assertNull(InteractionOperations.GetWebView(new TextView(context)));
    }

    @Test
    public void printViewLogsEachDescendantWithItsParentGroupContentsFirst() {
        Context context = Robolectric.setupActivity(Activity.class);
        LinearLayout root = new LinearLayout(context);
        FrameLayout group = new FrameLayout(context);
        TextView inner = new TextView(context);
        TextView last = new TextView(context);
        group.addView(inner);
        root.addView(group);
        root.addView(last);

        ShadowLog.clear();
        InteractionOperations.PrintView(root);
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("InteractionService")) {
            lines.add(item.msg);
        }
        // Children of a group are logged before the group itself, and each line names the view and
        // its direct parent. The root itself is not logged.
        assertEquals(List.of(
            "View = " + inner + " Parent = " + group,
            "View = " + group + " Parent = " + root,
            "View = " + last + " Parent = " + root), lines);
    }
}
