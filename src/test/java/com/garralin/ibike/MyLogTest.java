/*
 * Checks MyLog under Robolectric by reading what ShadowLog captured for tag T. All five helpers
 * write at DEBUG level, w appends the exception's stack trace to the message, and de joins the
 * message and the exception's message with a bar.
 */
package com.garralin.ibike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MyLogTest {

    @Test
    public void everyLevelIsWrittenAtDebug() {
        MyLog.d("T", "d");
        MyLog.i("T", "i");
        MyLog.e("T", "e");
        // A null throwable still logs just the message, as the checks on entries 3 and 4 show.
        MyLog.w("T", "w", null);
        MyLog.de("T", "de", null);
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("T");
        assertEquals(5, logs.size());
        for (ShadowLog.LogItem item : logs) {
            assertEquals(Log.DEBUG, item.type);
        }
        assertEquals("w", logs.get(3).msg);
        assertEquals("de", logs.get(4).msg);
    }

    @Test
    public void warningsCarryTheStackTraceAndErrorsTheirMessage() {
        // The three lines are captured in call order, so index 0 is the warning and indices 1 and
        // 2 are the de calls.
        MyLog.w("T", "failed", new IllegalStateException("boom"));
        MyLog.de("T", "failed", new IllegalStateException("boom"));
        // An exception without a message gives the text null after the bar.
        MyLog.de("T", "failed", new IllegalStateException());
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("T");
        assertTrue(logs.get(0).msg.startsWith("failedjava.lang.IllegalStateException: boom\n\tat "));
        assertEquals("failed|boom", logs.get(1).msg);
        assertEquals("failed|null", logs.get(2).msg);
    }
}
