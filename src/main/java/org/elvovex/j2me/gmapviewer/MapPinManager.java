package org.elvovex.j2me.gmapviewer;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import org.elvovex.j2me.util.Comparator;
import org.elvovex.j2me.util.Sort;

/**
 * Holds the map pins. Permanent pins are kept in a record store of their own, one record a pin;
 * search results are not permanent and stay in memory only. Every method locks the manager,
 * because the search thread adds pins while the canvas paints them.
 */
class MapPinManager
{
    private static final String RECORD_STORE_NAME = "GMapViewer.mappins";

    private final GMapViewer app;

    private final Vector pins = new Vector();

    private RecordStore store;

    MapPinManager(GMapViewer app)
    {
        this.app = app;
    }

    /**
     * startApp calls this again after every pause, so pins already held are passed over.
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
                MapPin pin = new MapPin(record, 0, record.length);

                pin.rmsID = id;

                if (!pins.contains(pin))
                    pins.addElement(pin);
            }

            records.destroy();
        }
        catch (Exception ex)
        {
            app.exception("An error occured while loading the map pins.", ex);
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
            app.exception("An error occured while closing the map pin database.", ex);
        }

        store = null;
    }

    /**
     * Holds the pin once, and stores it if it is permanent and not stored yet. Save as map pin
     * calls this again for a search result it has made permanent.
     */
    synchronized void keepPin(MapPin pin)
    {
        int i = pins.indexOf(pin);

        if (i < 0)
            pins.addElement(pin);
        else
            pin = (MapPin) pins.elementAt(i);

        if (!pin.isPermanent || pin.rmsID != -1)
            return;

        try
        {
            byte[] record = new byte[8 + pin.text.getBytes().length];
            pin.toBytes(record, 0);
            pin.rmsID = store.addRecord(record, 0, record.length);
        }
        catch (Exception ex)
        {
            app.exception("An error occured while saving a map pin.", ex);
        }
    }

    /**
     * Removes the pin from memory and from the store.
     */
    synchronized void deletePin(MapPin pin)
    {
        pins.removeElement(pin);

        try
        {
            if (pin.rmsID != -1)
                store.deleteRecord(pin.rmsID);

            pin.rmsID = -1;
        }
        catch (Exception ex)
        {
            app.exception("An error occured while deleting a map pin.", ex);
        }
    }

    synchronized void deleteNonPermanentPins()
    {
        for (int i = pins.size() - 1; i >= 0; i--)
        {
            if (!((MapPin) pins.elementAt(i)).isPermanent)
                pins.removeElementAt(i);
        }
    }

    /**
     * Enumerates a copy, so that a sort or a search on another thread cannot cut it short.
     */
    synchronized Enumeration enumeration()
    {
        Vector copy = new Vector(pins.size());

        for (int i = 0; i < pins.size(); i++)
            copy.addElement(pins.elementAt(i));

        return copy.elements();
    }

    synchronized int getMapPinCount()
    {
        return pins.size();
    }

    /**
     * Null when i is out of range, since the search thread may have changed the list after the
     * caller read its size.
     */
    synchronized MapPin getMapPin(int i)
    {
        return (i >= 0 && i < pins.size()) ? (MapPin) pins.elementAt(i) : null;
    }

    /**
     * Puts the pins nearest the canvas centre first, so the canvas draws them on top.
     */
    synchronized void sortPinsNearestFirst()
    {
        final long cx = app.canvas.getX();
        final long cy = app.canvas.getY();

        Object[] sorted = new Object[pins.size()];
        pins.copyInto(sorted);

        Sort.sort(sorted, 0, sorted.length, new Comparator()
        {
            public int compare(Object o1, Object o2)
            {
                MapPin p1 = (MapPin) o1;
                MapPin p2 = (MapPin) o2;

                // Squared distances are taken in long, since map units reach 2^23.
                long d1 = (p1.x - cx) * (p1.x - cx) + (p1.y - cy) * (p1.y - cy);
                long d2 = (p2.x - cx) * (p2.x - cx) + (p2.y - cy) * (p2.y - cy);

                return (d1 < d2) ? -1 : ((d1 > d2) ? 1 : 0);
            }
        });

        pins.removeAllElements();

        for (int i = 0; i < sorted.length; i++)
            pins.addElement(sorted[i]);
    }
}
