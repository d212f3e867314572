/*
 * Checks how AndroidAgeSignals turns the age-signals library's answers into one
 * AgeSignalsResultData per call. playWith puts a Mockito static mock in place of the library's
 * factory, so AndroidAgeSignals gets either a Mockito mock or the library's FakeAgeSignalsManager;
 * it then runs playAgeSignals. onlyResult idles the main looper and insists that exactly one
 * result arrived. The expected values fix the slots: the sixth holds a library error code, or -100
 * for any other exception, and the seventh holds the access status. The first slot is true in
 * every case here that carries age data.
 */
package com.example.agesignals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Build;
import android.os.Looper;

import com.google.android.gms.tasks.Tasks;
import com.google.android.play.agesignals.AgeSignalsAccessResult;
import com.google.android.play.agesignals.AgeSignalsException;
import com.google.android.play.agesignals.AgeSignalsManager;
import com.google.android.play.agesignals.AgeSignalsManagerFactory;
import com.google.android.play.agesignals.AgeSignalsResult;
import com.google.android.play.agesignals.testing.FakeAgeSignalsManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.MockedStatic;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AndroidAgeSignalsTest {
    /**
     * Results collect here through the callback, and the looping tests clear the list before each
     * pass.
     */
    private final List<AgeSignalsResultData> results = new ArrayList<>();
    private final AgeSignalsCallback callback = results::add;

    /** Runs what was posted to the main thread and returns the one result that reached the callback. */
    private AgeSignalsResultData onlyResult() {
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, results.size());
        return results.get(0);
    }

    /**
     * A null status is allowed here, and the second test shows it reported back as 0.
     */
    private static AgeSignalsAccessResult access(Integer status) {
        return AgeSignalsAccessResult.builder().setAgeSignalsStatus(status).build();
    }

    /** Plays the age signals with the given manager standing where the library's factory would create one. */
    private AgeSignalsResultData playWith(AgeSignalsManager manager) {
        Activity activity = Robolectric.setupActivity(Activity.class);
        // The static mock lasts only inside this try block, so the real factory is back before the
        // next test, and the result is read before the block closes.
        try (MockedStatic<AgeSignalsManagerFactory> factory = mockStatic(AgeSignalsManagerFactory.class)) {
            factory.when(() -> AgeSignalsManagerFactory.create(any())).thenReturn(manager);
            new AndroidAgeSignals().playAgeSignals(activity, callback);
            // Nothing may arrive synchronously; the callback is expected only once the main looper
            // runs.
            assertTrue(results.isEmpty());
            return onlyResult();
        }
    }

    @Test
    public void withoutPlayStoreTheLibraryErrorReachesTheCallback() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        // With no mocked factory the real library runs, and under Robolectric its error reaches
        // the sixth slot as -2.
        new AndroidAgeSignals().playAgeSignals(activity, callback);
        assertEquals(new AgeSignalsResultData(false, null, null, null, null, -2, null), onlyResult());
    }

    @Test
    public void accessNotSharedGivesThatStatusAndNoCheck() {
        // Access statuses 0, 2 and null all stop the flow before checkAgeSignals, and null is
        // reported as 0 in the seventh slot.
        for (Integer status : new Integer[] {0, 2, null}) {
            results.clear();
            AgeSignalsManager manager = mock(AgeSignalsManager.class);
            when(manager.requestAgeSignalsAccess(any())).thenReturn(Tasks.forResult(access(status)));
            AgeSignalsResultData result = playWith(manager);
            assertEquals(new AgeSignalsResultData(false, null, null, null, null, null, status == null ? 0 : status), result);
            verify(manager, never()).checkAgeSignals(any());
        }
    }

    @Test
    public void failedCheckAfterConsentKeepsTheAccessStatus() {
        FakeAgeSignalsManager fake = new FakeAgeSignalsManager();
        // Access status 1 lets the flow go on to checkAgeSignals, where the fake throws; its code
        // -3 is kept next to the access status 1.
        fake.setNextAgeSignalsAccessResult(access(1));
        fake.setNextAgeSignalsException(new AgeSignalsException(-3));
        assertEquals(new AgeSignalsResultData(false, null, null, null, null, -3, 1), playWith(fake));

        results.clear();
        AgeSignalsManager manager = mock(AgeSignalsManager.class);
        when(manager.requestAgeSignalsAccess(any())).thenReturn(Tasks.forResult(access(1)));
        // An exception that is not an AgeSignalsException is reported as -100 instead of by a code
        // of its own.
        when(manager.checkAgeSignals(any())).thenReturn(Tasks.forException(new IllegalStateException("broken")));
        assertEquals(new AgeSignalsResultData(false, null, null, null, null, -100, 1), playWith(manager));
    }

    @Test
    public void checkAfterConsentGivesTheAgeSignals() {
        FakeAgeSignalsManager fake = new FakeAgeSignalsManager();
        fake.setNextAgeSignalsAccessResult(access(1));
        // The age range source 2 appears nowhere in the expected result. The significant-change
        // status 3 lands in the second slot, next to the bounds 13 and 15 and the install id.
        fake.setNextAgeSignalsResult(AgeSignalsResult.builder()
            .setAgeRangeSource(2).setSignificantChangeStatus(3)
            .setAgeLower(13).setAgeUpper(15).setInstallId("install-7").build());
        assertEquals(new AgeSignalsResultData(true, 3, 13, 15, "install-7", null, 1), playWith(fake));
    }

    @Test
    public void ageRangeTestRoundTripsEveryUserStatus() {
        // Each pair is the status passed in and the status expected back: 0 to 5 pass through
        // unchanged, while null and 9 both become 4.
        Integer[][] cases = {{0, 0}, {1, 1}, {2, 2}, {3, 3}, {5, 5}, {null, 4}, {4, 4}, {9, 4}};
        for (Integer[] c : cases) {
            results.clear();
            new AndroidAgeSignals().testAgeRange(Robolectric.setupActivity(Activity.class), 8, 12, c[0], callback);
            // Every test range here reports success with the fixed install id "fake_install_id"
            // and leaves the error and access slots null.
            assertEquals(new AgeSignalsResultData(true, c[1], 8, 12, "fake_install_id", null, null), onlyResult());
        }
        // getDeviceSdkVersion reports the running SDK level, which Robolectric sets from its
        // configuration.
        assertEquals(Build.VERSION.SDK_INT, new AndroidAgeSignals().getDeviceSdkVersion());
    }
}
