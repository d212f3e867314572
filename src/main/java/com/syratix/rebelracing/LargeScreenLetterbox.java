/*
 * Keeps the game view no narrower than a minimum width:height by shrinking its height and centring
 * it in a black content FrameLayout. It also reports a "largeScreen;rotationLocked;orientation"
 * state string to a Unity callback whenever that string changes. install hops to the UI thread;
 * installOnUiThread stores the settings in static fields, registers the display and
 * rotation-setting listeners once, adds a size-change listener once per content view, and then
 * calls apply. Layout changes re-run apply, while display and setting changes call notifyState
 * directly. Both paths end in notifyState, which drops repeats by comparing against the last state
 * sent.
 */
package com.syratix.rebelracing;

import android.app.Activity;
import android.database.ContentObserver;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.unity3d.player.IUnityPlayerSupport;
import com.unity3d.player.UnityPlayer;

public final class LargeScreenLetterbox {

    private static final String TAG = "LargeScreenLetterbox";

    // Smallest display side, in dp, from which a screen counts as large.
    private static final int LARGE_SCREEN_MIN_DP = 600;

    // Minimum width:height of the game view; narrower windows get a letterboxed game view.
    private static float s_minAspect = 1.0F;

    /**
     * Target GameObject for UnitySendMessage; while this or the method name is null, state is
     * still tracked and logged but not sent.
     */
    private static String s_callbackObject;
    private static String s_callbackMethod;
    /**
     * Last state string sent. It is reset on each install so the new callback receives the current
     * state even if it is unchanged.
     */
    private static String s_lastState;
    /**
     * Content view that already carries the size-change listener.
     */
    private static View s_layoutContent;
    /**
     * Guards the one-time listener registration; those listeners keep the activity from the first
     * install.
     */
    private static boolean s_listenersInstalled;

    private LargeScreenLetterbox() {}

