/*
 * Tests the location part of the TyPos module, which reports through deviceInfo events. A test
 * sets the last known location of a provider in Robolectric's LocationManager, and HostGeocoder
 * answers with a shared static Address. The module's 定位信息 event carries the coordinates, province,
 * city and district as a JSON string under data. Other tests cover location turned off, no fix at
 * all, a later single request, stopping, and the settings screens that jumpLoactionAuth opens.
 */
package com.talronex.ty;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.talronex.ReactHostTest;
import com.talronex.example.HostGeocoder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostGeocoder.class)
public class TyPosLocationTest extends ReactHostTest {

    private TyPos tyPos;
    private ShadowLocationManager locationManager;

    @Before
    public void locate() {
        tyPos = (TyPos) new TYMposPackage().createNativeModules(context).get(0);
        locationManager = shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
        // Granted for every test, so each failure case comes from location settings or a missing
        // fix, not from the permission.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Static, so it holds for every geocoder lookup. A test sets it to null to get a fix with
        // no address.
        HostGeocoder.address = new Address(Locale.CHINA);
        HostGeocoder.address.setAdminArea("湖北省");
        HostGeocoder.address.setLocality("武汉市");
        HostGeocoder.address.setSubLocality("洪山区");
    }

    /**
     * Sets only the provider's last known location; no live location updates are simulated.
     */
    private void fix(String provider, double latitude, double longitude) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        locationManager.setLastKnownLocation(provider, location);
    }

    private JsonObject awaitFix() throws InterruptedException {
        return JsonParser.parseString(awaitEvent("deviceInfo", "定位信息").getString("data")).getAsJsonObject();
    }

    @Test
    public void getLocateSendsTheGpsFixAndItsAddress() throws Exception {
        fix(LocationManager.GPS_PROVIDER, 30.5, 114.25);
        tyPos.getLocate();
        JsonObject data = awaitFix();
        // Coordinates arrive as strings made from the doubles, so 30.5 and 114.25 come back as
        // "30.5" and "114.25".
        assertEquals("30.5", data.get("lat").getAsString());
        assertEquals("114.25", data.get("lon").getAsString());
        assertEquals("湖北省", data.get("pro").getAsString());
        assertEquals("武汉市", data.get("city").getAsString());
        assertEquals("洪山区", data.get("dis").getAsString());
    }

    @Test
    public void getLocateWithLocationOffSendsNoPermission() throws Exception {
        // With location disabled, the module sends the no-permission event instead of a fix.
        locationManager.setLocationEnabled(false);
        tyPos.getLocate();
        awaitEvent("deviceInfo", "定位权限未开启");
    }

    @Test
    public void noFixFailsOnceAfterThreeRetries() throws Exception {
        // No provider holds a fix, so exactly one failure event is sent and nothing follows,
        // however many retries the module makes.
        tyPos.getLocate();
        awaitEvent("deviceInfo", "定位失败");
        assertEquals(0, settleAndCountEvents());
    }

    @Test
    public void requestLocationSendsANetworkFixWithoutAddress() throws Exception {
        fix(LocationManager.GPS_PROVIDER, 30.5, 114.25);
        tyPos.getLocate();
        awaitFix();
        // Clearing the GPS fix makes the next request fall back to the network provider's fix of
        // 31.25, 121.5.
        locationManager.setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
        fix(LocationManager.NETWORK_PROVIDER, 31.25, 121.5);
        // With no address, city is still sent, as an empty string rather than null or left out.
        HostGeocoder.address = null;
        tyPos.requestLocation();
        JsonObject data = awaitFix();
        assertEquals("31.25", data.get("lat").getAsString());
        assertEquals("", data.get("city").getAsString());
    }

    @Test
    public void destroyLocateStopsTheFixes() throws Exception {
        fix(LocationManager.GPS_PROVIDER, 30.5, 114.25);
        tyPos.getLocate();
        awaitFix();
        tyPos.destroyLocate();
        // After destroyLocate, a further request gives no event.
        tyPos.requestLocation();
        assertEquals(0, settleAndCountEvents());
    }

    @Test
    public void locationAuthOpensTheRightSettingsAndLocatesOnReturn() throws Exception {
        fix(LocationManager.GPS_PROVIDER, 30.5, 114.25);
        // With location on, the module opens this app's details settings through a package: URI.
        // With location off, it opens the location source settings instead.
        tyPos.jumpLoactionAuth();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.intent.getAction());
        assertEquals("package:" + context.getPackageName(), started.intent.getDataString());
        // Returning from settings starts a new locate whatever the result code, so the GPS fix
        // arrives even though the result is cancelled.
        context.onActivityResult(activity, started.requestCode, Activity.RESULT_CANCELED, null);
        assertEquals("30.5", awaitFix().get("lat").getAsString());

        locationManager.setLocationEnabled(false);
        tyPos.jumpLoactionAuth();
        started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, started.intent.getAction());
        context.onActivityResult(activity, started.requestCode, Activity.RESULT_CANCELED, null);
        awaitEvent("deviceInfo", "定位权限未开启");
    }
}
