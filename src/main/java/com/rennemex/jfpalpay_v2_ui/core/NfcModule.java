package com.rennemex.jfpalpay_v2_ui.core;

/**
 * 提供对NFC读写的支持 
 */
public interface NfcModule extends PayModule {


}
