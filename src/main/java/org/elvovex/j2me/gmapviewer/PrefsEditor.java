/*
 * Preferences form with twelve text fields, each tied to one preference key. loadPrefs copies
 * stored values, or fixed defaults, into the fields; savePrefs copies the fields back and persists
 * them at once. OK saves and Cancel reloads the stored values to discard edits; both return to the
 * main menu.
 */
package org.elvovex.j2me.gmapviewer;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public class PrefsEditor extends Form implements CommandListener
{
    private final GMapViewer app;

    private final TextField gatewayURL;
    private final TextField gatewayAuth;
    private final TextField searchTerms;
    private final TextField memCacheSize;
    private final TextField rmsCacheSize;
    private final TextField rmsSpaceReserved;
    private final TextField downloadThreads;
    private final TextField moveSpeed1;
    private final TextField moveSpeed2;
    private final TextField moveSpeedTimeout;
    private final TextField mapPinTextRadius;
    private final TextField callGC;


    PrefsEditor(GMapViewer app)
    {
        super("Preferences");
        this.app = app;
        setCommandListener(this);
        addCommand(new Command("OK", Command.OK, 1));
        addCommand(new Command("Cancel", Command.CANCEL, 2));

        // Initial texts here are replaced by loadPrefs at the end of the constructor; the maximum
        // sizes bound what the user can type, so downloadThreads and callGC take a single digit
        // and the movement speeds two.
        append(gatewayURL = new TextField("Gateway URL", "", 200, TextField.URL));
        append(gatewayAuth = new TextField("Gateway login code", "", 200, TextField.PASSWORD));
        append(searchTerms = new TextField("City name (for searches)", "", 200, TextField.ANY));
        append(mapPinTextRadius = new TextField("Map pin text visibility radius", "1", 8, TextField.NUMERIC));
        append(moveSpeed1 = new TextField("Movement speed slow", "1", 2, TextField.NUMERIC));
        append(moveSpeed2 = new TextField("Movement speed fast", "1", 2, TextField.NUMERIC));
        append(moveSpeedTimeout = new TextField("Move fast timeout (ms)", "1", 4, TextField.NUMERIC));
        append(memCacheSize = new TextField("Memory cache size KB", "1", 5, TextField.NUMERIC));
        append(rmsCacheSize = new TextField("RMS cache size KB", "1", 5, TextField.NUMERIC));
        append(rmsSpaceReserved = new TextField("RMS reserved space KB", "1", 5, TextField.NUMERIC));
        append(downloadThreads = new TextField("Downloads threads (requires restart)", "1", 1, TextField.NUMERIC));
        append(callGC = new TextField("Invoke System.gc()? (0-3):", "1", 1, TextField.NUMERIC));

        // Must come after all fields are created, since loadPrefs writes into every one of them.
        loadPrefs();
    }


    private void loadPrefs()
    {
        // Each default shown here is used only when the preferences hold no value for the key; a
        // stored value must fit its field's maximum size and constraint, since TextField.setString
        // throws IllegalArgumentException otherwise.
        gatewayURL.setString(app.prefs.getString("gatewayURL", "http://"));
        gatewayAuth.setString(app.prefs.getString("gatewayAuth", ""));
        searchTerms.setString(app.prefs.getString("searchTerms", ""));
        mapPinTextRadius.setString(app.prefs.getString("mapPinTextRadius", "400"));
        moveSpeed1.setString(app.prefs.getString("moveSpeed1", "5"));
        moveSpeed2.setString(app.prefs.getString("moveSpeed2", "16"));
        moveSpeedTimeout.setString(app.prefs.getString("moveSpeedTimeout", "800"));
        memCacheSize.setString(app.prefs.getString("memCacheSize", "100"));
        rmsCacheSize.setString(app.prefs.getString("rmsCacheSize", "2000"));
        rmsSpaceReserved.setString(app.prefs.getString("rmsSpaceReserved", "100"));
        downloadThreads.setString(app.prefs.getString("downloadThreads", "1"));
        callGC.setString(app.prefs.getString("callGC", "0"));
    }


    private void savePrefs()
    {
        // Values are stored as the raw field strings without range checks, so for example an empty
        // numeric field is saved as an empty string.
        app.prefs.put("gatewayURL", gatewayURL.getString());
        app.prefs.put("gatewayAuth", gatewayAuth.getString());
        app.prefs.put("searchTerms", searchTerms.getString());
        app.prefs.put("mapPinTextRadius", mapPinTextRadius.getString());
        app.prefs.put("moveSpeed1", moveSpeed1.getString());
        app.prefs.put("moveSpeed2", moveSpeed2.getString());
        app.prefs.put("moveSpeedTimeout", moveSpeedTimeout.getString());
        app.prefs.put("memCacheSize", memCacheSize.getString());
        app.prefs.put("rmsCacheSize", rmsCacheSize.getString());
        app.prefs.put("rmsSpaceReserved", rmsSpaceReserved.getString());
        app.prefs.put("downloadThreads", downloadThreads.getString());
        app.prefs.put("callGC", callGC.getString());

        // Written to the record store right away, so OK persists changes without a separate save
        // step.
        app.prefs.savePreferences();
    }


    public void commandAction(Command cmd, Displayable displayable)
    {
        switch ( cmd.getCommandType() )
        {
        case Command.OK:
            savePrefs();
            app.display.setCurrent(app.mainMenu);
            break;

        case Command.CANCEL:
            // Reloading resets the fields to the stored values, so edits made before Cancel do not
            // reappear when the form is shown again.
            loadPrefs();
            app.display.setCurrent(app.mainMenu);
            break;

        default:
            // Only the OK and Cancel commands are added to this form.
            throw new IllegalArgumentException("Unrecognized command: " + cmd);
        }
    }
}
