package com.zalvirex.app;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.zalvirex.app.preferenceutils.ZalvirexPreferenceUtils;
import com.zalvirex.app.utils.ZalvirexUtils;
import com.zalvirex.server.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.function.BooleanSupplier;

/**
 * Starts the server stand-in with the shipped seed for each test and points the app at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected StandInServer server;

    @Before
    public void startServer() throws Exception {
        startServer("1.0", "0.5");
        // Near the seeded groups in Berlin.
        ZalvirexUtils.CURRENT_LATITUDE = 52.5200;
        ZalvirexUtils.CURRENT_LONGITUDE = 13.4050;
    }

    protected void startServer(String warnBelow, String blockBelow) throws Exception {
        if (server != null) {
            server.stop();
        }
        server = StandInServer.start(0, new File("stubs/server/seed/seed.json"), warnBelow, blockBelow);
        System.setProperty("zalvirex.server.url", server.getBaseUrl());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Logs the seeded user in as the app does after a login. */
    protected void loginAs(int userId, String nickname, String email) {
        ZalvirexPreferenceUtils.saveUserId(app(), String.valueOf(userId));
        ZalvirexPreferenceUtils.saveUserNickname(app(), nickname);
        ZalvirexPreferenceUtils.saveEmailId(app(), email);
        ZalvirexPreferenceUtils.setIsLogin(app(), true);
    }

    /** Runs the main looper until the condition holds, while background work goes on. */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        fail("condition not met in time");
    }
}