    // Hops to the UI thread before touching the view hierarchy.
    public static void install(final Activity activity, final float minAspect, final String callbackObject, final String callbackMethod) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                installOnUiThread(activity, minAspect, callbackObject, callbackMethod);
            }
        });
    }

    private static void installOnUiThread(final Activity activity, float minAspect, String callbackObject, String callbackMethod) {
        // Clamped so the division in apply never uses zero or a negative value; for example, 0
        // becomes 0.1.
        s_minAspect = Math.max(minAspect, 0.1F);
        s_callbackObject = callbackObject;
        s_callbackMethod = callbackMethod;
        s_lastState = null;

        // The content view (android.R.id.content) is expected to be a FrameLayout whose direct
        // child is the game view. If it isn't, a logcat warning is written instead of crashing
        // and only the in-game letterbox is lost.
        final ViewGroup content = activity.findViewById(android.R.id.content);
        final View unityView = findUnityView(activity, content);

        // Registered before the early return below, so state changes are still reported when
        // letterboxing is disabled.
        if (!s_listenersInstalled) {
            s_listenersInstalled = true;
            installStateListeners(activity);
        }

        if (!(content instanceof FrameLayout) || unityView == null || unityView.getParent() != content) {
            Log.w(TAG, "Unity view not found directly under the content FrameLayout; in-game letterboxing disabled");
            notifyState(activity);
            return;
        }

        // The layout listener is added once per content view. Later installs on the same content
        // just re-apply with the new aspect; a recreated activity's new content gets its own.
        if (s_layoutContent != content) {
            s_layoutContent = content;
            // Black shows in the bands left above and below the shrunken game view.
            content.setBackgroundColor(Color.BLACK);
            content.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                           int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    // Only a real size change triggers apply. Resizing the child in apply relays
                    // out the content at the same size, so this check stops a loop.
                    if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
                        // Posted so the layout params change runs after the current layout pass,
                        // not inside it.
                        v.post(new Runnable() {
                            public void run() {
                                // Uses the content and game view captured when this listener was
                                // registered.
                                apply(activity, content, unityView);
                            }
                        });
                    }
                }
            });
        }
        apply(activity, content, unityView);
    }

    /**
     * Prefers the Unity player's frame layout, falls back to the content's first child, and
     * returns null if content is null or has no children.
     */
    private static View findUnityView(Activity activity, ViewGroup content) {
        if (activity instanceof IUnityPlayerSupport) {
            UnityPlayer player = ((IUnityPlayerSupport) activity).getUnityPlayerConnection();
            if (player != null) {
                return player.getFrameLayout();
            }
        }
        if (content != null && content.getChildCount() > 0) {
            return content.getChildAt(0);
        }
        return null;
    }

    private static void apply(Activity activity, ViewGroup content, View unityView) {
        int width = content.getWidth();
        int height = content.getHeight();
        // Before the first layout the size is 0; sizing is skipped and the layout listener applies
        // it once a real size arrives.
        if (width > 0 && height > 0) {
            float minAspect = s_minAspect;
            int gameHeight = height;
            // Example: at 1200x1600 with minAspect 1.0, 1200 < 1600, so gameHeight becomes 1200,
            // leaving 200 px bands top and bottom. At 1600x1200 the height is kept.
            if (width < height * minAspect) {
                // Never below 1 px, even for extreme aspects.
                gameHeight = Math.max(1, Math.round(width / minAspect));
            }
            // An unshrunk view uses MATCH_PARENT so it follows later content size changes without
            // a new apply.
            int frameHeight = (gameHeight == height) ? FrameLayout.LayoutParams.MATCH_PARENT : gameHeight;

            ViewGroup.LayoutParams existing = unityView.getLayoutParams();
            // Skips setLayoutParams, and the extra layout and log it causes, when the current
            // params already match.
            boolean reusable = existing instanceof FrameLayout.LayoutParams
                && existing.width == FrameLayout.LayoutParams.MATCH_PARENT
                && existing.height == frameHeight
                && ((FrameLayout.LayoutParams) existing).gravity == Gravity.CENTER;
            if (!reusable) {
                Log.i(TAG, "Window " + width + "x" + height + ", game view " + width + "x" + gameHeight);
                unityView.setLayoutParams(new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    frameHeight,
                    Gravity.CENTER));
            }
        }
        // Runs even when the size is still zero, so the callback gets an initial state.
        notifyState(activity);
    }

    // Watches for display and rotation-setting changes and reports them to the game as state.
    private static void installStateListeners(final Activity activity) {
        // Main-looper handler, so both callbacks and notifyState run on the UI thread.
        final Handler handler = new Handler(Looper.getMainLooper());
        Runnable notify = new Runnable() {
            public void run() {
                notifyState(activity);
            }
        };

        DisplayManager displayManager = (DisplayManager) activity.getSystemService(Activity.DISPLAY_SERVICE);
        if (displayManager != null) {
            displayManager.registerDisplayListener(new DisplayManager.DisplayListener() {
                public void onDisplayAdded(int displayId) {}
                public void onDisplayRemoved(int displayId) {}
                public void onDisplayChanged(int displayId) {
                    handler.post(notify);
                }
            }, handler);
        }

        // ACCELEROMETER_ROTATION is the auto-rotate switch; any change to it may flip the locked
        // flag.
        activity.getContentResolver().registerContentObserver(
            Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION),
            false,
            new ContentObserver(handler) {
                @Override
                public void onChange(boolean selfChange) {
                    handler.post(notify);
                }
            });
    }

    /**
     * Judged on the full display size, not the window, so a split-screen window does not change
     * the result. Example: 1600x2560 px at density 2.0 gives 800 dp ≥ 600, which counts as large.
     * A non-positive density gives false.
     */
    private static boolean isLargeScreen(Activity activity) {
        Point size = displaySize(activity);
        float density = activity.getResources().getDisplayMetrics().density;
        if (density <= 0f) {
            return false;
        }
        return Math.min(size.x, size.y) / density >= LARGE_SCREEN_MIN_DP;
    }

    /**
     * On Android R and later this is the maximum window bounds; earlier versions use the real
     * display size including system bars.
     */
    private static Point displaySize(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Rect bounds = activity.getWindowManager().getMaximumWindowMetrics().getBounds();
            return new Point(bounds.width(), bounds.height());
        }
        Point size = new Point();
        activity.getWindowManager().getDefaultDisplay().getRealSize(size);
        return size;
    }

    private static boolean isRotationLocked(Activity activity) {
        // A missing setting defaults to 1 (auto-rotate on), which counts as unlocked.
        return Settings.System.getInt(activity.getContentResolver(),
            Settings.System.ACCELEROMETER_ROTATION, 1) == 0;
    }

    // Current display rotation, named after Unity's ScreenOrientation values.
    private static String displayOrientation(Activity activity) {
        Display display;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            display = activity.getDisplay();
        } else {
            display = activity.getWindowManager().getDefaultDisplay();
        }
        if (display == null) {
            return "Unknown";
        }
        int rotation = display.getRotation();
        Point size = displaySize(activity);
        // Rotations 90 and 270 swap the axes. Example: a 1080x2400 phone at ROTATION_90 reports
        // 2400x1080, and x > y marks it naturally portrait.
        boolean naturallyPortrait = (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270)
            ? size.x > size.y
            : size.x < size.y;
        // On a naturally landscape device the names shift by one step; for example, ROTATION_90
        // reports PortraitUpsideDown.
        switch (rotation) {
            case Surface.ROTATION_0:
                return naturallyPortrait ? "Portrait" : "LandscapeLeft";
            case Surface.ROTATION_90:
                return naturallyPortrait ? "LandscapeLeft" : "PortraitUpsideDown";
            case Surface.ROTATION_180:
                return naturallyPortrait ? "PortraitUpsideDown" : "LandscapeRight";
            case Surface.ROTATION_270:
            // Unknown rotation values are treated like ROTATION_270.
            default:
                return naturallyPortrait ? "LandscapeRight" : "Portrait";
        }
    }

    // State format: "largeScreen;rotationLocked;displayOrientation"
    // (e.g. "1;0;LandscapeLeft"), sent to Unity via UnitySendMessage when it changes.
    private static void notifyState(Activity activity) {
        boolean largeScreen = isLargeScreen(activity);
        boolean locked = isRotationLocked(activity);
        String state = (largeScreen ? "1" : "0") + ";" + (locked ? "1" : "0")
            + ";" + displayOrientation(activity);
        // Identical states are dropped, so display-change bursts and repeated layouts send at most
        // one message per real change.
        if (state.equals(s_lastState)) {
            return;
        }
        s_lastState = state;
        Log.i(TAG, "State " + state + " (large screen; rotation locked; display orientation)");
        if (s_callbackObject != null && s_callbackMethod != null) {
            UnityPlayer.UnitySendMessage(s_callbackObject, s_callbackMethod, state);
        }
    }
}
