/*
 * Preferences kept as properties in record 1 of a record store, with values read from the
 * application properties under a "prefs." prefix when no local value exists. loadPreferences must
 * run before savePreferences: it creates the store if needed, whereas saving opens it without
 * create and reports an error if the store is missing.
 */
package org.elvovex.j2me.gmapviewer;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotOpenException;

import org.elvovex.j2me.util.Properties;

class Preferences extends Properties
{
    private static final String RECORD_STORE_NAME = "GMapViewer.preferences";
    private static final int RECORD_ID = 1;

    private final GMapViewer app;


    Preferences(GMapViewer app)
    {
        this.app = app;
    }


    /**
     * A key not present locally is cast to String, so a non-String key throws; for example an
     * unset "gatewayURL" is looked up as the app property "prefs.gatewayURL".
     */
    public Object get(Object key)
    {
        if (containsKey(key))
            return super.get(key);
        else
            return app.getAppProperty("prefs." + (String) key);
    }

    void loadPreferences()
    {
        RecordStore store = null;

        try
        {
            store = RecordStore.openRecordStore(RECORD_STORE_NAME, true);
            byte[] data = null;

            try
            {
                // Fails when the store was just created and has no record 1 yet.
                data = store.getRecord(RECORD_ID);
            }
            catch (Exception e)
            {
                // Adds an empty record expecting it to get ID 1; in a store whose earlier records
                // were deleted the next ID can be higher, in which case the store is deleted and
                // loading starts over on a fresh store.
                if (store.addRecord(null, 0, 0) != RECORD_ID)
                {
                    // close every open reference so the store can be deleted and recreated
                    try
                    {
                        while (true)
                        {
                            store.closeRecordStore();
                        }
                    }
                    catch (RecordStoreNotOpenException closed)
                    {
                    }
                    // already closed: the finally below must not close it again
                    store = null;

                    RecordStore.deleteRecordStore(RECORD_STORE_NAME);
                    loadPreferences();
                    return;
                }
            }

            // Stays null after an empty record was just added, leaving the properties unchanged.
            if (data != null)
                super.load(data);
        }
        catch (Exception ex)
        {
            app.exception("An error occured while loading user preferences.", ex);
        }
        finally
        {
            if (store != null)
            {
                try
                {
                    store.closeRecordStore();
                }
                catch (Exception ex)
                {
                    app.exception("An error occured while closing the user preferences database after loading.", ex);
                }
            }
        }
    }


    void savePreferences()
    {
        RecordStore store = null;

        try
        {
            byte[] data = super.save();

            // Opened without create, so this fails unless loadPreferences has already created the
            // store; the failure is reported through app.exception.
            store = RecordStore.openRecordStore(RECORD_STORE_NAME, false);
            store.setRecord(RECORD_ID, data, 0, data.length);
        }
        catch (Exception ex)
        {
            app.exception("An error occured while saving user preferences database.", ex);
        }
        finally
        {
            if (store != null)
            {
                try
                {
                    store.closeRecordStore();
                }
                catch (Exception ex)
                {
                    app.exception("An error occured while closing the user preferences database after saving.", ex);
                }
            }
        }
    }

}
