/*
 * Tests BrightUtils' mapping between a 0–100 ratio and a brightness value up to 255, on the
 * running SDK level and with SDK_INT forced to O_MR1, and the stepping of changeBy and
 * changeByRepeat at and away from the ends. A test that changes SDK_INT relies on restoreSdk to
 * put it back, so later tests run at the configured level.
 */
package net.pelrinia.brightnessadjuster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Build;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The brightness scale and the stepping rules that the panel, widgets and assists rest on. */
@RunWith(RobolectricTestRunner.class)
public class BrightUtilsTest {

    private Application app;
    /**
     * The level Robolectric runs with, captured when the test object is built and before any test
     * changes it.
     */
    private final int sdk = Build.VERSION.SDK_INT;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void restoreSdk() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
    }

    @Test
    public void ratioAndValueFollowTheCurveFromP() {
        // Ratios below 0 clamp to 1 and ratios above 100 clamp to 255.
        assertEquals(1, BrightUtils.ratioToValue(-5));
        assertEquals(1, BrightUtils.ratioToValue(0));
        assertEquals(45, BrightUtils.ratioToValue(50));
        assertEquals(250, BrightUtils.ratioToValue(99));
        assertEquals(255, BrightUtils.ratioToValue(100));
        assertEquals(255, BrightUtils.ratioToValue(150));
        assertEquals(0, BrightUtils.valueToRatio(1));
        assertEquals(50, BrightUtils.valueToRatio(45));
        assertEquals(99, BrightUtils.valueToRatio(250));
        assertEquals(100, BrightUtils.valueToRatio(255));
        // valueToRatio never decreases across 1 to 255, though neighbouring values may share a
        // ratio.
        for (int value = 2; value <= 255; value++) {
            assertTrue(BrightUtils.valueToRatio(value) >= BrightUtils.valueToRatio(value - 1));
        }
    }

    @Test
    public void beforePTheScaleIsLinearFromTen() {
        // O_MR1 is the last level before P, so the linear scale applies.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.O_MR1);
        assertEquals(10, BrightUtils.ratioToValue(0));
        // 10 plus half of 245 is 132.5, which is expected to round to 133.
        assertEquals(133, BrightUtils.ratioToValue(50));
        assertEquals(255, BrightUtils.ratioToValue(100));
        assertEquals(0, BrightUtils.valueToRatio(10));
        assertEquals(50, BrightUtils.valueToRatio(133));
        assertEquals(100, BrightUtils.valueToRatio(255));

        Host.setBrightness(10);
        // A step down from the bottom stays at 10.
        BrightUtils.changeBy(app, -25);
        assertEquals(10, Host.brightness());
        // changeByRepeat wraps around: down from 10 it goes to 255, and up from 255 it goes back
        // to 10.
        BrightUtils.changeByRepeat(app, -25, false);
        assertEquals(255, Host.brightness());
        BrightUtils.changeByRepeat(app, 25, false);
        assertEquals(10, Host.brightness());
    }

    @Test
    public void changeByNudgesAStepThatWouldNotMoveAndClamps() {
        Host.setBrightness(1);
        // A ratio step of +1 from value 1 must still move the value, so it lands on 2.
        BrightUtils.changeBy(app, 1);
        assertEquals(2, Host.brightness());
        BrightUtils.changeBy(app, -1);
        assertEquals(1, Host.brightness());
        BrightUtils.changeBy(app, -25);
        assertEquals(1, Host.brightness());
        Host.setBrightness(255);
        BrightUtils.changeBy(app, 25);
        assertEquals(255, Host.brightness());
        // away from the ends, changeByRepeat steps as changeBy does
        Host.setBrightness(128);
        BrightUtils.changeByRepeat(app, -10, false);
        // 128 is ratio 77, and 77 − 10 = 67.
        assertEquals(BrightUtils.ratioToValue(67), Host.brightness());
    }
}
