package org.elvovex.j2me.gmapviewer;

import javax.microedition.lcdui.Image;

/**
 * One tile and what is known of it: the decoded image, the PNG bytes, and where it is stored.
 */
class MapTile
{
    final XYZ xyz;

    Image image;
    byte[] bytes;

    /**
     * -1 means not stored.
     */
    int rmsID = -1;

    boolean downloading;
    boolean decoding;

    MapTile(XYZ xyz)
    {
        this.xyz = xyz;
    }
}
