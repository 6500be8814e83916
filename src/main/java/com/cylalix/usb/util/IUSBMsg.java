package com.cylalix.usb.util;

/**
 * Marks a class that reports the USB reader's events to a Handler. The messages USBUtil and
 * USBReceiver send: 1 a smart-card reader found (obj: the UsbDevice), 2 permission granted and the
 * reader connected, 3 permission refused, 4 the reader detached, 6 a card put in and powered on,
 * 7 no card in.
 */
public interface IUSBMsg {
}
