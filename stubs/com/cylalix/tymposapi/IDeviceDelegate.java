// Stand-in for the card reader SDK's IDeviceDelegate (a device SDK): where the reader's answers arrive.
package com.cylalix.tymposapi;

import java.util.HashMap;

public interface IDeviceDelegate {

    void onConnectedDevice(boolean isSuccess);

    void onDisconnectedDevice(boolean isSuccess);

    void onReadCard(HashMap hashMap);

    void onGetMacWithMKIndex(byte[] bytes);

    void onUpdateWorkingKey(boolean[] isSuccess);

    void onReadCardData(HashMap hashMap);

    void onDownGradeTransaction(HashMap hashMap);

    void onHandleError(HashMap hashMap);

    void onGetPinBlock(HashMap hashMap);

    void onWaitingcard();
}
