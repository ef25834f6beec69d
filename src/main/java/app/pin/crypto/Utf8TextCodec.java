/*
 * Encodes text as Base64 of its UTF-8 bytes with a null second string, and decodes by reading raw
 * bytes as UTF-8, ignoring params; null text throws NullPointerException.
 */
package app.pin.crypto;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import miteno.message.StringPair;

public class Utf8TextCodec implements TextCodec {
    @Override
    public StringPair encode(String text) {
        return new StringPair(Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP), null);
    }

    @Override
    public String decode(byte[] encodedText, String params) {
        return new String(encodedText, StandardCharsets.UTF_8);
    }
}
