package org.elvovex.j2me.gmapviewer;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.elvovex.j2me.util.AsyncProcessor;
import org.elvovex.j2me.util.Dialog;
import org.elvovex.j2me.util.ResourcePool;
import org.elvovex.j2me.util.Util;

/**
 * Entry point for our midlet. Creates the objects that do all the work. 
 *
 */
public class GMapViewer extends MIDlet
{
    /**
     * debug() has an empty body, so debug output is discarded whatever this flag says.
     */
    final boolean debug = false;

    final Display display;
    final Preferences prefs;
    final ResourcePool sharedBuffers;

    final AsyncProcessor downloadProcessor;     // Sized by the downloadThreads setting
    final AsyncProcessor backgroundProcessor;   // One thread for decoding, searches and the shutdown

    final GMapCanvas canvas;
    final MapTileCache cache;
    final MapTileManager mtm;
    final MapPinManager mpm;
    final MainMenu mainMenu;
    final MapPinMenu mapPinMenu;
    final SearchMenu searchMenu;
    final PrefsEditor prefsEditor;

    final Vector log = new Vector();
    private boolean hideErrors = false;
    /**
     * Guards cleanup so it runs once per active period. startApp clears it again.
     */
    private boolean clean; // used to keep track of cleanup

    boolean online = true;

    public GMapViewer()
    {
        // The most basic things are created here that should not fail
        display = Display.getDisplay(this);
        // Preferences are loaded before anything else so that a failed construction can still
        // reset downloadThreads below.
        prefs = new Preferences(this); 
        prefs.loadPreferences();
        
        boolean prefsOK = false; // set to true when everything below has been created
        
        try
        {
            // Special handling of downloadThreads - if for any reason we can't load this, the whole thing should not proceed
            int threads = prefs.getInt("downloadThreads", 1);
            // Clamped to 1..4. Each thread gets a 32000-byte buffer, so 4 threads hold 128000
            // bytes.
            if (threads < 1) threads = 1;
            if (threads > 4) threads = 4;
            byte[][] buffers = new byte[threads][];
            for (int i=0; i<buffers.length; i++)
                buffers[i] = new byte[32000];
            sharedBuffers = new ResourcePool(buffers);
            downloadProcessor = new AsyncProcessor(threads);
            backgroundProcessor = new AsyncProcessor(1);
            canvas = new GMapCanvas(this);
            cache = new MapTileCache(this);
            mtm = new MapTileManager(this);
            mpm = new MapPinManager(this);
            mainMenu = new MainMenu(this); 
            mapPinMenu = new MapPinMenu(this); 
            searchMenu = new SearchMenu(this); 
            prefsEditor = new PrefsEditor(this);
            prefsOK = true;
        }
        finally
        {
            // Had a problem, save a safe download thread count
            if (!prefsOK)
            {
                // Best effort only. Errors here are swallowed so that the exception from the try
                // block still propagates.
                try
                {
                    prefs.put("downloadThreads", "1");                       
                    prefs.savePreferences();
                }
                catch (Throwable t)
                {
                }
            }
        }
    }

    public void startApp()
    {
        debug("startApp()");

        // Reset so that a later pause cleans up again after a resume.
        clean = false;

        canvas.loadPosition();

        cache.openRMS();
        mpm.openRMS();

        mapPinMenu.loadList();

        display.setCurrent(mainMenu);

        canvas.repaint();
        
        // Remove old unused keys
        String[] removedKeys = {
            "canvas.xpos",
            "canvas.xoff",
            "canvas.ypos",
            "canvas.yoff"
        };
        
        for (int i=0; i<removedKeys.length; i++)
        {
            prefs.remove(removedKeys[i]);
        }
    }

    public void pauseApp()
    {
        debug("pauseApp()");
        // Pausing saves state and closes the record stores. startApp reopens them.
        cleanup();
    }

    public void destroyApp(boolean unconditional)
    {
        debug("destroyApp()");
        if (!clean) cleanup();
        notifyDestroyed();
    }

