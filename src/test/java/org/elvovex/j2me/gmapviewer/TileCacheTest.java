/*
 * Checks the tile cache through the app. Viewing the map stores the centre tile in memory and in
 * the GMapViewer.tiles record store, and stored tiles load after a restart with no gateway
 * listening. Cache info, Validate cache and Clear cache report on the cache and change it, and the
 * size preferences drop the least recently used tile first. viewMap is the step all the tests
 * share.
 */
package org.elvovex.j2me.gmapviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.microedition.lcdui.Alert;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * Viewing the map fills the tile cache; Cache info, Validate cache and Clear cache work on it.
 */
public class TileCacheTest
{
    /**
     * Views the map and waits until the tile at its centre is shown and stored.
     */
    static MapTile viewMap(GMapViewer app) throws Exception
    {
        Phone.press(app, app.mainMenu, "View map!");
        // The tile index is the map units shifted by z into pixels, then by 7 for 128-pixel tiles:
        // x 4096 at zoom 0 gives 4096 >> 0 >> 7 = 32.
        XYZ centre = new XYZ(app.canvas.getX() >> app.canvas.getZ() >> 7,
            app.canvas.getY() >> app.canvas.getZ() >> 7, app.canvas.getZ());
        // rmsID stays -1 until the tile has a record, so this waits until the tile is both decoded
        // and stored.
        Phone.await(() -> app.cache.get(centre) != null && app.cache.get(centre).image != null
            && app.cache.get(centre).rmsID != -1);
        MapTile tile = app.cache.get(centre);
        Phone.press(app, app.canvas, "Back");
        Phone.screen(app, "GMapViewer");
        Phone.idle(app);
        return tile;
    }

    @Test
    public void storedTilesAreShownAfterARestartWithTheGatewayGone() throws Exception
    {
        GMapViewer app = Phone.fresh();
        MapTile tile = viewMap(app);
        // freePort has just closed this port, so downloads in the next run have nothing to reach.
        app.prefs.put("gatewayURL", "http://127.0.0.1:" + Phone.freePort() + "/");

        GMapViewer next = Phone.restart();
        MapTile stored = next.cache.get(tile.xyz);
        assertNotNull(stored);
        assertEquals(tile.rmsID, stored.rmsID);

        assertNotNull(viewMap(next).image);
        // No logged error and the app still online show that the tile came from the store, not
        // from a download.
        assertEquals(0, next.log.size());
        assertTrue(next.online);
    }

    @Test
    public void cacheInfoValidateAndClear() throws Exception
    {
        GMapViewer app = Phone.fresh();
        MapTile tile = viewMap(app);

        Phone.press(app, app.mainMenu, "Cache info");
        String info = ((Alert) Phone.screen(app, "Cache info")).getString();
        // (?s) lets .* cross the line breaks in the info text.
        assertTrue(info, info.matches("(?s).*Stored tiles: [1-9].*"));
        app.display.setCurrent(app.mainMenu);
        Phone.screen(app, "GMapViewer");

        // A record whose PNG no longer decodes is dropped, with its tile.
        RecordStore store = RecordStore.openRecordStore("GMapViewer.tiles", false);
        byte[] record = store.getRecord(tile.rmsID);
        record[12] = 0;
        store.setRecord(tile.rmsID, record, 0, record.length);
        Phone.press(app, app.mainMenu, "Validate cache");
        String report = AppTest.text(Phone.screen(app, "Validate complete"));
        // The memory copy still decodes, so only the store section, last in the report, drops the
        // tile.
        assertTrue(report, report.matches("(?s)Memory cache:\nChecked \\d+ tiles, dropped 0\\..*"));
        assertTrue(report, report.endsWith("dropped 1."));
        assertEquals(null, app.cache.get(tile.xyz));
        Phone.press(app, app.display.getCurrent(), "OK");

        Phone.press(app, app.mainMenu, "Clear cache");
        Phone.press(app, Phone.screen(app, "Clear cache?"), "OK");
        Phone.screen(app, "Cache cleared");
        assertTrue(app.cache.getInfo(), app.cache.getInfo().startsWith("Tiles held: 0\n"));
        assertTrue(app.cache.getInfo().contains("Stored tiles: 0\n"));

        // The new store caches tiles again.
        app.display.setCurrent(app.mainMenu);
        Phone.screen(app, "GMapViewer");
        viewMap(app);
    }

    @Test
    public void limitsDropTheLeastRecentlyUsedFirst() throws Exception
    {
        GMapViewer app = Phone.fresh();
        // Both limits count in units of 1024 bytes, as the checks below show: 3 for the store, 1
        // for memory.
        app.prefs.put("rmsCacheSize", "3");
        app.prefs.put("memCacheSize", "1");
        MapTile first = viewMap(app);
        // Five tiles east: 5 * 128 pixels, shifted by z into map units, so a different centre tile
        // is fetched.
        app.canvas.setXY(app.canvas.getX() + (5 * 128 << app.canvas.getZ()), app.canvas.getY());
        viewMap(app);

        // The first tile, now the least recently used, loses its record and goes back to -1.
        Phone.await(() -> first.rmsID == -1);
        assertTrue(RecordStore.openRecordStore("GMapViewer.tiles", false).getSize() <= 3 * 1024);
        Matcher memory = Pattern.compile("Memory: (\\d+) of 1024 bytes").matcher(app.cache.getInfo());
        assertTrue(app.cache.getInfo(), memory.find() && Integer.parseInt(memory.group(1)) <= 1024);
    }
}
