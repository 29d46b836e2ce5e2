import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/**
 * The midlet: browses the phone's files and edits the fields of class files.
 */
public class MrAn extends MIDlet implements CommandListener {

	/**
	 * The UI texts by key, read from the "/texts.txt" resource.
	 */
	Hashtable<String, String> texts;
	Display display;
	MainScreen mainScreen;
	/**
	 * The class file that is open.
	 */
	RecordTable recordTable;
	boolean editing;
	/**
	 * Set while a DirectoryList chooses an ".i" file to import.
	 */
	ImportContext importContext;
	String currentPath = "/";
	Image[] icons;
	String selectedPath;
	TextField pathField, optionsField;
	/**
	 * The options text, kept from one open form to the next.
	 */
	PooledString options;
	/**
	 * The file browser that the screens go back to.
	 */
	DirectoryList browser;
	private Form openForm;
	private Command importCommand, backCommand;

	/**
	 * Starts the midlet on the first call; a resume changes nothing.
	 */
	@Override
	public void startApp() {
		if (texts != null) {
			return;
		}
		texts = new Hashtable<String, String>();
		try {
			InputStreamReader in = new InputStreamReader(
					getClass().getResourceAsStream("/texts.txt"), "UTF-8");
			StringBuffer line = new StringBuffer();
			int c;
			do {
				c = in.read();
				if (c == '\n' || c == -1) {
					String s = line.toString();
					int i = s.indexOf('=');
					if (i > 0) {
						texts.put(s.substring(0, i), s.substring(i + 1));
					}
					line.setLength(0);
				} else {
					line.append((char) c);
				}
			} while (c != -1);
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// The icons' art is missing, so they are blank placeholders.
		icons = new Image[9];
		for (int i = 0; i < icons.length; i++) {
			icons[i] = Image.createImage(16, 16);
		}
		display = Display.getDisplay(this);
		options = new PooledString("");
		mainScreen = new MainScreen(this);

		openForm = new Form(texts.get("74"));
		importCommand = new Command(texts.get("84"), Command.SCREEN, 0);
		backCommand = new Command(texts.get("29"), Command.BACK, 0);
		openForm.addCommand(importCommand);
		openForm.addCommand(backCommand);
		openForm.setCommandListener(this);

		browser = new DirectoryList(this);
		display.setCurrent(browser);
	}

	/**
	 * Nothing to release.
	 */
	@Override
	public void pauseApp() {
	}

	/**
	 * Nothing to release.
	 *
	 * @param unconditional ignored.
	 */
	@Override
	public void destroyApp(boolean unconditional) {
	}

	/**
	 * Reads a class file into a new record table and shows its fields; the browser stays when the
	 * file can't be read.
	 *
	 * @param path "/" + root + directories + name.
	 */
	void openClassFile(String path) {
		try {
			FileConnection fc = (FileConnection) Connector.open("file://" + path,
					Connector.READ);
			DataInputStream in = fc.openDataInputStream();
			try {
				recordTable = new RecordTable(in);
			} finally {
				in.close();
				fc.close();
			}
			mainScreen.selected = 0;
			display.setCurrent(mainScreen);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Empties the open form.
	 */
	void resetForm() {
		openForm.deleteAll();
	}

	/**
	 * Returns the form that opens a zip file or creates one.
	 *
	 * @param midlet the midlet.
	 * @return the open form.
	 */
	static Form getOpenForm(MrAn midlet) {
		return midlet.openForm;
	}

	/**
	 * Returns the selected row of the main screen.
	 *
	 * @param midlet the midlet.
	 * @return the index of the selected record.
	 */
	static int getSelectedRecordIndex(MrAn midlet) {
		return midlet.mainScreen.selected;
	}

	/**
	 * Selects the record that was added last.
	 *
	 * @param midlet the midlet.
	 */
	static void onRecordAdded(MrAn midlet) {
		midlet.mainScreen.selected = midlet.recordTable.count - 1;
		midlet.mainScreen.repaint();
	}

	/**
	 * Called when user chooses a command of the open form.
	 *
	 * @param c the clicked command.
	 * @param d the open form.
	 */
	@Override
	public void commandAction(Command c, Displayable d) {
		if (c == importCommand) {
			importContext = new ImportContext(display, openForm, optionsField);
			display.setCurrent(new DirectoryList(this));
		} else if (c == backCommand) {
			options.text = optionsField.getString();
			importContext = null;
			display.setCurrent(browser);
		}
	}
}
