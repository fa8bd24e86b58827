/*
 * Checks that the app's crash handler, installed while TestSupport.newProcess starts the app,
 * first saves an uncaught exception as a CrashInfo row and then passes it to the handler that was
 * the default before it. setUp plants a recording default handler before the app starts so that
 * the app finds it, and tearDown restores the JVM's own handler.
 */
package com.talvifen.doorapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.talvifen.doorapp.db.CommonDBHelper;
import com.talvifen.doorapp.db.dao.BaseDBDaoImpl;
import com.talvifen.doorapp.domain.CrashInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class CrashHandlerTest {

    /**
     * Exceptions received by the planted handler, which the app's handler should call on.
     */
    private final List<Throwable> handedOn = new ArrayList<>();
    private Thread.UncaughtExceptionHandler original;

    @Before
    public void setUp() throws Exception {
        // Saved before any change so that tearDown can put it back for later tests.
        original = Thread.getDefaultUncaughtExceptionHandler();
        // The handler the app finds when it starts, as the platform's is on a phone.
        Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> handedOn.add(ex));
        TestSupport.newProcess();
    }

    @After
    public void tearDown() {
        Thread.setDefaultUncaughtExceptionHandler(original);
    }

    @Test
    public void crashIsStoredThenHandedToThePreviousHandler() {
        Throwable crash = new IllegalStateException("door crash");
        // Calls whatever default handler the app installed at start-up, from a thread that is
        // never started.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(new Thread("worker"), crash);

        List<CrashInfo> rows = new BaseDBDaoImpl<CrashInfo>(CommonDBHelper.getDBHelper(), CrashInfo.class)
                .queryList(null, null, null);
        assertEquals(1, rows.size());
        // The stored content carries the exception's message, and a time is recorded with it.
        assertTrue(rows.get(0).getContent().contains("door crash"));
        assertFalse(rows.get(0).getTime().isEmpty());
        // The same Throwable instance reached the previous handler exactly once.
        assertEquals(Collections.singletonList(crash), handedOn);
    }
}
