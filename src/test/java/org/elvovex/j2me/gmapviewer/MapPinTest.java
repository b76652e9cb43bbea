/*
 * Checks map pins end to end. A pin made on the map at a set position survives a restart, is
 * listed, moves the map back to it when selected, and stays deleted. The pin manager hands out
 * pins nearest the map centre first.
 */
package org.elvovex.j2me.gmapviewer;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

/**
 * Map pins made on the map, kept, listed, visited and deleted.
 */
public class MapPinTest
{
    @Test
    public void aNewPinIsListedKeptVisitedAndDeleted() throws Exception
    {
        GMapViewer app = Phone.fresh();
        Phone.press(app, app.mainMenu, "View map!");
        app.canvas.setXY(4096, -8192);
        Phone.press(app, app.canvas, "New map pin");
        Form dialog = (Form) Phone.screen(app, "New map pin");
        ((TextField) dialog.get(0)).setString("Home");
        Phone.press(app, dialog, "OK");
        Phone.shows(app, app.canvas);

        app = Phone.restart();
        Phone.press(app, app.mainMenu, "Map pin menu");
        List menu = (List) Phone.screen(app, "Map pins");
        assertEquals(1, menu.size());
        assertEquals("Home", menu.getString(0));

        // Moving away first means the position checked next can only come from the pin.
        app.canvas.setXY(0, 0);
        Phone.select(app, menu, 0);
        Phone.shows(app, app.canvas);
        assertEquals(4096, app.canvas.getX());
        assertEquals(-8192, app.canvas.getY());

        Phone.press(app, app.canvas, "Map pin menu");
        Phone.screen(app, "Map pins");
        Phone.press(app, menu, "Delete map pin");
        // An empty list still holds one help line, so its size cannot show that it is empty.
        assertEquals("No map pins. Make one with New map pin on the map.", menu.getString(0));

        app = Phone.restart();
        assertEquals(0, app.mpm.getMapPinCount());
    }

    @Test
    public void pinsAreSortedNearestTheCentreFirst() throws Exception
    {
        GMapViewer app = Phone.fresh();
        // With the centre at (0, 0) the distances are 900, 100, 500 and 20, giving the order 20,
        // -100, 500, 900; the centre is set after the pins are kept.
        int[] xs = {900, -100, 500, 20};
        for (int x : xs)
            app.mpm.keepPin(new MapPin(x, 0));
        app.canvas.setXY(0, 0);

        for (int i = 0; i < xs.length; i++)
            assertEquals(new int[] {20, -100, 500, 900}[i], app.mpm.getMapPin(i).x);
        // One past the last index gives null, not an exception.
        assertEquals(null, app.mpm.getMapPin(xs.length));
    }
}
