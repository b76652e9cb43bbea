/*
 * Packs ints as four big-endian bytes, such as the tile cache's record keys, and writes bytes as
 * uppercase hex. It also percent-encodes strings for URLs from their UTF-8 bytes.
 */
package org.elvovex.j2me.util;

import java.io.UnsupportedEncodingException;

public class Util
{
    private static final String HEX = "0123456789ABCDEF";

    /**
     * Writes i at buf[offset..offset+4), most significant byte first.
     */
    public static void intToBytes(int i, byte[] buf, int offset)
    {
        // Each cast keeps the low 8 bits, so 0x01020304 gives 1, 2, 3, 4.
        buf[offset]     = (byte) (i >> 24);
        buf[offset + 1] = (byte) (i >> 16);
        buf[offset + 2] = (byte) (i >> 8);
        buf[offset + 3] = (byte) i;
    }

    public static int bytesToInt(byte[] buf, int offset)
    {
        // The & 0xff stops sign extension: byte 0xFF would otherwise widen to -1 and set every
        // higher bit.
        return ((buf[offset] & 0xff) << 24)
            | ((buf[offset + 1] & 0xff) << 16)
            | ((buf[offset + 2] & 0xff) << 8)
            | (buf[offset + 3] & 0xff);
    }

    public static String bytesToHex(byte[] buf, int offset, int len)
    {
        StringBuffer sb = new StringBuffer(len * 2);

        for (int i = offset; i < offset + len; i++)
        {
            // >> sign-extends a negative byte, so & 0xf is needed: (byte) 0xAB gives 10 and 11,
            // written as "AB".
            sb.append(HEX.charAt((buf[i] >> 4) & 0xf));
            sb.append(HEX.charAt(buf[i] & 0xf));
        }

        return sb.toString();
    }

    /**
     * Percent-encodes the UTF-8 bytes of s for a URL query. Letters, digits and "-_.~" stay as
     * they are.
     */
    public static String urlEncode(String s)
    {
        byte[] bytes;

        try
        {
            bytes = s.getBytes("UTF-8");
        }
        catch (UnsupportedEncodingException ex)
        {
            // CLDC requires UTF-8, so this cannot happen on a conforming device.
            throw new RuntimeException(ex.toString());
        }

        StringBuffer sb = new StringBuffer();

        for (int i = 0; i < bytes.length; i++)
        {
            // Masking maps bytes to 0..255, so UTF-8 bytes of non-ASCII characters never match the
            // letter tests; "é" becomes "%C3%A9" and a space "%20".
            char c = (char) (bytes[i] & 0xff);

            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                || c == '-' || c == '_' || c == '.' || c == '~')
            {
                sb.append(c);
            }
            else
            {
                sb.append('%');
                sb.append(bytesToHex(bytes, i, 1));
            }
        }

        return sb.toString();
    }
}
