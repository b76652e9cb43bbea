package org.elvovex.j2me.util;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/**
 * A question on a screen of its own. Once answered it shows the screen it was given and runs its
 * callback, which reads the answer from getUserResponse.
 */
public class Dialog extends Form implements CommandListener
{
    /**
     * The response to OK on a confirmation. Callers compare by reference.
     */
    public static final Object USER_CONFIRMED = new Object();

    private TextField textField;
    private Command okCommand;
    private Runnable callback;
    private Object userResponse;

    private Display display;
    private Displayable next;

    private Dialog(String title)
    {
        super(title);
        setCommandListener(this);
    }

    /**
     * An empty label leaves that command out. With both empty nothing answers the dialog, so it
     * stays until its caller shows another screen.
     */
    public static Dialog createConfirmationDialog(String title, String text, String okLabel, String cancelLabel)
    {
        Dialog dialog = new Dialog(title);
        dialog.append(text);
        dialog.addCommands(okLabel, cancelLabel);
        return dialog;
    }

    public static Dialog createTextDialog(String title, String label, String text, int maxSize, int constraints)
    {
        Dialog dialog = new Dialog(title);
        dialog.textField = new TextField(label, text, maxSize, constraints);
        dialog.append(dialog.textField);
        dialog.addCommands("OK", "Cancel");
        return dialog;
    }

    private void addCommands(String okLabel, String cancelLabel)
    {
        if (okLabel.length() > 0)
        {
            okCommand = new Command(okLabel, Command.OK, 1);
            addCommand(okCommand);
        }

        if (cancelLabel.length() > 0)
            addCommand(new Command(cancelLabel, Command.CANCEL, 2));
    }

    public void setCallback(Runnable callback)
    {
        this.callback = callback;
    }

    /**
     * USER_CONFIRMED or the entered text after OK, null after cancel.
     */
    public Object getUserResponse()
    {
        return userResponse;
    }

    /**
     * Returns to the screen that is current now. It is looked up on the event thread, after the
     * screen changes already asked for: MicroEmulator's command menu is still current while the
     * command chosen from it runs.
     */
    public void showOn(final MIDlet midlet)
    {
        final Display display = Display.getDisplay(midlet);

        display.callSerially(new Runnable()
        {
            public void run()
            {
                showOn(midlet, display.getCurrent());
            }
        });
    }

    public void showOn(MIDlet midlet, Displayable next)
    {
        this.display = Display.getDisplay(midlet);
        this.next = next;
        display.setCurrent(this);
    }

    /**
     * showOn for background threads: the dialog is shown on the event thread.
     */
    public void showSerially(final MIDlet midlet, final Displayable next)
    {
        Display.getDisplay(midlet).callSerially(new Runnable()
        {
            public void run()
            {
                showOn(midlet, next);
            }
        });
    }

    public void commandAction(Command c, Displayable d)
    {
        if (c != okCommand)
            userResponse = null;
        else if (textField != null)
            userResponse = textField.getString();
        else
            userResponse = USER_CONFIRMED;

        display.setCurrent(next);

        if (callback != null)
            callback.run();
    }
}
