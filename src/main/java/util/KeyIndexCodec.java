package util;

/**
 * The key index of a key definition as hex text, e.g. "01" for index 1.
 */
public class KeyIndexCodec {

    /**
     * Hex text to bytes, two digits a byte: "01" gives {0x01}.
     */
    public static byte[] parseIndex(String index) {
        // An odd last digit is ignored: "012" gives {0x01}. A pair that is not hex throws
        // NumberFormatException.
        byte[] bytes = new byte[index.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(index.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    /**
     * The index as two upper-case hex digits: 1 gives "01".
     */
    public static String formatIndex(byte index) {
        // The mask keeps bytes above 0x7F unsigned, so (byte) 0xFF gives "FF".
        return String.format("%02X", index & 0xFF);
    }
}
