/*
 * Checks that each of the three React packages, asked for modules again with a fresh
 * ReactApplicationContext, returns exactly one module for that new context.
 */
package com.talronex;

import static org.junit.Assert.assertEquals;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.ReactApplicationContext;
import com.talronex.nfcpay.NFCPayPackage;
import com.talronex.ocr.IDCardOCRPackage;
import com.talronex.ty.TYMposPackage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReactPackagesTest extends ReactHostTest {

    @Test
    public void aReloadedContextGetsOnlyItsOwnModules() {
        for (ReactPackage reactPackage : new ReactPackage[]{new TYMposPackage(), new NFCPayPackage(), new IDCardOCRPackage()}) {
            // Building modules for the shared context first makes the next call act like a reload.
            // The assertion expects one module for the new context, not one per call made so far.
            reactPackage.createNativeModules(context);
            assertEquals(1, reactPackage.createNativeModules(new ReactApplicationContext(activity)).size());
        }
    }
}
