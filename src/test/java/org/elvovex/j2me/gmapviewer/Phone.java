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
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.SoftButton;
import org.microemu.device.impl.ui.CommandManager;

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

    /**
     * Ends the running GMapViewer, and waits for the launcher that the host then shows: until it
     * shows, it may still set the soft keys to its own commands.
     */
    private static void stop() throws Exception
    {
        if (MIDletBridge.getCurrentMIDlet() instanceof GMapViewer)
            ((GMapViewer) MIDletBridge.getCurrentMIDlet()).destroyApp(true);
        await(() -> !(MIDletBridge.getCurrentMIDlet() instanceof GMapViewer)
            && MIDletBridge.getMIDletAccess().getDisplayAccess() != null
            && MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent() != null);
    }

    /**
     * Gives the screen the command labelled so, on the event thread, as a user does: from its soft
     * key, or else from the host's command menu, a List that is current while the menu is open.
     */
    static void press(GMapViewer app, Displayable screen, String label) throws Exception
    {
        shows(app, screen);
        Command command = null;
        for (Object c : (Vector<?>) call(screen, "getCommands"))
            if (((Command) c).getLabel().equals(label))
                command = (Command) c;
        if (command == null)
            throw new AssertionError("no command " + label + " on " + screen.getTitle());
        for (Object button : DeviceFactory.getDevice().getSoftButtons())
            if (button instanceof SoftButton && ((SoftButton) button).getCommand() == command)
            {
                act(app, screen, command);
                return;
            }
        app.display.callSerially(() -> CommandManager.getInstance().commandAction(CommandManager.CMD_MENU));
        List menu = (List) screen(app, "Menu");
        for (int i = 0; i < menu.size(); i++)
            if (menu.getString(i).equals(label))
            {
                select(app, menu, i);
                return;
            }
        throw new AssertionError("no soft key or menu line " + label);
    }

    /**
     * Selects a line of a list, as the phone's select key does.
     */
    static void select(GMapViewer app, List list, int index) throws Exception
    {
        shows(app, list);
        list.setSelectedIndex(index, true);
        act(app, list, List.SELECT_COMMAND);
    }

    private static void act(GMapViewer app, Displayable screen, Command command) throws Exception
    {
        boolean[] done = {false};
        CommandListener listener = (CommandListener) call(screen, "getCommandListener");
        app.display.callSerially(() -> {
            listener.commandAction(command, screen);
            done[0] = true;
        });
        await(() -> done[0]);
    }

    private static Object call(Displayable screen, String method) throws Exception
    {
        Method m = Displayable.class.getDeclaredMethod(method);
        m.setAccessible(true);
        return m.invoke(screen);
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
        app.downloadProcessor.enqueueJob(() -> done[1] = true);
        app.backgroundProcessor.enqueueJob(() -> done[2] = true);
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
