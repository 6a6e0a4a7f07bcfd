package widget;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.TextField;

/**
 * A <code>FormPage</code> shows a {@link javax.microedition.lcdui.Form}
 * built from a page descriptor and blocks until the user picks a
 * command, making it modal.  When the descriptor defines no commands,
 * a default "Continue" command is added.
 */
public class FormPage implements CommandListener {

	/** The <code>cancel</code> command for the form. */
	private static Command	cancelCommand = new Command("Cancel", Command.CANCEL, 2);

	/** Map of <code>Form</code> commands to action descriptor strings (String[]). */
	private Hashtable commandActions = new Hashtable();

	/** Id of the page being shown. */
	private int pageId;

	/** Parameter passed along with the page id. */
	private int pageParam;

	/** The <code>Form</code> component hosting this page's contents. */
	private Form form;

	/** Data entry widgets.  Maps widget names to <code>Item</code> objects. */
	private Hashtable inputs = new Hashtable();

	/** Choice values.  Maps a choice group's name plus item index to that item's value. */
	private Hashtable choiceValues = new Hashtable();

	/**
	 * Builds a Form from the descriptor (a signed item-count byte, then for each item a type byte
	 * and that type's fields) and blocks until a command arrives. The previous screen comes back
	 * afterwards. Commands wake it from another thread, so it must not run on the thread that
	 * delivers commands.
	 */
	public void showPage(int id, int param, byte[] pageDescriptor) {
		Log.log(this, "JumpPage for " + id + "," + param);
		// The same instance serves every page, so state left from the last page must not reach
		// this page's commands or values.
		choiceValues.clear();
		commandActions.clear();
		inputs.clear();
		pageId = id;
		pageParam = param;
		try {
			form = new Form(null);
			DataInputStream in =
				AppMain.openStream(pageDescriptor, 0, pageDescriptor.length);
			int itemNumber = 0;
			// The count is read as a signed byte, so only 0 to 127 items can be described.
			int items = in.readByte();
			while (itemNumber < items) {
				int itemType = in.readByte();
				if (itemType == 2) {

					// Label
					form.append(in.readUTF());
				}
				else if (itemType == 1) {

					// Image
					int align = in.readByte();
					// The length is a signed short, which limits an embedded image to 32767 bytes.
					int size = in.readShort();
					byte[] img = new byte[size];
					in.readFully(img, 0, img.length);
					// Alignment 3 means right and 2 means centre. Any other value means left.
					ImageItem imageItem =
						new ImageItem(
							null,
							Image.createImage(img, 0, img.length),
							align == 3
								? ImageItem.LAYOUT_RIGHT
								: ((align == 2) ? ImageItem.LAYOUT_CENTER : ImageItem.LAYOUT_LEFT),
							null);
					form.append(imageItem);
				}
				else {
					// Every type other than labels and images starts with its name, which is read
					// before the type-specific fields.
					String inputName = in.readUTF();
					if (itemType == 7) {

						// TextField
						byte flags = in.readByte();
						// Bit 0 says a label follows and bit 1 says a value follows. The label is
						// always read first.
						boolean hasLabel = (flags & 1) == 1;
						boolean hasValue = (flags & 2) == 2;
						String label = (hasLabel) ? in.readUTF() : null;
						String value = (hasValue) ? in.readUTF() : null;
						int mode = in.readByte();
						int maxSize = in.readByte();
						TextField textEntry = new TextField(label, value, maxSize, mode);

						inputs.put(inputName, textEntry);
						form.append(textEntry);
					}
					else if (itemType == 3) {

						// Plain text field
						TextField textEntry = new TextField(null, null, 32, TextField.ANY);
						inputs.put(inputName, textEntry);
						form.append(textEntry);
					}
					else if (itemType == 4) {

						// Checkbox
						ChoiceGroup checkbox = new ChoiceGroup(null, Choice.MULTIPLE);
						// The checkbox holds exactly one entry at index 0. collectValues relies on
						// that to report "T" or "F".
						inputs.put(inputName, checkbox);

						String label = in.readUTF();
						boolean checked = in.readBoolean();
						checkbox.append(label, null);
						checkbox.setSelectedIndex(0, checked);
						form.append(checkbox);
					}
					else if (itemType == 6) {

						// Selection (command)
						Command cmd = new Command(inputName, Command.OK, 1);
						// Command items go into commandActions, not inputs, so they never add a
						// value to the submitted data.
						byte cmdactionlen = in.readByte();
						String[] actionTemplate = new String[cmdactionlen];
						for (int ii = 0; ii < cmdactionlen; ii++)
							actionTemplate[ii] = in.readUTF();
						commandActions.put(cmd, actionTemplate);
						form.addCommand(cmd);
					}
					else {

						// Selection (dropdown)
						ChoiceGroup choiceGroup = new ChoiceGroup(null, Choice.EXCLUSIVE);
						inputs.put(inputName, choiceGroup);
						int choices = in.readByte();
						int selected = in.readByte();
						for (int n = 0; n < choices; n++) {
							String choiceName = in.readUTF();
							String choiceValue = in.readUTF();
							choiceGroup.append(choiceName, null);
							// The key is the name with the index appended, so index 2 of "size" is
							// stored as "size2".
							choiceValues.put(inputName + n, choiceValue);
						}
						// The selected index must name one of the choices just appended.
						choiceGroup.setSelectedIndex(selected, true);
						form.append(choiceGroup);
					}
				}
				itemNumber++;
			}

			// If the dialog has no associated custom commands,
			// fall back to a default 'Continue' selection.
			if (commandActions.size() == 0) {
				// The single empty element expands to an empty action URL.
				Command onwards = new Command("Continue", Command.OK, 1);
				commandActions.put(onwards, new String[] { "" });
				form.addCommand(onwards);
			}
			form.setCommandListener(this);
			form.addCommand(cancelCommand);
			Display display = Display.getDisplay(AppMain.midlet);
			// The current screen is saved before the switch so it can be restored once the page is
			// dismissed.
			Displayable prevDisplayable = display.getCurrent();
			display.setCurrent(form);
			waitForCommand();
			display.setCurrent(prevDisplayable);
		}
		catch (Exception e) {
			AppMain.showError(e.toString(), e);
		}
	}
	/**
	 * This shares the monitor with wakeWaiter. The return comes only from a notify, or from an
	 * interrupt that ends showPage through its catch.
	 */
	private synchronized void waitForCommand() throws InterruptedException {
		wait();
	}

