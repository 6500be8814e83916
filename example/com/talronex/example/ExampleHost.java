/*
 * Runs a line-based script against the native modules of three React packages inside a Robolectric
 * test. run prepares an NFC-capable phone, the host activity, a ReactApplicationContext on it and
 * a name-keyed module map, then sends each script line to command. command either changes
 * simulated device state or hands the line to call, which invokes a @ReactMethod with arguments
 * parsed from JSON. After every line, settle pumps the main looper, launches an activity a module
 * started for a result and feeds that activity's result back through the context. The running and
 * runningRequest pair tracks at most one such launched activity at a time.
 */
package com.talronex.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Looper;

import com.cylalix.tymposapi.DeviceApi;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.rennemex.jfpalpay_v2_ui.RennemexEnvironment;
import com.rennemex.platform.PayPlatform;
import com.talronex.nfcpay.NFCPayPackage;
import com.talronex.ocr.IDCardOCRPackage;
import com.talronex.ty.TYMposPackage;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The example host: it does React Native's part for the three packages, under Robolectric. It
 * builds an activity and a ReactApplicationContext on it, registers the modules that the packages
 * create, starts the pay platform stand-in and points the SDK at it, then reads lines from
 * standard input (see README.md). It prints every event the modules emit, every activity they
 * start, the results it hands back and the toasts they show. At the end of input it calls
 * onCatalystInstanceDestroy on each module.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {HostGeocoder.class, HostIsoDep.class})
public class ExampleHost {

    // The activity the context is built on; modules' startActivityForResult calls are recorded on
    // its shadow, and results are delivered with it as the activity.
    private Activity host;
    private ReactApplicationContext context;
    // Keyed by getName(); insertion order keeps the ready line and the destroy calls in package
    // order, and a later module with an equal name replaces an earlier one.
    private final Map<String, NativeModule> modules = new LinkedHashMap<>();
    // The one activity launched for a result and not yet finished; a newer start replaces it. The
    // tag command sends its intent here, so it fails while this is null.
    private ActivityController<? extends Activity> running;
    // Request code to return with running's result, saved when that activity is launched.
    private int runningRequest;
    // How many toasts have already been printed; settle prints only when the shown count grows
    // past it.
    private int toasts;

    // Running the class through JUnit lets the Robolectric runner build the Android environment;
    // traces go to stderr and the exit status is 0 only with no failures.
    public static void main(String[] args) {
        List<Failure> failures = new JUnitCore().run(ExampleHost.class).getFailures();
        for (Failure failure : failures) {
            System.err.println(failure.getTrace());
        }
        System.exit(failures.isEmpty() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        // A phone with NFC, switched on; the NFC service is set before the modules first ask for it.
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(NfcAdapter.getDefaultAdapter(application)).setEnabled(true);
        // setup() takes the activity through create, start and resume, so it is the resumed
        // foreground activity.
        host = Robolectric.buildActivity(Activity.class).setup().get();
        context = new ReactApplicationContext(host);
        // Marks host as the context's current activity, which is what modules reach when they
        // start activities or ask for the current one.
        context.onHostResume(host);
        // Every event a module emits through the device event emitter is printed as "event name
        // data" instead of reaching JavaScript.
        context.registerJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class,
                (eventName, data) -> System.out.println("event " + eventName + " " + data));
        for (ReactPackage reactPackage : new ReactPackage[]{new TYMposPackage(), new NFCPayPackage(), new IDCardOCRPackage()}) {
            for (NativeModule module : reactPackage.createNativeModules(context)) {
                modules.put(module.getName(), module);
            }
        }
        // The platform is started and the SDK's pay URL set before any script line runs, so every
        // request the SDK sends from here on goes to this platform.
        PayPlatform platform = new PayPlatform();
        new RennemexEnvironment().setPayURL(platform.url());
        System.out.println("ready: modules " + modules.keySet() + ", pay platform at " + platform.url());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        // Reads until end of input; blank and '#' lines are skipped without a settle.
        for (String line; (line = in.readLine()) != null; ) {
            if (!line.isBlank() && !line.startsWith("#")) {
                try {
                    // Limit 3 keeps everything after the second word whole, e.g. "fix gps 10.5
                    // 20.25" gives ["fix", "gps", "10.5 20.25"].
                    command(line.trim().split("\\s+", 3));
                } catch (Exception e) {
                    // A module's own exception arrives wrapped by reflective invoke, so its cause
                    // is printed; other failures, such as a missing argument, print themselves.
                    System.out.println("error " + (e.getCause() != null ? e.getCause() : e));
                }
                // Runs after errors too, so anything a failing call had already started is still
                // processed.
                settle();
            }
        }
        // Once input ends, each module is destroyed in registration order before the platform
        // stops.
        for (NativeModule module : modules.values()) {
            module.onCatalystInstanceDestroy();
        }
        platform.stop();
    }

