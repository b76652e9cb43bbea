package org.elvovex.j2me.gmapviewer;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import org.elvovex.j2me.util.Util;

/**
 * Holds map tiles in memory and keeps their PNG bytes in a record store, so that tiles seen once
 * are shown again without a download. Every method locks the cache, because downloads and decodes
 * run on the AsyncProcessor threads while the canvas paints.
 */
class MapTileCache
{
    private static final String RECORD_STORE_NAME = "GMapViewer.tiles";

    /**
     * A record is the tile's x, y and z, 4 bytes each, then its PNG bytes.
     */
    private static final int HEADER_SIZE = 12;

    private final GMapViewer app;

    private final Hashtable tiles = new Hashtable();

    /**
     * The held tiles, least recently used first. The limits drop from the front.
     */
    private final Vector lru = new Vector();

    private RecordStore store;

    /**
     * How many decoded images are kept. GMapCanvas.paint sets it to one screenful plus one.
     */
    int imageCacheSize = 1;

    MapTileCache(GMapViewer app)
    {
        this.app = app;
    }

    /**
     * Opens or creates the store and indexes its tiles, which are held with their rmsID and no
     * bytes until MapTileManager loads them.
     */
    synchronized void openRMS()
    {
        try
        {
            store = RecordStore.openRecordStore(RECORD_STORE_NAME, true);

            RecordEnumeration records = store.enumerateRecords(null, null, false);

            while (records.hasNextElement())
            {
                int id = records.nextRecordId();
                byte[] record = store.getRecord(id);

                // validateRMS deletes what is too short to hold a key.
                if (record == null || record.length < HEADER_SIZE)
                    continue;

                XYZ xyz = readKey(record);
                MapTile tile = (MapTile) tiles.get(xyz);

                // Tiles held from before a pause keep their place in the LRU order.
                if (tile == null)
                {
                    tile = new MapTile(xyz);
                    tiles.put(xyz, tile);
                    lru.insertElementAt(tile, 0);
                }

                tile.rmsID = id;
            }

            records.destroy();
        }
        catch (Exception ex)
        {
            app.exception("An error occured while opening the map tile cache.", ex);
        }
    }

    synchronized void closeRMS()
    {
        try
        {
            if (store != null)
                store.closeRecordStore();
        }
        catch (Exception ex)
        {
            app.exception("An error occured while closing the map tile cache.", ex);
        }

        store = null;
    }

    /**
     * The held tile, or null. A tile that is asked for counts as used.
     */
    synchronized MapTile get(XYZ xyz)
    {
        MapTile tile = (MapTile) tiles.get(xyz);

        if (tile != null)
            touch(tile);

        return tile;
    }

    /**
     * Holds the tile and stores bytes that are not stored yet, then applies the limits.
     */
    synchronized void put(MapTile tile)
    {
        MapTile held = (MapTile) tiles.get(tile.xyz);

        // The tile was dropped while it downloaded or decoded, and the canvas has asked for a
        // new one since. That one is kept, so that one tile stands for its coordinates.
        if (held != null && held != tile)
            return;

        tiles.put(tile.xyz, tile);
        touch(tile);

        if (tile.bytes != null && tile.rmsID == -1 && store != null)
        {
            try
            {
                byte[] record = new byte[HEADER_SIZE + tile.bytes.length];

                Util.intToBytes(tile.xyz.x, record, 0);
                Util.intToBytes(tile.xyz.y, record, 4);
                Util.intToBytes(tile.xyz.z, record, 8);
                System.arraycopy(tile.bytes, 0, record, HEADER_SIZE, tile.bytes.length);

                tile.rmsID = store.addRecord(record, 0, record.length);
            }
            catch (Exception ex)
            {
                app.exception("An error occured while storing a map tile.", ex);
            }
        }

        cacheMaintenance();
    }

    /**
     * Reads the tile's bytes from the store. A tile that is not stored is left as it is.
     */
    synchronized void loadFromRMS(MapTile tile)
    {
        if (tile.rmsID == -1 || store == null)
            return;

        try
        {
            byte[] record = store.getRecord(tile.rmsID);
            byte[] bytes = new byte[record.length - HEADER_SIZE];

            System.arraycopy(record, HEADER_SIZE, bytes, 0, bytes.length);
            tile.bytes = bytes;
        }
        catch (Exception ex)
        {
            app.exception("An error occured while loading a map tile from the cache.", ex);
        }
    }

    /**
     * Drops a tile whose image did not decode, from memory and from the store, so that it is
     * downloaded again.
     */
    synchronized void invalidate(MapTile tile)
    {
        try
        {
            drop(tile);
        }
        catch (Exception ex)
        {
            app.exception("An error occured while deleting a map tile from the cache.", ex);
        }

        tile.bytes = null;
    }

    /**
     * Applies the memory and store limits now.
     */
    synchronized void cacheMaintenance()
    {
        boolean dropped = trimMemory();

        if (trimStore())
            dropped = true;

        if (dropped && gcLevel() >= 2)
            System.gc();
    }

    /**
     * Brings the store within its limits before it is closed.
     */
    synchronized void compact()
    {
        trimStore();

        if (gcLevel() >= 1)
            System.gc();
    }

    /**
     * Empties memory and deletes the store, then opens a new empty one for the tiles to come.
     */
    synchronized void clearCache() throws RecordStoreException
    {
        tiles.clear();
        lru.removeAllElements();

        if (store != null)
            store.closeRecordStore();

        store = null;
        RecordStore.deleteRecordStore(RECORD_STORE_NAME);
        openRMS();

        if (gcLevel() >= 1)
            System.gc();
    }

