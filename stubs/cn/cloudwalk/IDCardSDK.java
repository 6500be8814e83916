// Stand-in for the camera OCR SDK's IDCardSDK; IDCardOCR only holds a field of this type.
package cn.cloudwalk;

public class IDCardSDK {
}
