/*
 * Carries the outcome of an authentication handed back in an Intent and packs it into a
 * tag-length-value byte array. The public constructor copies seven string extras, while
 * createFailedResult builds a failure instance through the private constructor. toResult runs each
 * non-null field through encodeField and joins the pieces in a fixed tag order. All fields are
 * final, so an instance never changes after it is built.
 */
package fi.cyravan.alaudacore.api;

import android.content.Intent;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

public class ThirdPartyAuthResp {

    private final String signature;
    private final String signatureTime;
    private final String signatureAlg;
    private final String subject;
    private final String oauthToken;
    private final String status;
    /**
     * Set only from the errorcode extra or by createFailedResult; it has no getter and toString
     * leaves it out, so toResult is the only place it is read.
     */
    private final String errorCode; // Can be null

    /**
     * An extra that is absent from the intent leaves its field null, and toResult then omits that
     * field entirely.
     */
    public ThirdPartyAuthResp(Intent intent) {
        status          = intent.getStringExtra("status");
        subject         = intent.getStringExtra("subject");
        oauthToken      = intent.getStringExtra("oauthtoken");
        signatureTime   = intent.getStringExtra("signaturetime");
        signatureAlg    = intent.getStringExtra("signaturealg");
        signature       = intent.getStringExtra("signature");
        errorCode       = intent.getStringExtra("errorcode");
    }

    /**
     * Only status and errorCode are kept; the other five arguments are not read and their fields
     * are set to null, so a result made here encodes at most two fields.
     */
    private ThirdPartyAuthResp(
            String status,
            String subject,
            String oauthToken,
            String signatureAlg,
            String signatureTime,
            String signature,
            String errorCode) {
        this.status         = status;
        this.subject        = null;
        this.oauthToken     = null;
        this.signatureAlg   = null;
        this.signatureTime  = null;
        this.signature      = null;
        this.errorCode      = errorCode;
    }

    /* Encodes a string field as <tag><len><value> */
    private byte[] encodeField(byte tag, String value) throws UnsupportedEncodingException {
        // The length counts UTF-8 bytes, not chars, so a one-char value such as "ä" gets length 2.
        byte[] bytes     = value.getBytes("UTF-8");
        // The length is written low byte first in two bytes, so a 300-byte value gives 0x2C then
        // 0x01. Only the low 16 bits survive, so a 65536-byte value is written as 0x00 0x00.
        byte[] encodedLength = new byte[] { (byte)((bytes.length & 0xFF)),  (byte)((bytes.length >> 8 ) & 0xFF)};
        // One tag byte, two length bytes, then the payload: status "fail" becomes 7 bytes, 0x00
        // 0x04 0x00 followed by its four UTF-8 bytes.
        byte[] result    = new byte[1+encodedLength.length+bytes.length];
        result[0]        = tag;
        System.arraycopy(encodedLength, 0, result, 1 , encodedLength.length);
        System.arraycopy(bytes, 0, result, 1 + encodedLength.length, bytes.length);
        return result;
    }

    public static ThirdPartyAuthResp createFailedResult() {
        // The status is "fail", so isAuthnSuccess returns false, and toResult yields the status
        // field followed by the 0xf0 error-code field.
        return new ThirdPartyAuthResp("fail", null, null, null, null, null, ErrorCode.INTERNAL_ERROR.getCode());
    }

    public String getOauthToken() {
        return oauthToken;
    }

    public String getSignature() {
        return signature;
    }

    public String getSignatureAlg() {
        return signatureAlg;
    }

    public String getSignatureTime() {
        return signatureTime;
    }

    public String getStatus() {
        return status;
    }

    public String getSubject() {
        return subject;
    }

    public boolean isAuthnSuccess() {
        // Putting the constant first makes a null status return false instead of throwing; the
        // match is exact and case-sensitive.
        return "success".equals(status);
    }

    public byte[] toResult() throws UnsupportedEncodingException {
        // A null field contributes zero bytes and leaves no placeholder, so a reader has to go by
        // the tags rather than by position.
        byte[] bytesStatus      = status != null ? encodeField((byte) 0x00, status) : new byte[0];
        byte[] bytesSignature   = signature != null ? encodeField((byte) 0x10, signature) : new byte[0];
        byte[] bytesSigTime     = signatureTime != null ? encodeField((byte) 0x20, signatureTime) : new byte[0];
        byte[] bytesSigAlg      = signatureAlg != null ? encodeField((byte) 0x30, signatureAlg) : new byte[0];
        byte[] bytesSubject     = subject != null ? encodeField((byte) 0x40, subject) : new byte[0];
        byte[] bytesOauthToken  = oauthToken != null ? encodeField((byte) 0x50, oauthToken) : new byte[0];
        byte[] bytesErrCode     = errorCode != null ? encodeField((byte) 0xf0, errorCode) : new byte[0];

        int totalLen = bytesStatus.length + bytesSignature.length + bytesSigTime.length + bytesSigAlg.length + bytesSubject.length + bytesOauthToken.length + bytesErrCode.length;
        // The buffer is sized to the exact sum of the pieces, so the puts below fill it completely
        // and array() returns the backing array with no spare bytes.
        ByteBuffer buf = ByteBuffer.wrap(new byte[totalLen]);

        // The puts follow tags 0x00, 0x10 through 0x50, then 0xf0, so the tags that are present
        // always come out in ascending order.
        buf.put(bytesStatus);
        buf.put(bytesSignature);
        buf.put(bytesSigTime);
        buf.put(bytesSigAlg);
        buf.put(bytesSubject);
        buf.put(bytesOauthToken);
        buf.put(bytesErrCode);
        return buf.array();
    }

    @Override
    public String toString() {
        return "AuthenticationResult{" +
                "status='" + status + '\'' +
                ", signature='" + signature + '\'' +
                ", signatureTime='" + signatureTime + '\'' +
                ", signatureAlg='" + signatureAlg + '\'' +
                ", subject='" + subject + '\'' +
                ", oauthToken='" + oauthToken + '\'' +
                '}';
    }
}