    synchronized String getInfo()
    {
        int images = 0;
        int memBytes = 0;
        int stored = 0;

        for (int i = 0; i < lru.size(); i++)
        {
            MapTile tile = (MapTile) lru.elementAt(i);

            if (tile.image != null)
                images++;
            if (tile.bytes != null)
                memBytes += tile.bytes.length;
            if (tile.rmsID != -1)
                stored++;
        }

        StringBuffer info = new StringBuffer();

        info.append("Tiles held: ").append(lru.size());
        info.append("\nImages: ").append(images).append(" of ").append(imageCacheSize);
        info.append("\nMemory: ").append(memBytes).append(" of ");
        info.append(app.prefs.getInt("memCacheSize", 100) * 1024).append(" bytes");
        info.append("\nStored tiles: ").append(stored);

        try
        {
            info.append("\nStore: ").append(store.getSize()).append(" of ");
            info.append(app.prefs.getInt("rmsCacheSize", 2000) * 1024).append(" bytes");
            info.append("\nSpace left: ").append(store.getSizeAvailable()).append(" bytes");
        }
        catch (Exception ex)
        {
            info.append("not open");
        }

        return info.toString();
    }

    /**
     * Checks that each held tile is held under its own key and that its bytes decode.
     */
    synchronized String validateMem()
    {
        int checked = lru.size();
        int dropped = 0;

        for (int i = checked - 1; i >= 0; i--)
        {
            MapTile tile = (MapTile) lru.elementAt(i);

            if (tiles.get(tile.xyz) != tile
                || (tile.bytes != null && !decodes(tile.bytes, 0, tile.bytes.length)))
            {
                invalidate(tile);
                dropped++;
            }
        }

        return "Checked " + checked + " tiles, dropped " + dropped + ".";
    }

    /**
     * Checks that each record reads back, belongs to the tile held under its key and decodes.
     */
    synchronized String validateRMS() throws RecordStoreException
    {
        int checked = 0;
        int dropped = 0;

        RecordEnumeration records = store.enumerateRecords(null, null, false);

        while (records.hasNextElement())
        {
            int id = records.nextRecordId();
            byte[] record = store.getRecord(id);
            MapTile tile = (record == null || record.length < HEADER_SIZE)
                ? null
                : (MapTile) tiles.get(readKey(record));

            checked++;

            if (tile == null || tile.rmsID != id
                || !decodes(record, HEADER_SIZE, record.length - HEADER_SIZE))
            {
                if (tile != null && tile.rmsID == id)
                    invalidate(tile);
                else
                    store.deleteRecord(id);

                dropped++;
            }
        }

        records.destroy();

        return "Checked " + checked + " records, dropped " + dropped + ".";
    }

    private void touch(MapTile tile)
    {
        lru.removeElement(tile);
        lru.addElement(tile);
    }

    /**
     * Removes the tile from memory and deletes its record.
     */
    private void drop(MapTile tile) throws RecordStoreException
    {
        if (tiles.get(tile.xyz) == tile)
            tiles.remove(tile.xyz);

        lru.removeElement(tile);

        if (tile.rmsID != -1 && store != null)
            store.deleteRecord(tile.rmsID);

        tile.rmsID = -1;
    }

    /**
     * Keeps images for the imageCacheSize most recently used tiles, and bytes within
     * memCacheSize. Bytes are dropped only where the store still has them.
     */
    private boolean trimMemory()
    {
        int maxBytes = app.prefs.getInt("memCacheSize", 100) * 1024;
        int images = 0;
        int bytes = 0;
        boolean dropped = false;

        for (int i = lru.size() - 1; i >= 0; i--)
        {
            MapTile tile = (MapTile) lru.elementAt(i);

            if (tile.image != null && ++images > imageCacheSize)
            {
                tile.image = null;
                dropped = true;
            }

            if (tile.bytes == null)
                continue;

            // Locked as MapTileManager.decode locks it, so that bytes being decoded stay.
            synchronized (tile)
            {
                if (bytes + tile.bytes.length > maxBytes && tile.rmsID != -1 && !tile.decoding)
                {
                    tile.bytes = null;
                    dropped = true;
                }
                else
                {
                    bytes += tile.bytes.length;
                }
            }
        }

        return dropped;
    }

    /**
     * Deletes the least recently used stored tiles until the store is within rmsCacheSize and
     * leaves rmsSpaceReserved of the device's space free.
     */
    private boolean trimStore()
    {
        if (store == null)
            return false;

        int maxSize = app.prefs.getInt("rmsCacheSize", 2000) * 1024;
        int reserved = app.prefs.getInt("rmsSpaceReserved", 100) * 1024;
        boolean dropped = false;

        try
        {
            int i = 0;

            while (i < lru.size() && (store.getSize() > maxSize || store.getSizeAvailable() < reserved))
            {
                MapTile tile = (MapTile) lru.elementAt(i);

                if (tile.rmsID == -1)
                {
                    i++;
                }
                else
                {
                    drop(tile);
                    dropped = true;
                }
            }
        }
        catch (Exception ex)
        {
            app.exception("An error occured while trimming the map tile cache.", ex);
        }

        return dropped;
    }

    private int gcLevel()
    {
        return app.prefs.getInt("callGC", 0);
    }

    private static XYZ readKey(byte[] record)
    {
        return new XYZ(Util.bytesToInt(record, 0), Util.bytesToInt(record, 4), Util.bytesToInt(record, 8));
    }

    private static boolean decodes(byte[] data, int offset, int len)
    {
        try
        {
            Image.createImage(data, offset, len);
            return true;
        }
        catch (Exception ex)
        {
            return false;
        }
    }
}
