// Stand-in for the camera OCR SDK's bank card screen. Like the ID card screen, it refuses every
// licence and finishes with RESULT_CANCELED and no data.
package cn.cloudwalk.libproject;

public class CloudwalkBankCardOCRActivity extends OcrCameraActivity {
}
