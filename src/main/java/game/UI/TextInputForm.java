/*
 * Shows a single-field MIDP form filled with an entry's current text. OK hands the typed string to
 * the InputScreen that opened the form, and both OK and Cancel then return to that screen.
 */
package game.UI;

import game.AppController;
import game.CMidlet;
import game.StringResources;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * MIDP Form for editing the text of a single entry.
 */
public final class TextInputForm extends Form implements CommandListener {

    private InputScreen listener;
    private TextField inputField;

    /**
     * Created on the first show and reused afterwards, so each open replaces the listener and the
     * field text.
     */
    private static TextInputForm instance;

    public TextInputForm() {
        super(StringResources.getLabel(613));
        // Field accepts up to 256 characters with constraint 0, the TextField.ANY mode.
        append(inputField = new TextField("", "", 256, 0));
        addCommand(new Command(StringResources.getLabel(20), Command.OK,     1));
        addCommand(new Command(StringResources.getLabel(21), Command.CANCEL, 1));
        setCommandListener(this);
    }

    public static void show(EditableItem entry, InputScreen listener) {
        if (instance == null) instance = new TextInputForm();
        instance.open(entry, listener);
    }

    private void open(EditableItem entry, InputScreen listener) {
        this.listener = listener;
        inputField.setString(entry.textBuffer.toString());
        CMidlet.display.setCurrent(this);
        // Puts input focus straight on the text field.
        CMidlet.display.setCurrentItem(inputField);
    }

    @Override
    public final void commandAction(Command cmd, Displayable displayable) {
        // Only OK reports text, so Cancel discards the edit.
        if (cmd.getCommandType() == Command.OK)
            listener.onTextEntered(inputField.getString());
        AppController.showScreen(listener);
    }
}
