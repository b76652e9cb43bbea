/*
 * List screen of search results, the map pins not marked permanent, with a Vector kept
 * index-aligned with the list items. Commands go back to the caller screen, start a new search,
 * center the map on the selected pin, keep it as a permanent pin, or clear all results after
 * confirmation. submitSearch runs on the background processor: it deletes old results, shows a
 * progress dialog, sends the query with the current map view to the server, turns each response
 * line into a pin, rebuilds the list and switches back to this screen on the display's thread.
 */
package org.elvovex.j2me.gmapviewer;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.elvovex.j2me.util.Dialog;
import org.elvovex.j2me.util.Util;

public class SearchMenu extends List implements CommandListener
{
    private final GMapViewer app;

    private static final String BACK = "Back";
    private static final String GO_TO_PIN = "Go to location";
    private static final String KEEP_PIN = "Save as map pin";
    private static final String NEW_SEARCH = "New search";
    private static final String CLEAR_ALL = "Clear all";

    /**
     * Element i is the pin for list item i; when there are no results the list holds one
     * placeholder item and this vector is empty.
     */
    private final Vector mapPins = new Vector();

    /**
     * Set by whoever shows this menu; Back returns to it.
     */
    Displayable cameFrom;


    SearchMenu(GMapViewer app)
    {
        super("Search results", List.IMPLICIT);
        this.app = app;
        setCommandListener(this);
        addCommand(new Command(BACK, Command.BACK, 1));
        addCommand(new Command(GO_TO_PIN, Command.ITEM, 1));
        addCommand(new Command(KEEP_PIN, Command.ITEM, 1));
        addCommand(new Command(NEW_SEARCH, Command.SCREEN, 2));
        addCommand(new Command(CLEAR_ALL, Command.SCREEN, 3));

        loadList();
    }


    public void commandAction(Command command, Displayable displayable)
    {
        final int selIdx = getSelectedIndex();
        // The size check matters because the placeholder item can be selected at index 0 while
        // mapPins is empty, which yields a null pin.
        final MapPin pin = (selIdx < 0 || mapPins.size() == 0)
            ? null
            : (MapPin) mapPins.elementAt(selIdx);
        final String commandStr = command.getLabel();

        // Commands are told apart by label, since the two item commands share the ITEM type.
        if (commandStr.equals(BACK))
        {
            app.display.setCurrent(cameFrom);
        }
        else if ( commandStr.equals(NEW_SEARCH)
                  || ( pin == null && command == List.SELECT_COMMAND ) )
        {
            final Dialog dialog =
                Dialog.createTextDialog("Search", "Enter search query", "", 200, TextField.ANY);

            dialog.setCallback
                (
                    new Runnable()
                    {
                        public void run()
                        {
                            final String search = (String) dialog.getUserResponse();

                            // A null or empty response is ignored, so no search is sent.
                            if (search != null && search.length() > 0)
                                submitSearch(search);
                        }
                    }
                );

            dialog.showOn(app);
        }
        else if (pin != null)
        {

            // Selecting a result item directly behaves like Go to location.
            if (commandStr.equals(GO_TO_PIN) || command == List.SELECT_COMMAND)
            {
                app.canvas.setXY(pin.x, pin.y);
                app.display.setCurrent(app.canvas);
            }
            else if (commandStr.equals(KEEP_PIN))
            {
                // Once permanent the pin is left out by loadList, so it disappears from this list.
                pin.isPermanent = true;
                app.mpm.keepPin(pin);
                loadList();
            }
            else if (commandStr.equals(CLEAR_ALL))
            {
                final Dialog dlg =
                    Dialog.createConfirmationDialog
                    (
                        "Clear search results",
                        "This will clear all of your search results (blue map pins). Proceed?",
                        "OK",
                        "Cancel"
                    );

                dlg.setCallback
                (
                    new Runnable()
                    {
                        public void run()
                        {
                            if (dlg.getUserResponse() == Dialog.USER_CONFIRMED)
                            {
                                app.mpm.deleteNonPermanentPins();
                                loadList();
                            }
                        }
                    }
                );

                dlg.showOn(app);
            }
            else
            {
                throw new IllegalArgumentException("Unrecognized command: " + commandStr);
            }
        }
    }


