package com.dalsania.gumballjava;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.os.Bundle;
import android.os.Looper;

import com.android.vending.billing.MarketBillingStandIn;
import com.dalsania.gumballpaid.GumballPaidActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import javax.microedition.khronos.opengles.GL10;

/** Starts the game as the app's start does, and plays the engine's part in the tests. */
public class Game {

    /** One store for the process, as GumballBillingService keeps its binding in a static. */
    public static final MarketBillingStandIn market = new MarketBillingStandIn();
    public static final GL10 gl = (GL10) Proxy.newProxyInstance(
        GL10.class.getClassLoader(), new Class<?>[] {GL10.class}, (proxy, method, args) -> null);

    public static ActivityController<GumballPaidActivity> start(Bundle savedState) throws Exception {
        // Each test is a fresh process for the game's static state.
        setStatic(GumballActivity.class, "firstRun", false);
        setStatic(com.dalsania.gumballjava.sharing.Sharing.class, "fb", null);
        market.requests.clear();
        market.answerWith(null);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
            new ComponentName("com.android.vending", "MarketBillingService"), market);
        ActivityController<GumballPaidActivity> game = Robolectric.buildActivity(GumballPaidActivity.class);
        if (savedState == null) game.setup(); else game.setup(savedState);
        idle();
        return game;
    }

    public static ActivityController<GumballPaidActivity> start() throws Exception {
        return start(null);
    }

    public static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What reached the engine stand-in, one line a call. */
    public static List<String> engine() {
        return ShadowLog.getLogsForTag("gumball").stream().map(l -> l.msg).collect(Collectors.toList());
    }

    public static List<String> log(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(l -> l.msg).collect(Collectors.toList());
    }

    /** Runs frames and the main looper until the condition holds, for 10 s at most. */
    public static void waitFor(JNIGLSurface surface, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
            idle();
            if (surface != null) surface.onDrawFrame(gl);
        }
    }
}
