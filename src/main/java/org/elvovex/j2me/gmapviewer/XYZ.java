package org.elvovex.j2me.gmapviewer;

/**
 * A tile's column, row and zoom. It is the tile cache's key, so equal coordinates are equal keys.
 */
class XYZ
{
    final int x, y, z;

    XYZ(int x, int y, int z)
    {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public boolean equals(Object o)
    {
        if (!(o instanceof XYZ))
            return false;

        XYZ xyz = (XYZ) o;
        return xyz.x == x && xyz.y == y && xyz.z == z;
    }

    public int hashCode()
    {
        return (x * 31 + y) * 31 + z;
    }
}
