package com.talronex.example;

import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import com.android.internal.util.HexDump;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowIsoDep;

/**
 * A contactless bank card as the example host (and a test) holds it to the phone: Android's IsoDep
 * answering like a card with one payment application, whose one record holds the track 2
 * equivalent data (PAN D YYMM …) that its tag carries. A card whose data is not track 2 data has
 * no payment application.
 */
@Implements(IsoDep.class)
public class HostIsoDep extends ShadowIsoDep {

    private static final String AID = "A000000333010101";
    private static final String PPSE = "325041592E5359532E4444463031";

    private String track2;

    /** The intent Android hands the foreground activity when that card is held to the phone. */
    public static Intent tagIntent(String track2) {
        Bundle card = new Bundle();
        card.putString("track2", track2);
        Tag tag = Tag.createMockTag(new byte[]{1, 2, 3, 4}, new int[]{TagTechnology.ISO_DEP}, new Bundle[]{card}, 0);
        return new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag);
    }

    @Implementation
    @Override
    protected void __constructor__(Tag tag) {
        String data = tag.getTechExtras(TagTechnology.ISO_DEP).getString("track2");
        track2 = data.matches("\\d{12,19}D\\d{4}\\d*") ? data + (data.length() % 2 == 0 ? "" : "F") : null;
    }

    @Implementation
    @Override
    protected byte[] transceive(byte[] command) {
        String answer;
        switch (HexDump.toHexString(command)) {
            case "00A404000E" + PPSE + "00":
                answer = track2 == null ? "6A82"
                        : tlv("6F", tlv("84", PPSE) + tlv("A5", tlv("BF0C", tlv("61", tlv("4F", AID))))) + "9000";
                break;
            case "00A4040008" + AID + "00":
                answer = tlv("6F", tlv("84", AID)) + "9000";
                break;
            case "80A8000002830000":
                answer = tlv("77", tlv("82", "0080") + tlv("94", "08010100")) + "9000";
                break;
            case "00B2010C00":
                answer = tlv("70", tlv("57", track2)) + "9000";
                break;
            default:
                answer = "6D00";
        }
        return HexDump.hexStringToByteArray(answer);
    }

    private static String tlv(String tag, String value) {
        return tag + String.format("%02X", value.length() / 2) + value;
    }
}
