/*
 * Checks UIUtils' screen metrics, unit conversion, time text and toast after a MainEntry launch,
 * which runs before every test. Metrics are compared with what the display and system resources
 * report for the configured screen, and time text with a Calendar read at the start of the test.
 */
package com.talvania.ps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.widget.Toast;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class UIUtilsTest {
    /**
     * MainEntry's launch publishes the application context to UIUtils, as MainEntryTest asserts,
     * so each test starts from that state.
     */
    @Before
    public void launch() {
        Robolectric.buildActivity(MainEntry.class).setup();
    }

    /**
     * At 420 dpi the density is 420 / 160 = 2.625.
     */
    @Test
    @Config(qualifiers = "w400dp-h700dp-420dpi")
    public void screenMetrics() {
        DisplayMetrics real = new DisplayMetrics();
        ShadowDisplay.getDefaultDisplay().getRealMetrics(real);
        assertEquals(2.625f, UIUtils.density(), 0.001f);
        // Width and height are expected to match the real metrics, which include the system bar
        // areas.
        assertEquals(real.widthPixels, UIUtils.winWidth());
        assertEquals(real.heightPixels, UIUtils.winHeight());
        Resources system = Resources.getSystem();
        assertEquals(system.getDimensionPixelSize(system.getIdentifier("status_bar_height", "dimen", "android")),
                UIUtils.status_bar_height());
        assertEquals(system.getDimensionPixelSize(system.getIdentifier("navigation_bar_height", "dimen", "android")),
                UIUtils.navigation_bar_height());
        // The whole density counts, not its integer part: 10 dp are 26.25 px.
        assertEquals(26, UIUtils.dp2px(10));
        // 21 px / 2.625 = 8.0, so px2dp(21) is 8.
        assertEquals(8, UIUtils.px2dp(21));
    }

    @Test
    public void timeText() {
        Calendar now = Calendar.getInstance();
        String two = "\\d\\d";
        // y gives the four-digit year; m and d are zero-padded to two digits, with months counted
        // from 1 rather than Calendar's 0.
        assertEquals(String.valueOf(now.get(Calendar.YEAR)), UIUtils.getTime("y"));
        assertEquals(String.format("%02d", now.get(Calendar.MONTH) + 1), UIUtils.getTime("m"));
        assertEquals(String.format("%02d", now.get(Calendar.DAY_OF_MONTH)), UIUtils.getTime("d"));
        // h, f and s are only checked as two digits, since they can change between the Calendar
        // read and the call.
        for (String part : new String[] {"h", "f", "s"}) {
            assertTrue(part, UIUtils.getTime(part).matches(two));
        }
        // Codes combine: ymd is year, month and day run together, and characters such as - and :
        // pass through unchanged.
        assertEquals(String.format("%tY%<tm%<td", now), UIUtils.getTime("ymd"));
        assertTrue(UIUtils.getTime("y-m-d H:i:s").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        // w yields the character at DAY_OF_WEEK - 1 in a seven-character string, so Sunday, which
        // Calendar numbers 1, takes the first.
        assertEquals("日一二三四五六".substring(now.get(Calendar.DAY_OF_WEEK) - 1, now.get(Calendar.DAY_OF_WEEK)),
                UIUtils.getTime("w"));
        // A string outside the known forms gives the full date and time with slashes.
        assertTrue(UIUtils.getTime("other").matches("\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d"));
    }

    @Test
    public void toastShowsTheMessage() {
        // The toast is expected to show the message as given, with short duration.
        UIUtils.toast("已接单");
        assertEquals("已接单", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().getDuration());
    }
}
