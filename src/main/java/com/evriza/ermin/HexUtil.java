/*
 * Static helpers that escape text for XML element content and attribute values, and build
 * hexadecimal strings: random digits from one shared Random, or two lower-case digits per byte of
 * an array.
 */
package com.evriza.ermin;

import java.util.Random;

/**
 * Hexadecimal strings and XML escaping.
 */
public final class HexUtil {
    private static final Random random = new Random();

    private HexUtil() {
    }

    /**
     * Escapes XML text: &amp;, &lt; and &gt;, and with quotes also both quote characters.
     */
    static String escape(String text, boolean quotes) {
        // A null text gives an empty string instead of failing.
        if (text == null)
            return "";
        StringBuilder buf = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Quote characters are escaped only when asked, for attribute values, where a quote
            // would end the quoted value.
            if (c == '&')
                buf.append("&amp;");
            else if (c == '<')
                buf.append("&lt;");
            else if (c == '>')
                buf.append("&gt;");
            else if (quotes && c == '"')
                buf.append("&quot;");
            else if (quotes && c == '\'')
                buf.append("&apos;");
            else
                buf.append(c);
        }
        return buf.toString();
    }

    static String escape(String text) {
        return escape(text, false);
    }

    static String escapeAttribute(String value) {
        return escape(value, true);
    }

    /**
     * Returns length random hexadecimal digits.
     */
    static String randomHex(int length) {
        StringBuilder buf = new StringBuilder(length);
        for (int i = 0; i < length; i++)
            buf.append(Character.forDigit(random.nextInt(16), 16));
        return buf.toString();
    }

    /**
     * Two lower-case hexadecimal digits per byte.
     */
    public static String toHexString(byte[] bytes) {
        StringBuilder buf = new StringBuilder(bytes.length * 2);
        for (byte b : bytes)
            buf.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        return buf.toString();
    }
}
