/*
 * Checks LargeScreenLetterbox, which sizes the Unity game view to a target aspect ratio inside the
 * activity's content view and reports a state string to a Unity object. install finds the game
 * view, applies the size, and sends "object.method(a;b;orientation)" through UnitySendMessage.
 * These tests read that string back from the "Unity" log tag. The size and state are applied again
 * after configuration changes and after changes to the accelerometer-rotation setting, and a
 * message goes out only when the state string differs from the last one. Window sizes come from
 * Robolectric qualifiers.
 */
package com.syratix.rebelracing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.provider.Settings;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.unity3d.player.UnityPlayerActivity;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LargeScreenLetterboxTest {

    /** Each test starts as a new game process would, with the letterbox not yet installed. */
    @Before
    public void newProcess() throws Exception {
        // install keeps its state in static fields, which outlive a single test, and a repeat
        // install leaves the view alone. So every non-final field except the floats is reset to
        // false or null.
        for (Field field : LargeScreenLetterbox.class.getDeclaredFields()) {
            if (!Modifier.isFinal(field.getModifiers()) && field.getType() != float.class) {
                field.setAccessible(true);
                field.set(null, field.getType() == boolean.class ? (Object) false : null);
            }
        }
    }

    private static List<String> unityMessages() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            messages.add(item.msg);
        }
        return messages;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static FrameLayout.LayoutParams gameViewParams(UnityPlayerActivity game) {
        return (FrameLayout.LayoutParams) game.getUnityPlayerConnection().getFrameLayout().getLayoutParams();
    }

    @Test
    @Config(qualifiers = "w400dp-h800dp")
    public void narrowWindowIsLetterboxedAndStateReachesUnity() {
        UnityPlayerActivity game = Robolectric.setupActivity(UnityPlayerActivity.class);
        LargeScreenLetterbox.install(game, 1.25F, "Letterbox", "OnState");

        ViewGroup content = game.findViewById(android.R.id.content);
        FrameLayout.LayoutParams params = gameViewParams(game);
        // At 400dp wide and the default density the content is 400 px, so with ratio 1.25 the game
        // view's height is 400 / 1.25 = 320, centred on a black background.
        assertEquals(400, content.getWidth());
        assertEquals(FrameLayout.LayoutParams.MATCH_PARENT, params.width);
        assertEquals(320, params.height);
        assertEquals(Gravity.CENTER, params.gravity);
        assertEquals(0xFF000000, ((ColorDrawable) content.getBackground()).getColor());
        // One message is sent at install: both flags 0 and a portrait orientation.
        assertEquals(List.of("Letterbox.OnState(0;0;Portrait)"), unityMessages());

        LargeScreenLetterbox.install(game, 1.25F, "Letterbox", "OnState");
        // Installing again keeps the same layout params object instead of applying new ones.
        assertSame(params, gameViewParams(game));
    }

    @Test
    @Config(qualifiers = "w400dp-h800dp")
    public void windowChangesReapplyTheLetterboxAndSendTheNewState() {
        ActivityController<UnityPlayerActivity> controller = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        UnityPlayerActivity game = controller.get();
        LargeScreenLetterbox.install(game, 1.0F, "Letterbox", "OnState");

        // A 1000dp by 700dp landscape window gives the game view the full height, and the first
        // flag turns to 1.
        RuntimeEnvironment.setQualifiers("w1000dp-h700dp-land");
        controller.configurationChange();
        idle();
        assertEquals(FrameLayout.LayoutParams.MATCH_PARENT, gameViewParams(game).height);
        List<String> messages = unityMessages();
        assertEquals("Letterbox.OnState(1;0;LandscapeLeft)", messages.get(messages.size() - 1));

        RuntimeEnvironment.setQualifiers("w1000dp-h1700dp-port");
        controller.configurationChange();
        idle();
        // Back in portrait at 1000dp by 1700dp, the height becomes 1000 / 1.0 = 1000 while the
        // first flag stays 1.
        assertEquals(1000, gameViewParams(game).height);
        messages = unityMessages();
        assertEquals("Letterbox.OnState(1;0;Portrait)", messages.get(messages.size() - 1));
        // No two consecutive messages are equal, so an unchanged state is not sent twice in a row.
        for (int i = 1; i < messages.size(); i++) {
            assertNotEquals(messages.get(i - 1), messages.get(i));
        }
    }

    @Test
    public void rotationSettingSendsOnlyChangedStates() {
        UnityPlayerActivity game = Robolectric.setupActivity(UnityPlayerActivity.class);
        LargeScreenLetterbox.install(game, 1.0F, "Letterbox", "OnState");

        // Turning auto-rotation off sets the second flag to 1. The bare notifyChange that follows
        // changes nothing and sends nothing, and turning rotation back on returns the flag to 0.
        Settings.System.putInt(game.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
        idle();
        game.getContentResolver().notifyChange(Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION), null);
        idle();
        Settings.System.putInt(game.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
        idle();
        assertEquals(List.of("Letterbox.OnState(0;0;Portrait)", "Letterbox.OnState(0;1;Portrait)",
            "Letterbox.OnState(0;0;Portrait)"), unityMessages());
    }

    @Test
    public void withoutCallbackTargetNothingIsSent() {
        UnityPlayerActivity game = Robolectric.setupActivity(UnityPlayerActivity.class);
        // With either the object name or the method name null, install sends no message.
        LargeScreenLetterbox.install(game, 1.0F, null, "OnState");
        LargeScreenLetterbox.install(game, 1.0F, "Letterbox", null);
        assertTrue(unityMessages().isEmpty());
    }

    @Test
    public void gameViewIsFoundInOtherActivitiesOrItsAbsenceIsLogged() {
        Activity other = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout gameView = new FrameLayout(other);
        other.setContentView(gameView);
        idle();
        LargeScreenLetterbox.install(other, 1.0F, "Letterbox", "OnState");
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) gameView.getLayoutParams();
        // In a plain activity whose content is a FrameLayout, that layout is taken as the game
        // view. At ratio 1.0 it gets a height equal to the content width.
        assertEquals(((ViewGroup) other.findViewById(android.R.id.content)).getWidth(), params.height);

        Activity empty = Robolectric.buildActivity(Activity.class).setup().get();
        // An activity with no game view only logs a warning, but the state message is still sent,
        // so each of the two installs adds one message.
        LargeScreenLetterbox.install(empty, 1.0F, "Letterbox", "OnState");
        boolean warned = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("LargeScreenLetterbox")) {
            warned |= item.msg.startsWith("Unity view not found");
        }
        assertTrue(warned);
        assertEquals(2, unityMessages().size());
    }
}
