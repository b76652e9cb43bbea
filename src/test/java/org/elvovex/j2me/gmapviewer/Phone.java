package org.elvovex.j2me.gmapviewer;

import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Runs GMapViewer headless in MicroEmulator, with RMS in memory, beside the gateway stand-in
 * started as the README starts it. Screens are driven through their own commands.
 */
final class Phone
{
    static final String LOGIN = "secret";
    static String gatewayURL;

    private static boolean started;

    /**
     * A GMapViewer on its main menu, with empty record stores and the gateway set in its
     * preferences.
     */
    static synchronized GMapViewer fresh() throws Exception
    {
        if (!started)
        {
            started = true;
            startGateway();
            Thread host = new Thread(() -> Headless.main(new String[] {
                "--rms", "memory", "--appclassloader", "system", GMapViewer.class.getName() }));
            host.start();
            host.join();
        }
        stop();
        String[] stores = RecordStore.listRecordStores();
        for (int i = 0; stores != null && i < stores.length; i++)
            RecordStore.deleteRecordStore(stores[i]);
        GMapViewer app = restart();
        app.prefs.put("gatewayURL", gatewayURL);
        app.prefs.put("gatewayAuth", LOGIN);
        return app;
    }

    /**
     * Ends the running GMapViewer as quitting does, and starts a new one on the same stores.
     */
    static GMapViewer restart() throws Exception
    {
        stop();
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        await(() -> MIDletBridge.getCurrentMIDlet() instanceof GMapViewer);
        GMapViewer app = (GMapViewer) MIDletBridge.getCurrentMIDlet();
        shows(app, app.mainMenu);
        return app;
    }

    private static void stop() throws Exception
    {
        if (MIDletBridge.getCurrentMIDlet() instanceof GMapViewer)
            ((GMapViewer) MIDletBridge.getCurrentMIDlet()).destroyApp(true);
    }

    /**
     * Gives the screen the command labelled so, on the event thread, as a user's key press does.
     */
    static void press(GMapViewer app, Displayable screen, String label) throws Exception
    {
        Method getCommands = Displayable.class.getDeclaredMethod("getCommands");
        getCommands.setAccessible(true);
        for (Object c : (Vector<?>) getCommands.invoke(screen))
            if (((Command) c).getLabel().equals(label))
            {
                act(app, screen, (Command) c);
                return;
            }
        throw new AssertionError("no command " + label + " on " + screen.getTitle());
    }

    /**
     * Selects a line of a list, as the phone's select key does.
     */
    static void select(GMapViewer app, List list, int index) throws Exception
    {
        list.setSelectedIndex(index, true);
        act(app, list, List.SELECT_COMMAND);
    }

    private static void act(GMapViewer app, Displayable screen, Command command) throws Exception
    {
        boolean[] done = {false};
        app.display.callSerially(() -> {
            ((CommandListener) screen).commandAction(command, screen);
            done[0] = true;
        });
        await(() -> done[0]);
    }

    /**
     * Waits for the screen that the app shows next, as a user waits before pressing on.
     */
    static Displayable screen(GMapViewer app, String title) throws Exception
    {
        await(() -> app.display.getCurrent() != null && title.equals(app.display.getCurrent().getTitle()));
        return app.display.getCurrent();
    }

    static void shows(GMapViewer app, Displayable screen) throws Exception
    {
        await(() -> app.display.getCurrent() == screen);
    }

    /**
     * Waits until the screens and the background jobs queued so far are done.
     */
    static void idle(GMapViewer app) throws Exception
    {
        boolean[] done = new boolean[3];
        app.display.callSerially(() -> done[0] = true);
        await(() -> done[0]);
        app.async1.enqueueJob(() -> done[1] = true);
        app.async2.enqueueJob(() -> done[2] = true);
        await(() -> done[1] && done[2]);
    }

    static void await(BooleanSupplier condition) throws Exception
    {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean())
        {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            Thread.sleep(20);
        }
    }

    static int freePort() throws Exception
    {
        try (ServerSocket socket = new ServerSocket(0))
        {
            return socket.getLocalPort();
        }
    }

    private static void startGateway() throws Exception
    {
        int port = freePort();
        gatewayURL = "http://127.0.0.1:" + port + "/";
        Process gateway = new ProcessBuilder("java", "stubs/gateway/Gateway.java", "" + port, LOGIN)
            .redirectErrorStream(true).redirectOutput(new java.io.File("target/gateway.log")).start();
        Runtime.getRuntime().addShutdownHook(new Thread(gateway::destroy));
        long end = System.currentTimeMillis() + 60000;
        while (true)
        {
            try (Socket socket = new Socket("127.0.0.1", port))
            {
                return;
            }
            catch (Exception notYet)
            {
                if (System.currentTimeMillis() > end || !gateway.isAlive())
                    throw new AssertionError("gateway stand-in did not start");
                Thread.sleep(100);
            }
        }
    }
}
