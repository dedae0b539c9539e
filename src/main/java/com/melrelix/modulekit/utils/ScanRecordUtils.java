package com.melrelix.modulekit.utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads an advertisement: a run of [length, AD type, data] structures.
 */
public class ScanRecordUtils {
    private static final int TYPE_MANUFACTURER_DATA = 0xFF;

    /**
     * The manufacturer-specific data (AD type 0xFF) goes under "manufacturerData" as hex text.
     */
    public static JSONObject parseScanRecord(byte[] scanRecord) {
        JSONObject jsonObject = new JSONObject();
        int i = 0;
        while (scanRecord != null && i < scanRecord.length - 1) {
            int length = scanRecord[i] & 0xff;
            if (length == 0 || i + 1 + length > scanRecord.length) {
                break;
            }
            if ((scanRecord[i + 1] & 0xff) == TYPE_MANUFACTURER_DATA) {
                StringBuilder hex = new StringBuilder();
                for (int j = i + 2; j < i + 1 + length; j++) {
                    hex.append(String.format("%02X", scanRecord[j] & 0xff));
                }
                try {
                    jsonObject.put("manufacturerData", hex.toString());
                } catch (JSONException e) {
                    BleLogger.log(e.getMessage());
                }
            }
            i += 1 + length;
        }
        return jsonObject;
    }

    /**
     * Turns the hex text of parseScanRecord back into bytes; empty text gives no bytes.
     */
    public static byte[] parseManufacturerData(String data) {
        byte[] bytes = new byte[data.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(data.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }
}
