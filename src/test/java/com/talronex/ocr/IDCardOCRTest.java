/*
 * Tests the ID card and bank card OCR module. Each scan method starts a camera screen for a
 * result, passing the module's licence. The module turns an OK result into an IDCardInfo event
 * whose payload is a JSON string. The camera screens used here finish as cancelled, so each test
 * first checks that a cancelled result emits nothing. It then feeds a made-up OK result straight
 * to the context. imageToBase64 is checked on its own through its callback.
 */
package com.talronex.ocr;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.util.Base64;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.talronex.ReactHostTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class IDCardOCRTest extends ReactHostTest {

    private IDCardOCR ocr;

    @Before
    public void createModule() {
        ocr = (IDCardOCR) new IDCardOCRPackage().createNativeModules(context).get(0);
    }

    /** The scan screen started, with the licence, which the SDK refuses: its result reaches the module and emits nothing. */
    private ShadowActivity.IntentForResult startedAndRefused(Class<?> screen, int requestCode) throws Exception {
        // Checks the intent the scan method just started: the screen class, the LICENCE extra and
        // the request code.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(screen.getName(), started.intent.getComponent().getClassName());
        assertEquals(IDCardOCR.licence, started.intent.getStringExtra("LICENCE"));
        assertEquals(requestCode, started.requestCode);
        // Running the screen through setup makes it finish as cancelled. That result is then
        // routed back to the module like a real one.
        Activity scan = Robolectric.buildActivity(screen.asSubclass(Activity.class), started.intent).setup().get();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(scan).getResultCode());
        context.onActivityResult(activity, requestCode, shadowOf(scan).getResultCode(), shadowOf(scan).getResultIntent());
        // A cancelled scan must produce no event at all.
        assertEquals(0, settleAndCountEvents());
        return started;
    }

    /**
     * Sends an OK result with the given extras and waits for the IDCardInfo event with the given
     * name. The field under key holds a JSON string, which is parsed into an object.
     */
    private JsonObject resultEvent(int requestCode, Intent data, String name, String key) throws Exception {
        context.onActivityResult(activity, requestCode, Activity.RESULT_OK, data);
        return JsonParser.parseString(awaitEvent("IDCardInfo", name).getString(key)).getAsJsonObject();
    }

    @Test
    public void frontScanSendsTheCardsFace() throws Exception {
        // idCardFront(1) asks for the front of the card: the camera gets ocr_flag 1 and request
        // code 100. idCardFront(0) gives the back, with flag 0 and code 200.
        ocr.idCardFront(1);
        assertEquals(1, startedAndRefused(cn.cloudwalk.libproject.OcrCameraActivity.class, 100).intent.getIntExtra("ocr_flag", -1));
        // The SDK's extra names are renamed in the JSON: race becomes folk, id becomes cardno, and
        // filepath_key becomes img.
        JsonObject face = resultEvent(100, new Intent().putExtra("name", "张三").putExtra("race", "汉").putExtra("id", "420111199001011234")
                .putExtra("filepath_key", "/sdcard/front.jpg"), "正面信息", "dataInfo");
        assertEquals("张三", face.get("name").getAsString());
        assertEquals("汉", face.get("folk").getAsString());
        assertEquals("420111199001011234", face.get("cardno").getAsString());
        assertEquals("/sdcard/front.jpg", face.get("img").getAsString());
        // No sex extra was given, and the module writes the text "null". A JSON null would make
        // getAsString throw instead.
        assertEquals("null", face.get("sex").getAsString());
    }

    @Test
    public void backScanSendsTheAuthorityAndValidity() throws Exception {
        ocr.idCardFront(0);
        assertEquals(0, startedAndRefused(cn.cloudwalk.libproject.OcrCameraActivity.class, 200).intent.getIntExtra("ocr_flag", -1));
        // The back of the card sends authority and both validity dates, under the same dataInfo
        // key as the front.
        JsonObject back = resultEvent(200, new Intent().putExtra("authority", "武汉市公安局").putExtra("validdate1", "20200101")
                .putExtra("validdate2", "20400101"), "反面信息", "dataInfo");
        assertEquals("武汉市公安局", back.get("authority").getAsString());
        assertEquals("20400101", back.get("validdate2").getAsString());
    }

    @Test
    public void bankCardScanSendsTheCardUnderDic() throws Exception {
        // bankCard takes no flag. It starts a different screen with request code 300, and its
        // event carries the data under dic rather than dataInfo.
        ocr.bankCard();
        startedAndRefused(cn.cloudwalk.libproject.CloudwalkBankCardOCRActivity.class, 300);
        JsonObject card = resultEvent(300, new Intent().putExtra("cardNum", "6222021234567890123").putExtra("bankName", "工商银行")
                .putExtra("cardPath", "/sdcard/bank.jpg"), "银行卡信息", "dic");
        assertEquals("6222021234567890123", card.get("cardNum").getAsString());
        // The cardPath extra is sent as img, like the ID card's image path.
        assertEquals("/sdcard/bank.jpg", card.get("img").getAsString());
    }

    @Test
    public void imageToBase64AnswersForAFileAnEmptyPathAndAMissingFile() throws Exception {
        // Three calls cover a readable file, an empty path and a path that does not exist, and
        // each answers exactly once.
        File image = File.createTempFile("card", ".jpg");
        Files.write(image.toPath(), "card image".getBytes(StandardCharsets.UTF_8));
        List<Object[]> answers = new ArrayList<>();
        ocr.imageToBase64(image.getPath(), answers::add);
        ocr.imageToBase64("", answers::add);
        ocr.imageToBase64(image.getPath() + ".missing", answers::add);
        assertEquals(3, answers.size());
        assertEquals("OK", answers.get(0)[0]);
        // On success the second argument is Base64 of the file's bytes; decoding it gives back the
        // written text.
        assertEquals("card image", new String(Base64.decode((String) answers.get(0)[1], Base64.DEFAULT), StandardCharsets.UTF_8));
        // An empty path answers ERROR with a fixed message and no attempt to read.
        assertEquals(Arrays.asList("ERROR", "路径错"), Arrays.asList(answers.get(1)));
        // A missing file also answers ERROR; only the status is checked here.
        assertEquals("ERROR", answers.get(2)[0]);
    }
}
