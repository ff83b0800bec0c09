/*
 * Lets the user edit a TextItem's text in a form with one text field and hands the result to the
 * screen that asked. show builds one shared form on first use; open records the screen and loads
 * the item's text; commandAction passes the field back on OK and then returns to that screen.
 */
package app.UI;

import app.CMidlet;
import app.ScreenRouter;
import app.StringResources;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class TextEditForm extends Form implements CommandListener
{
	private UiScreen listener;

	private TextField field;

	/**
	 * Built on the first show and reused afterwards, so the field and listener carry over between
	 * edits.
	 */
	private static TextEditForm instance;

	public TextEditForm()
	{
		super(StringResources.getString(613));
		// Accepts up to 256 characters.
		this.append(this.field = new TextField("", "", 256, TextField.ANY));
		this.addCommand(new Command(StringResources.getString(20), Command.OK, 1));
		this.addCommand(new Command(StringResources.getString(21), Command.CANCEL, 1));
		this.setCommandListener(this);
	}

	public final void commandAction(Command command, Displayable displayable)
	{
		// Only OK passes the text back; every command returns to the screen.
		if (command.getCommandType() == Command.OK)
		{
			this.listener.insertFieldText(this.field.getString());
		}

		// listener is set by open, which show calls before the form is displayed, so control
		// returns to the screen that opened it.
		ScreenRouter.showScreen(this.listener);
	}

	public static void show(TextItem item, UiScreen screen)
	{
		if (instance == null)
		{
			instance = new TextEditForm();
		}

		instance.open(item, screen);
	}

	private void open(TextItem item, UiScreen screen)
	{
		this.listener = screen;
		// Edited text goes back through the screen's insertFieldText, not into the item.
		this.field.setString(item.text.toString());
		CMidlet.display.setCurrent(this);
		CMidlet.display.setCurrentItem(this.field);
	}
}
