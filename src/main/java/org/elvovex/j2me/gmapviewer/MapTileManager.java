/*
 * Finds or creates the tile for a coordinate in the shared cache and queues whatever work it still
 * needs: a download job when the app is online and the tile has neither bytes nor a record-store
 * id, otherwise a decode job that first loads bytes from the record store if needed. Each job
 * records the canvas requestID when it is queued and does nothing if that ID has changed by the
 * time it runs. download and decode take the tile's lock only to check and set a busy flag, so a
 * second job for the same tile returns early. Both clear the flag in finally and repaint the
 * canvas.
 */
package org.elvovex.j2me.gmapviewer;

import javax.microedition.lcdui.Image;

/**
 * MapTileManager handles the details of finding map tiles (and getting
 * them downloaded/decoded if necessary) and providing a coherent,
 * consistent way of managing map tiles.
 *
 */
class MapTileManager
{
    private final GMapViewer app;
    private final MapTileCache cache;


    MapTileManager(GMapViewer app)
    {
        this.app = app;
        this.cache = app.cache;
    }


    /**
     * Returns the tile for the given coordinates, creating it if it is not
     * cached. Downloading or decoding its image is posted as an async job.
     */
    MapTile getMapTile(final XYZ xyz)
    {
        MapTile tile;

        // Holding the cache lock across get and put means two threads asking for the same xyz get
        // the same tile rather than two tiles.
        synchronized(cache)
        {
            tile = cache.get(xyz);

            if (tile == null)
            {
                tile = new MapTile(xyz);
                cache.put(tile);
            }
        }

        final MapTile mapTile = tile;
        // Snapshot taken at enqueue time; queued jobs compare against it so work for a superseded
        // request is dropped.
        final int requestID = app.canvas.requestID;

        if (shouldDownloadTile(mapTile))
        {
            app.downloadProcessor.enqueueJob(
                new Runnable()
                {
                    public void run()
                    {
                        if ( app.canvas.requestID != requestID ) return;

                        // Checked again because the tile may have been downloaded, or a download
                        // started, while this job waited in the queue.
                        if (shouldDownloadTile(mapTile))
                            download(mapTile);
                    }
                });
        }
        else if ( mapTile.image == null )
        {
            app.backgroundProcessor.enqueueJob(
                new Runnable()
                {
                    public void run()
                    {
                        if ( app.canvas.requestID != requestID ) return;

                        if (mapTile.bytes == null)
                            cache.loadFromRMS(mapTile);

                        decode(mapTile);
                    }
                });
        }

        return tile;
    }


    /**
     * True only if the tile has no bytes in memory, no record-store copy (rmsID -1), no download
     * running, and the app is online.
     */
    private boolean shouldDownloadTile(MapTile tile)
    {
        return ( tile.bytes == null
                 && tile.rmsID == -1
                 && ! tile.downloading
                 && app.online );
    }


    /**
     * Downloads the tile image data and caches it.
     */
    private void download(MapTile tile)
    {
        synchronized(tile)
        {
            // The check and the flag set happen under one lock, so only one thread can pass here
            // for a given tile.
            if ( ! shouldDownloadTile(tile) )
                return;

            tile.downloading = true;
        }

        app.canvas.repaint();

        try
        {
            final byte[] buffer =
                (byte[]) app.sharedBuffers.claimResourceIgnoreInterrupt();

            try
            {
                final String params =
                    "&tx="
                    + tile.xyz.x
                    + "&ty=" + tile.xyz.y
                    + "&tz=" + tile.xyz.z;

                // The return value is the number of bytes written into the shared buffer; they are
                // copied into an exact-size array because the buffer goes back to the pool.
                final int imgLength =
                    app.getDataFromServer("maptile", params, buffer, "MAPTILE");
                final byte[] imgBytes = new byte[imgLength];

                System.arraycopy(buffer, 0, imgBytes, 0, imgLength);

                tile.bytes = imgBytes;
            }
            finally
            {
                app.sharedBuffers.releaseResource(buffer);
            }

            cache.put(tile);
        }
        catch( Exception ex )
        {
            // Any failure, including in cache.put, clears online, so shouldDownloadTile is false
            // for every tile until a successful search sets online again.
            app.online = false;

            app.exception("An error occured while downloading a map tile. Switching to offline mode.", ex);
        }
        finally
        {
            // Cleared in finally so a failed download does not leave the tile marked busy and
            // block later attempts.
            synchronized(tile)
            {
                tile.downloading = false;
            }
            app.canvas.repaint();
        }
    }


    private void decode(MapTile tile)
    {
        synchronized(tile)
        {
            // Returns early when the tile is already decoded, another thread is decoding it, or
            // there are no bytes to decode.
            if ( tile.image != null || tile.decoding || tile.bytes == null )
                return;

            tile.decoding = true;
        }

        try
        {
            app.canvas.repaint();
            tile.image = Image.createImage(tile.bytes, 0, tile.bytes.length);
            cache.put(tile);
        }
        catch( Exception ex )
        {
            app.exception("An error occured while decoding a map tile image. This may be caused by memory fragmentation, which can only be fixed by restarting the program.", ex);
            // The tile is invalidated after a failed decode.
            cache.invalidate(tile);
        }
        finally
        {
            synchronized(tile)
            {
                tile.decoding = false;
            }
            app.canvas.repaint();
        }
    }

}
