/*
 * Searches through the local gateway that Phone starts and checks the results list and going to a
 * result. It also checks that a result saved as a pin outlives Clear all and a restart, and how
 * the online flag follows a refused download and a later search.
 */
package org.elvovex.j2me.gmapviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

/**
 * Searches through the gateway stand-in, their results as pins, and going offline and online.
 */
public class SearchTest
{
    /**
     * Opens the results list from the main menu, types query into the Search form and waits. It
     * returns the List it opened, which the app refills, so callers keep using that reference.
     */
    static List search(GMapViewer app, String query) throws Exception
    {
        Phone.press(app, app.mainMenu, "Search menu");
        List results = (List) Phone.screen(app, "Search results");
        Phone.press(app, results, "New search");
        Form dialog = (Form) Phone.screen(app, "Search");
        ((TextField) dialog.get(0)).setString(query);
        Phone.press(app, dialog, "OK");
        // Waits for the event queue and both job queues, so the download has been handled before
        // the list is read.
        Phone.idle(app);
        Phone.screen(app, "Search results");
        return results;
    }

    @Test
    public void searchListsPlacesAndGoesToThem() throws Exception
    {
        GMapViewer app = Phone.fresh();
        app.canvas.setXY(0, 0);
        List results = search(app, "united states");
        assertEquals(7, results.size());

        Phone.select(app, results, 0);
        Phone.shows(app, app.canvas);
        // The map now sits on this result, and pins are ordered by distance from the centre, so
        // the new pin is index 0.
        MapPin newYork = app.mpm.getMapPin(0);
        assertEquals("New York, United States", newYork.text);
        assertEquals(newYork.x, app.canvas.getX());
        assertEquals(newYork.y, app.canvas.getY());
        assertEquals(-1724465, newYork.x);
    }

    @Test
    public void savedSearchResultOutlivesClearAllAndARestart() throws Exception
    {
        GMapViewer app = Phone.fresh();
        List results = search(app, "paris");
        Phone.press(app, results, "Save as map pin");
        // Saving takes the result out of the list, which then shows its placeholder line.
        assertEquals("No search results. Click to enter a new search.", results.getString(0));

        Phone.press(app, results, "Back");
        search(app, "tokyo");
        Phone.press(app, results, "Clear all");
        Phone.press(app, Phone.screen(app, "Clear search results"), "OK");
        Phone.screen(app, "Search results");
        Phone.idle(app);
        // One pin: the tokyo results were never pins, and the saved Paris pin survives Clear all.
        assertEquals(1, app.mpm.getMapPinCount());

        app = Phone.restart();
        Phone.press(app, app.mainMenu, "Map pin menu");
        List menu = (List) Phone.screen(app, "Map pins");
        assertEquals(1, menu.size());
        assertEquals("Paris, France", menu.getString(0));
    }

    @Test
    public void aFailedDownloadGoesOfflineAndASearchGoesOnline() throws Exception
    {
        GMapViewer app = Phone.fresh();
        app.prefs.put("gatewayAuth", "wrong");
        Phone.press(app, app.mainMenu, "View map!");
        // The wrong code makes the gateway refuse the first tile download, which the app reports
        // on an Error screen and logs.
        Phone.screen(app, "Error");
        assertFalse(app.online);
        assertTrue((String) app.log.elementAt(0),
            app.log.elementAt(0).toString().contains("Server reported error: wrong login code"));

        // The right code is put back before the search, and the search is what puts the app online
        // again.
        app.prefs.put("gatewayAuth", Phone.LOGIN);
        Phone.press(app, app.display.getCurrent(), "OK");
        search(app, "oslo");
        assertTrue(app.online);
    }
}