    // The first word picks a device-state change; any other word is taken as a module name, with
    // words[1] the method and the rest its JSON arguments.
    private void command(String[] words) throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        LocationManager locationManager = (LocationManager) application.getSystemService(Context.LOCATION_SERVICE);
        // A one-word line has no words[1], so every case that reads it throws an index error,
        // printed as an error line.
        String rest = words.length > 2 ? words[2] : "";
        switch (words[0]) {
            case "found": {
                BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(words[1]);
                // No name after the address makes the found device nameless.
                shadowOf(device).setName(rest.isEmpty() ? null : rest);
                // Broadcast as Bluetooth discovery would, so receivers registered by the modules
                // see the device.
                application.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
                break;
            }
            case "reader": {
                // getField finds only public fields; a boolean field gets Boolean.valueOf(rest),
                // where anything but "true" in any case is false, and other fields get the text
                // or, for "null", null.
                Field field = DeviceApi.class.getField(words[1]);
                field.set(null, field.getType() == boolean.class ? (Object) Boolean.valueOf(rest) : rest.equals("null") ? null : rest);
                break;
            }
            case "location":
                // Any word other than "on" turns location off.
                shadowOf(locationManager).setLocationEnabled(words[1].equals("on"));
                break;
            case "grant":
                shadowOf(application).grantPermissions(words[1]);
                break;
            case "fix": {
                // words[1] is the provider and rest holds "latitude longitude", e.g. "fix gps 10.5
                // 20.25" sets the last gps fix to 10.5, 20.25.
                String[] at = rest.split("\\s+");
                Location fix = new Location(words[1]);
                fix.setLatitude(Double.parseDouble(at[0]));
                fix.setLongitude(Double.parseDouble(at[1]));
                shadowOf(locationManager).setLastKnownLocation(words[1], fix);
                break;
            }
            case "nofix":
                // Clears both providers, so no last known fix is left.
                shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
                shadowOf(locationManager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, null);
                break;
            case "address": {
                // words[1] and rest are joined again and split, so "address A B C" sets admin area
                // A, locality B and sublocality C; fewer than three names throws an index error.
                String[] names = (words[1] + " " + rest).split("\\s+");
                HostGeocoder.address = new Address(Locale.getDefault());
                HostGeocoder.address.setAdminArea(names[0]);
                HostGeocoder.address.setLocality(names[1]);
                HostGeocoder.address.setSubLocality(names[2]);
                break;
            }
            case "nfc":
                shadowOf(NfcAdapter.getDefaultAdapter(application)).setEnabled(words[1].equals("on"));
                break;
            case "tag":
                // Delivers a tag-discovered intent carrying the given track 2 data to the running
                // activity, as foreground dispatch would.
                running.newIntent(HostIsoDep.tagIntent(words[1]));
                break;
            case "result": {
                // Rest is "OK|other {json}": e.g. "result 7 OK {"a":"b"}" returns request 7 as
                // RESULT_OK with extra a=b; any word but OK means RESULT_CANCELED and a missing
                // JSON means no extras.
                String[] answer = rest.split("\\s+", 2);
                Intent data = new Intent();
                JSONObject extras = new JSONObject(answer.length > 1 ? answer[1] : "{}");
                for (Iterator<String> keys = extras.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    data.putExtra(key, extras.getString(key));
                }
                // The context passes the result on to the modules' activity event listeners.
                context.onActivityResult(host, Integer.parseInt(words[1]),
                        answer[0].equals("OK") ? Activity.RESULT_OK : Activity.RESULT_CANCELED, data);
                break;
            }
            default:
                // An unknown module name gives null here, and the failure in call is printed as an
                // error.
                call(modules.get(words[0]), words[1], rest);
        }
    }

    /** Calls the module's @ReactMethod of that name; the arguments are JSON values. */
    private void call(NativeModule module, String name, String arguments) throws Exception {
        List<Object> values = new ArrayList<>();
        // Reads whitespace-separated JSON values in order, e.g. "\"abc\" 5 {\"k\":\"v\"}" gives a
        // string, a number and a JSONObject.
        for (JSONTokener tokener = new JSONTokener(arguments); tokener.more(); ) {
            values.add(tokener.nextValue());
        }
        // getMethods includes inherited public methods; the first one with this name and
        // @ReactMethod is used, ignoring any others.
        for (Method method : module.getClass().getMethods()) {
            if (method.getName().equals(name) && method.isAnnotationPresent(ReactMethod.class)) {
                Class<?>[] types = method.getParameterTypes();
                Object[] args = new Object[types.length];
                int next = 0;
                for (int i = 0; i < types.length; i++) {
                    // A Callback parameter consumes no value; it prints whatever arguments the
                    // module calls it with.
                    if (types[i] == Callback.class) {
                        args[i] = (Callback) result -> System.out.println("callback " + Arrays.toString(result));
                    } else if (types[i] == int.class) {
                        // Values are consumed left to right; a non-number here throws a
                        // ClassCastException, and too few values an index error.
                        args[i] = ((Number) values.get(next++)).intValue();
                    } else if (types[i] == ReadableMap.class) {
                        args[i] = readableMap((JSONObject) values.get(next++));
                    } else {
                        // Every other parameter type gets the value's text, so a JSON object
                        // passed for a String arrives as its JSON text; values beyond the
                        // parameters are ignored.
                        args[i] = String.valueOf(values.get(next++));
                    }
                }
                method.invoke(module, args);
                return;
            }
        }
        // Only reached when no public @ReactMethod has that name.
        throw new NoSuchMethodException(module.getName() + "." + name);
    }

    // Builds a flat map in which every key gets a String value.
    private static ReadableMap readableMap(JSONObject json) throws Exception {
        WritableMap map = Arguments.createMap();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            map.putString(key, json.getString(key));
        }
        return map;
    }

    /** Lets the main thread and the modules' threads work, starting the activities they ask for. */
    private void settle() throws Exception {
        // Forty rounds of idling plus 25 ms sleeps give each line at least one second, letting
        // background threads post work that the next idle then runs.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
            // At most one recorded start is taken per round; later ones wait for later rounds.
            ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
            if (started != null) {
                System.out.println("started " + started.intent + " " + extras(started.intent) + " for request " + started.requestCode);
                // Only explicit intents are launched; an intent without a component is just
                // printed.
                if (started.intent.getComponent() != null) {
                    // The named activity is built with the started intent and set up to resumed,
                    // replacing any earlier running one.
                    running = Robolectric.buildActivity(Class.forName(started.intent.getComponent().getClassName())
                            .asSubclass(Activity.class), started.intent).setup();
                    runningRequest = started.requestCode;
                }
            }
            // Once the launched activity has called finish, its result is printed and handed to
            // the context for its request, then cleared so it is reported once.
            if (running != null && running.get().isFinishing()) {
                ShadowActivity finished = shadowOf(running.get());
                System.out.println("result for request " + runningRequest + ": " + finished.getResultCode() + " "
                        + extras(finished.getResultIntent()));
                context.onActivityResult(host, runningRequest, finished.getResultCode(), finished.getResultIntent());
                running = null;
            }
            if (ShadowToast.shownToastCount() > toasts) {
                // If several toasts appeared in one round, only the latest text is printed.
                toasts = ShadowToast.shownToastCount();
                System.out.println("toast " + ShadowToast.getTextOfLatestToast());
            }
        }
    }

    private static String extras(Intent intent) {
        // A null intent or one without extras prints as "{}"; otherwise keys follow the bundle's
        // iteration order.
        Bundle extras = intent == null ? null : intent.getExtras();
        if (extras == null) {
            return "{}";
        }
        Map<String, Object> values = new LinkedHashMap<>();
        for (String key : extras.keySet()) {
            values.put(key, extras.get(key));
        }
        return values.toString();
    }
}
