package com.talronex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import org.junit.Before;
import org.robolectric.Robolectric;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * React Native's part for the module tests: a ReactApplicationContext over a resumed activity,
 * whose emitted events are kept in order.
 */
public abstract class ReactHostTest {

    protected Activity activity;
    protected ReactApplicationContext context;
    private final BlockingQueue<Object[]> events = new LinkedBlockingQueue<>();

    @Before
    public void startHost() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        context = new ReactApplicationContext(activity);
        context.onHostResume(activity);
        context.registerJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class,
                (eventName, data) -> events.add(new Object[]{eventName, data}));
    }

    /** The next event eventName whose "name" is name (or any, for null), skipping the others before it. */
    protected WritableMap awaitEvent(String eventName, String name) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Object[] event = events.poll(10, TimeUnit.MILLISECONDS);
            if (event != null && event[0].equals(eventName)
                    && (name == null || name.equals(((WritableMap) event[1]).getString("name")))) {
                return (WritableMap) event[1];
            }
        }
        throw new AssertionError("no " + eventName + " event " + name);
    }

    /** Lets the main thread and the modules' threads run until done, for five seconds at the most. */
    protected static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 5000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Lets the main thread and the modules' threads run for a while, then drops what they emitted. */
    protected int settleAndCountEvents() throws InterruptedException {
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        int count = events.size();
        events.clear();
        return count;
    }
}
