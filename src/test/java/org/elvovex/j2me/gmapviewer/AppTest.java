/*
 * Drives one GMapViewer per test through Phone's helpers, which press commands on the event thread
 * and then wait for the next screen. Each test starts from Phone.fresh, which deletes every record
 * store first, so no test depends on another's data. Phone.restart starts a new instance on the
 * same stores to check what was saved.
 */
package org.elvovex.j2me.gmapviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The start, the preferences screen, the error log and quitting.
 */
public class AppTest
{
    @Test
    public void startsOnTheMainMenuWhichOpensTheMap() throws Exception
    {
        GMapViewer app = Phone.fresh();
        assertSame(app.mainMenu, app.display.getCurrent());

        // The command runs on the event thread, so the test waits for the canvas instead of
        // reading getCurrent at once.
        Phone.press(app, app.mainMenu, "View map!");
        Phone.shows(app, app.canvas);
    }

    @Test
    public void preferencesOkStoresAndCancelDiscards() throws Exception
    {
        GMapViewer app = Phone.fresh();
        Phone.press(app, app.mainMenu, "Preferences");
        Form editor = (Form) Phone.screen(app, "Preferences");
        TextField callGC = field(editor, "Invoke System.gc()? (0-3):");
        // A fresh run has no stored value, so this is the form's starting value.
        assertEquals("0", callGC.getString());

        callGC.setString("2");
        Phone.press(app, editor, "OK");
        // Waiting for the main menu makes sure the OK handler has stored the value before it is
        // read.
        Phone.screen(app, "GMapViewer");
        assertEquals(2, app.prefs.getInt("callGC", 0));

        Phone.press(app, app.mainMenu, "Preferences");
        // The reopened editor is the same Form, so this field is the one Cancel must put back.
        callGC.setString("3");
        Phone.press(app, editor, "Cancel");
        Phone.screen(app, "GMapViewer");
        assertEquals("2", callGC.getString());
        assertEquals(2, app.prefs.getInt("callGC", 0));

        // Read back from the record store by the next run.
        GMapViewer next = Phone.restart();
        assertEquals(2, next.prefs.getInt("callGC", 0));
    }

    @Test
    public void errorLogListsErrorsAndHideErrorsStopsTheDialogs() throws Exception
    {
        GMapViewer app = Phone.fresh();
        Phone.press(app, app.mainMenu, "View error log");
        assertTrue(text(Phone.screen(app, "Error log")).startsWith("No events logged."));
        Phone.press(app, app.display.getCurrent(), "OK");
        Phone.screen(app, "GMapViewer");

        // After Hide errors, the second failure must show no Error screen, or the press on the
        // main menu below would time out.
        app.exception("First failure", new Exception("one"));
        Phone.press(app, Phone.screen(app, "Error"), "Hide errors");
        Phone.screen(app, "GMapViewer");
        app.exception("Second failure", new Exception("two"));

        Phone.press(app, app.mainMenu, "View error log");
        String log = text(Phone.screen(app, "Error log"));
        assertTrue(log, log.contains("First failure\njava.lang.Exception: one"));
        assertTrue(log, log.contains("Second failure\njava.lang.Exception: two"));
    }

    @Test
    public void quitSavesThePositionAndEnds() throws Exception
    {
        GMapViewer app = Phone.fresh();
        app.canvas.setXY(1000, -2000);

        Phone.press(app, app.mainMenu, "Quit");
        // Quit ends the app on its own thread, so the test waits until it is no longer the current
        // MIDlet before restarting.
        Phone.await(() -> MIDletBridge.getCurrentMIDlet() != app);

        GMapViewer next = Phone.restart();
        assertNotSame(app, next);
        assertEquals(1000, next.canvas.getX());
        assertEquals(-2000, next.canvas.getY());
    }

    static TextField field(Form form, String label)
    {
        for (int i = 0; i < form.size(); i++)
            if (label.equals(form.get(i).getLabel()))
                return (TextField) form.get(i);
        throw new AssertionError("no field " + label);
    }

    /**
     * Expects a Form whose first item is a StringItem, as the error log and the validate report
     * are.
     */
    static String text(Object dialog)
    {
        return ((StringItem) ((Form) dialog).get(0)).getText();
    }
}