    void quit()
    {
        if (clean) 
            destroyApp(false);
        
        Dialog dialog = Dialog.createConfirmationDialog("Closing GMapViewer", "Closing GMapViewer. This may take a while. Please wait...", "", "");

        dialog.showOn(this, dialog);
        // Runs on backgroundProcessor so that the event thread stays free to show the wait dialog
        // while the cache is compacted.
        backgroundProcessor.enqueueJob(new Runnable()
        {
            public void run()
            {
                destroyApp(false);
            }
        });
    }

    private void cleanup()
    {
        if (clean) return;

        // The cache is compacted while its store is still open. The canvas position is written
        // into prefs before prefs are saved.
        cache.compact();
        canvas.savePosition();
        prefs.savePreferences();

        cache.closeRMS();
        mpm.closeRMS();

        // Set only after every step succeeds, so a step that throws leaves cleanup to run again
        // next time.
        clean = true;

        debug("cleanup() done");
    }

    void debug(Object o)
    {
    }

    void exception(String comment, Throwable t)
    {
        try
        {
            log.addElement(comment + "\n" + t + "\n-----\n");

            // The log keeps the 20 newest entries and drops the oldest.
            if (log.size() > 20)
            {
                log.removeElementAt(0);
            }

            // mainMenu is null while the constructor is still running, so early errors are only
            // logged.
            if (!hideErrors && mainMenu != null)
            {
                final Dialog dlg = Dialog.createConfirmationDialog("Error", comment + "\n\nSee the error log (from the main menu) for more details.", "OK", "Hide errors");
                dlg.setCallback(new Runnable()
                {

                    public void run()
                    {
                        // A null response turns off the error dialogs for this run. Entries are
                        // still logged.
                        if (dlg.getUserResponse() == null)
                        {
                            hideErrors = true;
                        }
                    }
                });
                dlg.showSerially(this, mainMenu);
            }
        }
        catch (Throwable t2)
        {
            // Failures while reporting are printed, never rethrown.
            t2.printStackTrace();
        }
    }

    void alert(Alert alert)
    {
        // The one-argument form returns to the current screen too, but is queued behind screen
        // changes already asked for. MicroEmulator's command menu asks to show the previous
        // screen before it runs the chosen command, and would cover an alert shown at once.
        display.setCurrent(alert);
    }

    void alert(String title, String text)
    {
        alert(new Alert(title, text, null, null));
    }


    /** Request data from server */
    
    int getDataFromServer(String request, String arguments, byte[] dest, String requiredResponse) throws IOException
    {
        ContentConnection conn = null;
        InputStream in = null;
        
        try
        {
            // arguments is appended as is, so it carries its own separators and encoding.
            String url = prefs.getString("gatewayURL", "") + "?p=" + prefs.getString("gatewayAuth", "") + "&a=" + request + arguments;

            debug("Fetching URL: " + url);

            conn = (ContentConnection) Connector.open(url);
            in = conn.openInputStream();

            StringBuffer responseStringBuf = new StringBuffer();
            int c;

            // The response is a status word, then ':', then the body. If the stream ends before a
            // colon, everything read is the status and the body is empty.
            while ((c = in.read()) != -1 && c != ':')
            {
                responseStringBuf.append((char) c);
            }

            String responseString = responseStringBuf.toString();
            int responseLen = 0;

            // Reads until dest is full or the stream ends. A body longer than dest stops at
            // dest.length bytes.
            do
            {
                int n = in.read(dest, responseLen, dest.length - responseLen);
                if (n < 0) break;
                responseLen += n;
            }
            while (responseLen < dest.length);
            
            if (responseString.equals(requiredResponse))
            {
                return responseLen;
            }
            else if (responseString.equals("ERROR"))
            {
                throw new IOException("Server reported error: " + new String(dest, 0, responseLen));
            }
            else
            {
                throw new IOException("Invalid response from server: " + Util.bytesToHex(dest, 0, responseLen));
            }
        }
        finally
        {
            // Close errors are ignored so that they cannot replace the result or the exception
            // above.
            try
            {
                if (in != null) in.close();
            }
            catch (Exception ex)
            {
            }

            try
            {
                if (conn != null) conn.close();
            }
            catch (Exception ex)
            {
            }
        }
    }
}
