/*
 * Decodes an authentication request from a tag-length-value byte array, taken either directly or
 * from an Intent's "authreq" byte-array extra. Each record is a one-byte tag, a two-byte
 * little-endian length, and that many bytes of UTF-8 text. Known tags fill one of six fields, and
 * unknown tags are skipped. Parsing stops quietly at a truncated record, so any field not yet seen
 * stays null.
 */
package fi.cyravan.alaudacore.api;

import android.content.Intent;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public class ThirdPartyAuthReq {

    private final String dtbd;
    private final String signatureProfile;
    private final String apId;
    private final String apiKey;
    private final String appName;
    private final String version;

    public ThirdPartyAuthReq(Intent intent) {
        this(intent.getByteArrayExtra("authreq"));
    }

    public ThirdPartyAuthReq(byte[] data) {
        String dtbd     = null;
        String signatureProfile = null;
        String version  = null;
        String apId     = null;
        String apiKey   = null;
        String appName  = null;

        // Null data is treated as empty input, which leaves every field null.
        ByteBuffer byteBuffer = ByteBuffer.wrap(data != null ? data : new byte[0]);
        byteBuffer.rewind();
        while (byteBuffer.hasRemaining()) {
            byte tag = byteBuffer.get();
            // A tag with fewer than two bytes after it cannot hold a length, so parsing ends
            // there.
            if (byteBuffer.remaining() < 2) {
                break;
            }
            byte[] lenBytes = new byte[2];
            byteBuffer.get(lenBytes);
            int      valLen = readLength(lenBytes);
            // A length larger than the bytes left ends parsing, and that record's value is
            // dropped.
            if (valLen > byteBuffer.remaining()) {
                break;
            }
            byte[] val    = new byte[valLen];
            byteBuffer.get(val);

            String str    = new String(val, StandardCharsets.UTF_8);
            // A repeated tag overwrites the earlier value. An unknown tag's value is still
            // consumed, so parsing stays aligned on the next record.
            switch (tag) {
                case 0x00:
                    version = str;
                    break;
                case 0x10:
                    dtbd = str;
                    break;
                case 0x20:
                    signatureProfile = str;
                    break;
                case 0x30:
                    apiKey = str;
                    break;
                case 0x40:
                    appName = str;
                    break;
                case 0x50:
                    apId = str;
                    break;
            }
        }

        this.version           = version;
        this.dtbd              = dtbd;
        this.signatureProfile  = signatureProfile;
        this.apId              = apId;
        this.apiKey            = apiKey;
        this.appName           = appName;
    }

    private int readLength(byte[] lenBytes) {
        // The low byte is first. For bytes {0x05, 0x01}, high is 0x0100 and low is 0x05, giving
        // 261. The masks stop sign extension, so a byte of 0xFF counts as 255, not -1.
        int high = lenBytes[1]<<8 & 0xFF00;
        int low = lenBytes[0] & 0x00FF;
        return high | low;
    }

    public String getApId() {
        return apId;
    }

    public String getApiKey() {
        return apiKey;
    }

    public String getAppName() {
        return appName;
    }

    public String getDtbd() {
        return dtbd;
    }

    public String getSignatureProfile() {
        return signatureProfile;
    }

    public String getVersion() {
        return version;
    }

    @Override
    public String toString() {
        // The version is not included in this text.
        return "AuthenticationRequest{" +
                "dtbd='" + dtbd + '\'' +
                ", signatureProfile='" + signatureProfile + '\'' +
                ", apiKey='" + apiKey + '\'' +
                ", appName='" + appName + '\'' +
                ", apId='" + apId + '\'' +
                '}';
    }

}
