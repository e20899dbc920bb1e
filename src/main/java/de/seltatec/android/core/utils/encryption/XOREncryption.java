/*
 * Scrambles strings by XOR-ing each char with a repeating key. It also reverses Base64-wrapped
 * values that were produced the same way.
 */
package de.seltatec.android.core.utils.encryption;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

public class XOREncryption {

    /**
     * All key chars are below 0x20, so they only flip the low five bits: printable text stays
     * printable, which lets the result be stored in the preferences.
     */
    private static final char[] KEY = {0x0c, 0x1f, 0x09, 0x1c, 0x09, 0x0b, 0x0f, 0x1a, 0x16, 0x0d, 0x11, 0x11};

    /**
     * XOR with the key; applying it twice gives the input back.
     */
    public static String encryptDecrypt(String input) {
        StringBuilder output = new StringBuilder(input.length());
        for (int i = 0; i < input.length(); i++) {
            // The key index wraps with i % KEY.length, so the 13th char (index 12) is XOR-ed with
            // KEY[0] again. The result always has the input's length.
            output.append((char) (input.charAt(i) ^ KEY[i % KEY.length]));
        }
        return output.toString();
    }

    /**
     * Decodes a resource written as Base64 of the UTF-8 bytes of encryptDecrypt(text).
     */
    public static String decrypt(String encoded) {
        // Base64 decoding comes first, then UTF-8 decoding, then the XOR. A malformed Base64
        // string makes Base64.decode throw IllegalArgumentException.
        return encryptDecrypt(new String(Base64.decode(encoded, Base64.DEFAULT), StandardCharsets.UTF_8));
    }
}