    void loadList()
    {
        // Both the vector and the list items are emptied so their indexes stay aligned after the
        // rebuild.
        mapPins.removeAllElements();

        while ( size() > 0 )
            delete(0);

        for ( Enumeration e = app.mpm.enumeration(); e.hasMoreElements(); )
        {
            final MapPin pin = (MapPin) e.nextElement();

            if ( ! pin.isPermanent )
            {
                append(pin.text, null);
                mapPins.addElement(pin);
            }
        }

        // The placeholder keeps the list non-empty; no pin is added for it.
        if ( mapPins.size() == 0 )
            append("No search results. Click to enter a new search.", null);
    }


    private void submitSearch(final String search)
    {
        app.backgroundProcessor.enqueueJob
            (
                new Runnable()
                {
                    public void run()
                    {
                        // Previous results are removed first, so a new search replaces them rather
                        // than adding to them.
                        app.mpm.deleteNonPermanentPins();

                        // progress dialog shown while the search runs
                        final Dialog dialog =
                            Dialog.createConfirmationDialog
                            (
                                "Searching",
                                "Searching. Please wait.",
                                "",
                                ""
                            );

                        dialog.showSerially(app, dialog);
                        // Claimed from a shared pool and returned in the finally below, whether or
                        // not the search succeeds.
                        final byte[] buffer = (byte[]) app.sharedBuffers.claimResourceIgnoreInterrupt();

                        try
                        {
                            final GMapCanvas canvas = app.canvas;
                            // With the map at x=100, y=200, z=5 on a 240x320 screen this gives
                            // "&x=100&y=200&z=5&sw=240&sh=320&q=", followed by the encoded query.
                            final String positionParams =
                                "&x=" + canvas.getX()
                                + "&y=" + canvas.getY()
                                + "&z=" + canvas.getZ()
                                + "&sw=" + canvas.getWidth()
                                + "&sh=" + canvas.getHeight()
                                + "&q=";

                            // The saved city text is appended after a space: searching "cafe" with
                            // searchTerms "Paris" sends "cafe Paris"; with no saved text the query
                            // ends in a space.
                            final String query =
                                search + ' ' + app.prefs.getString("searchTerms", "");

                            final String params = positionParams + Util.urlEncode(query);
                            final int bufLen =
                                app.getDataFromServer("search", params, buffer, "SEARCHRESULTS");

                            int i = 0;

                            // each result line is "x y text\n"
                            while ( i < bufLen )
                            {
                                // For a line "12 34 Park\n" starting at 0: the first scan stops
                                // past the space at 2, so yStart is 3; the second past the space
                                // at 5, so textStart is 6; the third past the newline at 10, so
                                // lineEnd is 11.
                                final int xStart = i;

                                while ( buffer[i++] != ' ' );

                                final int yStart = i;

                                while ( buffer[i++] != ' ' );

                                final int textStart = i;

                                while ( buffer[i++] != '\n' );

                                final int lineEnd = i;
                                // Each length subtracts 1 to drop the delimiter: x is 3-1-0 = 2
                                // bytes "12", y is 6-1-3 = 2 bytes "34", text is 11-1-6 = 4 bytes
                                // "Park"; bytes are decoded with the platform default encoding.
                                final String xStr = new String(buffer, xStart, yStart - 1 - xStart);
                                final String yStr = new String(buffer, yStart, textStart - 1 - yStart);
                                final String text = new String(buffer, textStart, lineEnd - 1 - textStart);
                                // A malformed coordinate makes parseInt throw, which ends parsing;
                                // pins from earlier lines remain kept.
                                final MapPin pin =
                                    new MapPin(Integer.parseInt(xStr), Integer.parseInt(yStr));

                                pin.text = text;
                                pin.isPermanent = false;
                                app.mpm.keepPin(pin);
                            }

                            // A successful search sets the app back online, which allows tile
                            // downloads again after a download failure turned them off.
                            app.online = true;
                        }
                        catch (Exception ex)
                        {
                            app.exception("An error occured while processing the search.", ex);
                        }
                        finally
                        {
                            app.sharedBuffers.releaseResource(buffer);
                        }

                        // Rebuilt whether or not the search succeeded, so the list shows whatever
                        // pins were kept.
                        loadList();
                        // The screen switch is handed to the display's serial queue, which
                        // replaces the progress dialog with this list.
                        app.display.callSerially
                        (
                            new Runnable()
                            {
                                public void run()
                                {
                                    app.display.setCurrent(SearchMenu.this);
                                }
                            }
                        );
                    }
                }
            );
    }
}