	private synchronized void wakeWaiter() {
		notifyAll();
	}

	/**
	 * Collects and returns the values from the page's data entry widgets.
	 * Keys and values are strings.
	 * @return A mapping of widget names to values
	 */
	private Hashtable collectValues() {
		Hashtable values = new Hashtable(inputs.size());
		for (Enumeration en = inputs.keys(); en.hasMoreElements();) {
			String setting = (String) en.nextElement();
			String value = null;
			Object obj = inputs.get(setting);
			if (obj instanceof TextField)
				value = ((TextField) obj).getString();
			else {
				ChoiceGroup choiceGroup = (ChoiceGroup) obj;
				int selectedItem = choiceGroup.getSelectedIndex();
				// Only the MULTIPLE checkbox group gives -1 here. Its single entry decides between
				// "T" and "F".
				if (selectedItem == -1) {
					value = (choiceGroup.isSelected(0)) ? "T" : "F";
				}
				else
					value = (String) choiceValues.get(setting + selectedItem);
			}
			values.put(setting, value);
		}
		return values;
	}

	/* (non-Javadoc)
	 * @see javax.microedition.lcdui.CommandListener#commandAction(javax.microedition.lcdui.Command, javax.microedition.lcdui.Displayable)
	 */
	public void commandAction(Command command, Displayable displayable) {
		// Any command with a template submits the values. Every command, Cancel included, ends
		// with the page released.
		byte[] result = null;
		String[] action = (String[]) commandActions.get(command);

		// Commands without an action template (such as Cancel) only release the page.
		if (null != action) {

			// Gather the information from all the data entry widgets.
			Hashtable values = collectValues();

			// Expand the command action template, filling in the settings values.
			String url = expandTemplate(action, values);

			// Serialize the command label and all non-empty data values.
			try {
				ByteArrayOutputStream bufferOut = new ByteArrayOutputStream();
				DataOutputStream out = new DataOutputStream(bufferOut);
				// Layout is "_action" and the command label, then key/value UTF pairs. Pairs come
				// in Hashtable order and empty values are left out.
				out.writeUTF("_action");
				out.writeUTF(command.getLabel());
				for (Enumeration en = values.keys(); en.hasMoreElements();) {
					String key = (String) en.nextElement();
					String value = (String) values.get(key);
					if (value.length() > 0) {
						out.writeUTF(key);
						out.writeUTF(value);
					}
				}
				result = bufferOut.toByteArray();
			}
			catch (IOException e) {

			}

			// Before running the expanded command action,
			// notify the engine of the results from the form.
			Engine engine = (Engine) AppMain.controller;
			// The form results go to the engine before the action is queued, so the action runs
			// after the engine has the values.
			engine.sendRequest((short) 2, pageId, pageParam, result);

			// Run the expanded command's action url.
			ActionRef actionRef = new ActionRef(url);
			// Priority 0 puts the action ahead of waiting lower-priority work, behind any priority
			// 0 items already queued.
			engine.getWorkQueue().insertAt(0, actionRef);
		}
		wakeWaiter();
	}

	/**
	 * Expands a command action template, turning an array of
	 * strings into one string, replacing references to data
	 * entry widgets by name with the values retrieved from the
	 * widgets on the <code>Form</code>.
	 * @param action Command action template as an array of strings
	 * @param settings Data entry values
	 * @return Action URL as a string
	 */
	private static final String expandTemplate(String[] action, Hashtable settings) {
		// Empty elements are skipped. An element starting with NUL names a setting whose value is
		// substituted, or nothing if it is absent. Other elements are copied. For example,
		// {"go?q=", "\0query"} with query set to "abc" gives "go?q=abc".
		StringBuffer result = new StringBuffer();
		for (int n = 0; n < action.length; n++) {
			String e = action[n];
			if (e.length() > 0) {
				if (e.startsWith("\0")) {
					String val = (String) settings.get(e.substring(1));
					if (null != val)
						result.append(val);
				}
				else {
					result.append(e);
				}
			}
		}
		return result.toString();
	}
}
