/*
 * Shows the start screen and passes its commands to the rest of the application: the map, pin and
 * search screens, cache reporting, validation and clearing, the error log, preferences and
 * quitting. The pin and search menus get this form as their cameFrom and reload their lists before
 * they are shown. Validation puts up a wait dialog first and reports both of its checks together
 * in one dialog.
 */
package org.elvovex.j2me.gmapviewer;

import java.util.Enumeration;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.elvovex.j2me.util.Dialog;

public class MainMenu extends Form implements CommandListener
{
    private final GMapViewer app;

    private static final String VIEW_MAP       = "View map!";
    private static final String MAP_PIN_MENU   = "Map pin menu";
    private static final String SEARCH_MENU    = "Search menu";
    private static final String CACHE_INFO     = "Cache info";
    private static final String VALIDATE_CACHE = "Validate cache";
    private static final String CLEAR_CACHE    = "Clear cache";
    private static final String VIEW_LOG       = "View error log";
    private static final String PREFERENCES    = "Preferences";
    private static final String QUIT           = "Quit";

    MainMenu(GMapViewer app)
    {
        super("GMapViewer");

        this.app = app;

        setCommandListener(this);

        addCommand(new Command(VIEW_MAP,       Command.SCREEN, 1));
        addCommand(new Command(MAP_PIN_MENU,   Command.SCREEN, 2));
        addCommand(new Command(SEARCH_MENU,    Command.SCREEN, 2));
        addCommand(new Command(CACHE_INFO,     Command.SCREEN, 3));
        addCommand(new Command(VALIDATE_CACHE, Command.SCREEN, 3));
        addCommand(new Command(CLEAR_CACHE,    Command.SCREEN, 3));
        addCommand(new Command(VIEW_LOG,       Command.SCREEN, 3));
        addCommand(new Command(PREFERENCES,    Command.SCREEN, 3));                
        addCommand(new Command(QUIT,           Command.EXIT,   4));

        append("GMapViewer\nUnauthorized Google Maps viewer for J2ME.\n\nSelect an option from the menu.");
    }

    /**
     * Exactly one branch runs per command, chosen by its label.
     */
    public void commandAction(Command c, Displayable d)
    {
        String label = c.getLabel();

        if (label.equals(VIEW_MAP))
        {
            app.display.setCurrent(app.canvas);
        }
        else if (label.equals(MAP_PIN_MENU))
        {
            app.mapPinMenu.cameFrom = this;
            app.mapPinMenu.loadList();
            app.display.setCurrent(app.mapPinMenu);
        }
        else if (label.equals(SEARCH_MENU))
        {
            app.searchMenu.cameFrom = this;
            app.searchMenu.loadList();
            app.display.setCurrent(app.searchMenu);
        }
        else if (label.equals(CACHE_INFO))
        {
            // cacheMaintenance is called first, so getInfo reports the cache as it stands after
            // that step.
            app.cache.cacheMaintenance();
            
            Alert alert = new Alert("Cache info", app.cache.getInfo(), null, null);
            // FOREVER keeps the report on screen until the user dismisses it.
            alert.setTimeout(Alert.FOREVER);
            app.alert(alert);
        }
        else if (label.equals(VALIDATE_CACHE))
        {
            final Dialog waitDialog = Dialog.createConfirmationDialog("Validating", "Validating map tile cache.\nPlease wait...", "", "");
            waitDialog.showOn(app, waitDialog);
            
            // Validation is queued with callSerially so the event thread can show the wait dialog
            // first; the work itself still runs on the event thread.
            app.display.callSerially(new Runnable()
            {
                public void run()
                {
                    String memResult, rmsResult;
                    
                    try
                    {
                        // Each check has its own try, so a failure in one still lets the other be
                        // reported, with the exception text in place of its result.
                        memResult = app.cache.validateMem();
                    }
                    catch (Throwable t)
                    {
                        memResult = "Problem validating memory cache:\n"+t;
                    }
                    
                    try
                    {
                        rmsResult = app.cache.validateRMS();
                    }
                    catch (Throwable t)
                    {
                        rmsResult = "Problem validating RMS cache:\n"+t;
                    }
                    
                    Dialog.createConfirmationDialog("Validate complete", "Memory cache:\n"+memResult+"\nRMS cache:\n"+rmsResult, "OK", "").showOn(app, MainMenu.this);                    
                }
            });
        }
        else if (label.equals(CLEAR_CACHE))
        {
            final Dialog dlg = Dialog.createConfirmationDialog("Clear cache?", "Are you sure you want to clear the cache? All map tiles will have to be re-downloaded.", "OK", "Cancel");
            dlg.setCallback(new Runnable()
            {
                public void run()
                {
                    // Only an explicit confirmation clears the cache; Cancel or any other response
                    // leaves it untouched.
                    if (dlg.getUserResponse() == Dialog.USER_CONFIRMED)
                    {
                        try
                        {
                            app.cache.clearCache();

                            app.alert("Cache cleared", "Cleared tile cache and deleted record store.");
                        }
                        catch (Exception ex)
                        {
                            // Failures go through app.exception, which logs them and shows an
                            // error dialog unless the user has chosen to hide errors.
                            app.exception("Error clearing the cache.", ex);
                        }
                    }
                }
            });

            dlg.showOn(app, this);
        }
        else if (label.equals(VIEW_LOG))
        {
            StringBuffer log = new StringBuffer();

            // app.log holds at most 20 entries, oldest first, as trimmed by GMapViewer.exception.
            Enumeration logs = app.log.elements();
            while (logs.hasMoreElements())
            {
                log.append(logs.nextElement().toString());
                log.append('\n');
            }

            // An empty log gets a placeholder message so the dialog is never blank.
            if (log.length() == 0)
            {
                log.append("No events logged.\nAll is well in GMapViewer land.");
            }

            Dialog.createConfirmationDialog("Error log", log.toString(), "OK", "").showOn(app);
        }
        else if (label.equals(PREFERENCES))
        {
            app.display.setCurrent(app.prefsEditor);
        }
        else if (label.equals(QUIT))
        {
            // Quitting goes through the app, which shows a wait dialog and runs the shutdown,
            // including cache compaction, on the background processor.
            app.quit();
        }
    }
}
