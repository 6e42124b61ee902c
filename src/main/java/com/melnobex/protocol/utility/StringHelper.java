/*
 * Renders byte arrays as lowercase two-digit hex text. The first method wraps the bytes in "[ "
 * and "]" with a space after each byte, and the second lets the caller choose the separator,
 * header and footer. Both return "[ null ]" for a null array.
 */
package com.melnobex.protocol.utility;

public class StringHelper
{
    public static String toHex(byte[] data) {
        if (data == null) {
            return "[ null ]";
        }
        final StringBuilder sb = new StringBuilder(data.length * 3 + 2);
        sb.append("[ ");
        for (final byte b : data) {
            // The %x conversion on a Byte adds 256 to negative values, so {0x0A, (byte) 0xFF}
            // gives "[ 0a ff ]".
            sb.append(String.format("%02x ", b));
        }
        sb.append(']');
        return sb.toString();
    }
    
    public static String toHex(byte[] data, String formatString,String header,String footer) {
        if (data == null) {
            return "[ null ]";
        }
        final StringBuilder sb = new StringBuilder(data.length * 3 + 2);
        sb.append(header);
        for (final byte b : data) {
            sb.append(String.format("%02x", b)+formatString);
        }
        sb.append(footer);
        return sb.toString();
    }
}
