/*
 * Drives the NFC payment module end to end under Robolectric. The package builds the module for
 * the host context, and a call to NFCPay starts the payment screen for a result. A card tag from
 * HostIsoDep.tagIntent is then delivered to that screen, and the screen's result is passed back
 * through the context to the module, which shows a toast. A PayPlatform's url() becomes the SDK's
 * pay URL and its trades() lists what was paid, so tests check both the toast and the recorded
 * trade. Every test must call createModule first, because destroy uses both fields after each
 * test.
 */
package com.talronex.nfcpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.provider.Settings;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.google.gson.JsonObject;
import com.rennemex.jfpalpay_v2_ex_ui.details.DetailsActivity;
import com.rennemex.jfpalpay_v2_ui.PayInfo;
import com.rennemex.jfpalpay_v2_ui.RenneMexPay;
import com.rennemex.jfpalpay_v2_ui.RennemexEnvironment;
import com.rennemex.platform.PayPlatform;
import com.talronex.ReactHostTest;
import com.talronex.example.HostIsoDep;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostIsoDep.class)
public class NFCPayTest extends ReactHostTest {

    private PayPlatform platform;
    private NFCPay nfcPay;

    /** The module as React Native creates it, on a phone with NFC or without, paying at the platform stand-in. */
    private void createModule(boolean nfc) throws Exception {
        // Left out when nfc is false, so the module is built on a phone that has no enabled NFC
        // adapter.
        if (nfc) {
            shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
            ShadowNfcAdapter.setNfcHardwareExists(true);
            shadowOf(NfcAdapter.getDefaultAdapter(context)).setEnabled(true);
        }
        // get(0) relies on the package giving this module as its first module.
        nfcPay = (NFCPay) new NFCPayPackage().createNativeModules(context).get(0);
        platform = new PayPlatform();
        // Points the payment SDK at the local platform, so payments land in platform.trades().
        new RennemexEnvironment().setPayURL(platform.url());
    }

    @After
    public void destroy() {
        // Runs after every test, including those that never pay, so both fields must be set by
        // then.
        nfcPay.onCatalystInstanceDestroy();
        platform.stop();
    }

    /** Pays amount with a card held to the payment screen; returns the toast the module shows. */
    private String payWithCard(String amount) throws Exception {
        WritableMap options = Arguments.createMap();
        options.putString("amount", amount);
        options.putString("merchantCode", "M001");
        options.putString("payType", "NFC");
        nfcPay.NFCPay(options);
        // The module starts the SDK's payment screen for a result with request code 10. The
        // PayInfo it carries holds the amount exactly as passed in.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(10, started.requestCode);
        PayInfo payInfo = (PayInfo) started.intent.getSerializableExtra(RenneMexPay.PAY_PAY_INFO);
        assertEquals(amount, payInfo.getAmount());
        assertEquals("", payInfo.getSysOrderId());
        // setup() takes the screen through create, start and resume, so it can take the tag intent
        // that follows.
        ActivityController<DetailsActivity> screen = Robolectric.buildActivity(DetailsActivity.class, started.intent).setup();
        // The track data holds the card number ahead of the D separator; the trade test below
        // expects cardNo to be that part, 6222021234567890123.
        screen.newIntent(HostIsoDep.tagIntent("6222021234567890123D25122011234"));
        // The screen finishes only after the platform has answered, so the test polls until it
        // does.
        waitFor(() -> screen.get().isFinishing());
        ShadowActivity finished = shadowOf(screen.get());
        // Hands the screen's result to the module the way React Native would, through the
        // context's activity result dispatch.
        context.onActivityResult(activity, started.requestCode, finished.getResultCode(), finished.getResultIntent());
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void paymentWithACardIsRecordedAndShownAsDone() throws Exception {
        createModule(true);
        // A valid amount is accepted: the module's toast reports success and the platform records
        // one trade with the amount and card number.
        assertEquals("交易成功", payWithCard("12.50"));
        List<JsonObject> trades = platform.trades();
        assertEquals(1, trades.size());
        assertEquals("12.50", trades.get(0).get("amount").getAsString());
        assertEquals("6222021234567890123", trades.get(0).get("cardNo").getAsString());
    }

    @Test
    public void refusedPaymentShowsThePlatformsMessage() throws Exception {
        createModule(true);
        // The platform refuses an amount of 0; its message becomes the toast and no trade is
        // recorded.
        assertEquals("金额无效", payWithCard("0"));
        assertTrue(platform.trades().isEmpty());
    }

    /**
     * The callback must run before checkNFC returns, or get(0) throws because nothing was
     * collected.
     */
    private Object checkNfc() {
        List<Object> answers = new ArrayList<>();
        nfcPay.checkNFC(args -> answers.add(args[0]));
        return answers.get(0);
    }

    @Test
    public void checkNfcIsZeroWithoutAnAdapter() throws Exception {
        createModule(false);
        assertEquals(0, checkNfc());
    }

    @Test
    public void withAnAdapterCheckNfcIsOneSetNfcOpensItsSettingsAndDestroyReleasesIt() throws Exception {
        createModule(true);
        assertEquals(1, checkNfc());
        nfcPay.setNFC();
        // setNFC opens the system NFC settings screen, started for a result.
        assertEquals(Settings.ACTION_NFC_SETTINGS, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        // openNfc answers 1 while the module holds NFC. It answers -1 once
        // onCatalystInstanceDestroy has released it.
        assertEquals(1, RenneMexPay.getInstance().openNfc(activity));
        nfcPay.onCatalystInstanceDestroy();
        assertEquals(-1, RenneMexPay.getInstance().openNfc(activity));
    }
}
