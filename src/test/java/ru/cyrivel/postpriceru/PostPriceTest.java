package ru.cyrivel.postpriceru;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Robolectric.buildActivity;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.Calendar;

/** One test a job of the app. */
@RunWith(RobolectricTestRunner.class)
public class PostPriceTest {
    @Test
    public void startActivatesAnalyticsAndShowsTodayAndTheSavedIndices() {
        RuntimeEnvironment.getApplication().getSharedPreferences("mysettings", Context.MODE_PRIVATE).edit()
                .putString("from", "101000").putString("to", "190000").commit();
        buildActivity(MainActivity.class).setup();

        assertTrue(RuntimeEnvironment.getApplication() instanceof AppMetrica);
        assertEquals("activated with API key YOUR_APPMETRICA_API_KEY", ShadowLog.getLogsForTag("AppMetrica").get(0).msg);
        assertEquals("resumed MainActivity", ShadowLog.getLogsForTag("AppMetrica").get(1).msg);
        Calendar today = Calendar.getInstance();
        assertEquals(today.get(Calendar.DAY_OF_MONTH) + "." + (today.get(Calendar.MONTH) + 1) + "." + today.get(Calendar.YEAR),
                MainActivity.DateSend.getText().toString());
        assertEquals("101000", MainActivity.Index_from.getText().toString());
        assertEquals("190000", MainActivity.Index_to.getText().toString());
    }

    @Test
    public void interstitialAdIsRequestedFifteenSecondsAfterStart() {
        // onCreate alone, which posts the request: setup() moves the clock on by itself.
        buildActivity(MainActivity.class).create();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(14999));
        assertTrue(ShadowLog.getLogsForTag("YandexMobileAds").isEmpty());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals("loaded YOUR_AD_BLOCK_ID", ShadowLog.getLogsForTag("YandexMobileAds").get(0).msg);
    }
}
