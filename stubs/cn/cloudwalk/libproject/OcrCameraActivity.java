// Stand-in for the camera OCR SDK's ID card camera screen. The SDK checks the LICENCE it is
// started with; this stand-in refuses every licence and finishes with RESULT_CANCELED and no data.
package cn.cloudwalk.libproject;

import android.app.Activity;
import android.os.Bundle;

public class OcrCameraActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
