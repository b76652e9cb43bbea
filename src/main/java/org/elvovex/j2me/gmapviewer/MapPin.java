/*
 * Holds a map pin's full-detail position and label, and converts it to and from a record laid out
 * as x at the offset, y four bytes later, and then the label bytes.
 */
package org.elvovex.j2me.gmapviewer;

import org.elvovex.j2me.util.Util;

class MapPin
{
    final int x, y;
    String text = "";

    int rmsID = -1;
    boolean isPermanent= true;

    MapPin(int x, int y)
    {
        this.x = x;
        this.y = y;
    }

    MapPin(byte[] buf, int offset, int len)
    {
        this.x = Util.bytesToInt(buf, offset+0);
        this.y = Util.bytesToInt(buf, offset+4);

        // len includes the 8-byte header, so the label is len - 8 bytes; isPermanent keeps its
        // default of true.
        this.text = new String(buf, offset+8, len-8);
    }

    int toBytes(byte[] buf, int offset)
    {
        Util.intToBytes(x, buf, offset+0);
        Util.intToBytes(y, buf, offset+4);

        byte[] textBytes = text.getBytes();

        System.arraycopy(textBytes, 0, buf, offset+8, textBytes.length);

        return 8 + textBytes.length;
    }

    public String toString()
    {
        return "MapPin[" + x + "x" + y + ": " + text + "]";
    }

    public boolean equals(Object o)
    {
        if (o == this)
            return true;

        if (o == null || !(o instanceof MapPin))
            return false;

        MapPin m2 = (MapPin) o;

        // Equality compares position and text only, ignoring rmsID and isPermanent.
        return m2.x == this.x && m2.y == this.y && m2.text.equals(this.text);
    }
}
