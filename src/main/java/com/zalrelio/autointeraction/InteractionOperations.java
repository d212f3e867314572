/*
 * Static helpers for UI automation: reflectively locate an unpaused activity, log a view tree,
 * block the calling thread for a number of seconds, and search a view tree for a WebView.
 */
package com.zalrelio.autointeraction;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.lang.reflect.Field;
import java.util.Map;

public class InteractionOperations {

    /**
     * Reads ActivityThread's mActivities records by reflection and returns the activity of the
     * first record whose paused flag is false. If several are unpaused, the map's iteration order
     * decides which one is returned. Any reflection failure is printed and yields null.
     */
    public static Activity GetActivity() {
        try {
            Class activityThreadClass = Class.forName("android.app.ActivityThread");
            Object activityThread = activityThreadClass.getMethod("currentActivityThread").invoke(null);
            Field activitiesField = activityThreadClass.getDeclaredField("mActivities");
            activitiesField.setAccessible(true);
            Map<Object, Object> activities = (Map<Object, Object>) activitiesField.get(activityThread);
            if(activities == null)
                return null;
            for (Object activityRecord : activities.values()) {
                Class activityRecordClass = activityRecord.getClass();
                Field pausedField = activityRecordClass.getDeclaredField("paused");
                pausedField.setAccessible(true);
                if (!pausedField.getBoolean(activityRecord)) {
                    Field activityField = activityRecordClass.getDeclaredField("activity");
                    activityField.setAccessible(true);
                    return (Activity) activityField.get(activityRecord);
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Depth-first walk that logs each child after its own descendants, so a group's subtree
     * appears before the group itself.
     */
    public static void PrintView(final ViewGroup container) {
        int childCount = container.getChildCount();

        for (int j = 0; j < childCount; j++) {
            final View view = container.getChildAt(j);

            if (view instanceof ViewGroup) {
                PrintView((ViewGroup) view);
            }

            Log.i("InteractionService", "View = " + view.toString() + " Parent = " + container.toString());
        }
    }

    /**
     * The argument is parsed as whole seconds; for example, "2" sleeps 2000 ms. Non-numeric text
     * throws NumberFormatException, which is not caught here.
     */
    public static void Wait(String timeSeconds)
    {
        try {
            Log.i("InteractionService", "Starting Wait " + timeSeconds + " seconds");
            Thread.sleep(Integer.parseInt(timeSeconds) * 1000);
            Log.i("InteractionService", "Done Waiting");
        } catch (InterruptedException e) {
            Log.e("InteractionService", "InterruptedException");
            e.printStackTrace();
        }
    }

    /**
     * Checks the view itself first, then searches children in index order depth-first. It returns
     * the first WebView found, or null if there is none.
     */
    public static WebView GetWebView(View view)
    {
        if(view instanceof WebView)
        {
            return (WebView)view;
        }
        else if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;

            int childCount = viewGroup.getChildCount();

            for (int j = 0; j < childCount; j++) {

                View childView = viewGroup.getChildAt(j);

                WebView webView = GetWebView(childView);

                if(webView != null)
                {
                    return webView;
                }
            }
        }

        return null;
    }
}
