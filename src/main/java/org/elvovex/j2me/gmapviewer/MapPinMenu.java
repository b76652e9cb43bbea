/*
 * Lists the permanent map pins held by app.mpm and acts on the chosen one. The list must be filled
 * by loadList, and mapPins gives the pin behind each list index. Going to a pin centres the canvas
 * on it and shows it. Deleting removes the pin through app.mpm, then rebuilds the list so the
 * indexes match again.
 */
package org.elvovex.j2me.gmapviewer;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * Lists the permanent map pins. Search results are listed by SearchMenu instead.
 */
public class MapPinMenu extends List implements CommandListener
{
    private final GMapViewer app;

    private static final String BACK = "Back";
    private static final String GO_TO_PIN = "Go to location";
    private static final String DELETE_PIN = "Delete map pin";

    /**
     * Holds pins in the same order as the list items. It is empty while the placeholder line is
     * shown.
     */
    private final Vector mapPins = new Vector();

    /**
     * Set from outside this class; Back returns to this screen.
     */
    Displayable cameFrom;


    MapPinMenu(GMapViewer app)
    {
        super("Map pins", List.IMPLICIT);
        this.app = app;
        setCommandListener(this);
        addCommand(new Command(BACK, Command.BACK, 1));
        addCommand(new Command(GO_TO_PIN, Command.ITEM, 1));
        addCommand(new Command(DELETE_PIN, Command.ITEM, 2));
    }


    public void commandAction(Command command, Displayable displayable)
    {
        final int selIdx = getSelectedIndex();
        // A placeholder-only list leaves mapPins empty, so pin is null and only Back acts.
        final MapPin pin = (selIdx < 0 || mapPins.size() == 0)
            ? null
            : (MapPin) mapPins.elementAt(selIdx);
        final String commandStr = command.getLabel();

        if (commandStr.equals(BACK))
        {
            app.display.setCurrent(cameFrom);
        }
        else if (pin != null)
        {
            // An IMPLICIT list sends List.SELECT_COMMAND when an item is picked, so picking goes
            // to the location too.
            if (commandStr.equals(GO_TO_PIN) || command == List.SELECT_COMMAND)
            {
                app.canvas.setXY(pin.x, pin.y);
                app.display.setCurrent(app.canvas);
            }
            else if (commandStr.equals(DELETE_PIN))
            {
                app.mpm.deletePin(pin);
                // Reloading keeps the list items and mapPins aligned after the removal.
                loadList();
            }
        }
    }


    void loadList()
    {
        mapPins.removeAllElements();

        // The view is cleared together with mapPins so their indexes stay aligned.
        while ( size() > 0 )
            delete(0);

        // The enumeration is the manager's copy, so pins the search thread adds meanwhile do not
        // disturb the loop; search results are skipped.
        for ( Enumeration e = app.mpm.enumeration(); e.hasMoreElements(); )
        {
            final MapPin pin = (MapPin) e.nextElement();

            if ( pin.isPermanent )
            {
                append(pin.text, null);
                mapPins.addElement(pin);
            }
        }

        if ( mapPins.size() == 0 )
            append("No map pins. Make one with New map pin on the map.", null);
    }
}
