/*
 * Shows a browser over the device file system in which the user walks through directories and
 * picks a file. Which files are offered depends on whether midlet.importContext is set. The
 * constructor records the starting path and calls reload, which runs run on a worker thread and
 * waits for it to finish; run refills the list from midlet.currentPath. commandAction either
 * changes directory through changeDirectory followed by reload, or hands the chosen path to the
 * midlet, to the open form or to an ImportTask. midlet.currentPath is shared state:
 * changeDirectory rewrites it, and it is restored from savedPath when leaving in import mode.
 */
import java.io.IOException;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

/**
 * List for choosing a directory.
 */
final class DirectoryList extends List implements Runnable, CommandListener {

	private MrAn midlet;
	/**
	 * List of file names.
	 */
	private Enumeration entries;
	private Command exitCommand, backCommand, selectCommand, createCommand;
	/**
	 * Path that was current when the list was built; it is written back to midlet.currentPath when
	 * an import entry is picked or import mode is exited.
	 */
	private String savedPath;

	/**
	 * Creates new DirectoryList.
	 *
	 * @param midlet the parent midlet.
	 */
	public DirectoryList(MrAn midlet) {
		super(midlet.texts.get("76"), Choice.IMPLICIT);
		this.midlet = midlet;

		exitCommand = new Command(midlet.texts.get("6"), Command.EXIT, 1);
		backCommand = new Command(midlet.texts.get("29"), Command.BACK, 0);
		selectCommand = new Command(midlet.texts.get("27"), Command.OK, 0);
		createCommand = new Command(midlet.texts.get("74"), Command.SCREEN, 0);

		setSelectCommand(selectCommand);

		// The create command is offered only outside import mode.
		if (midlet.importContext == null) {
			addCommand(createCommand);
		}
		savedPath = midlet.currentPath;

		addCommand(exitCommand);
		addCommand(backCommand);
		setCommandListener(this);

		reload();
	}

	/**
	 * Fill the list with contents of the directory.
	 *
	 * @see Runnable
	 */
	@Override
	public final void run() {

		try {
			deleteAll();

			String s;
			// The pseudo-path "/" stands for the list of mounted roots rather than a real
			// directory, so roots come from FileSystemRegistry and no ".." entry is added.
			if ("/".equals(midlet.currentPath)) {
				entries = FileSystemRegistry.listRoots();

				while (entries.hasMoreElements()) {
					s = (String) entries.nextElement();
					if (s.equals("E:/") || s.equals("C:/")) {
						append(s, midlet.icons[1]);
					} else {
						append(s, midlet.icons[2]);
					}
				}

			} else {
				// Every non-root listing starts with "..", which changeDirectory treats as going
				// up one level.
				append("..", midlet.icons[0]);

				FileConnection fc = (FileConnection) Connector.open(
						"file:///" + midlet.currentPath, Connector.READ);

				try {
					entries = fc.list();
				} finally {
					// The connection is closed right after list returns, and the enumeration is
					// read only after that.
					fc.close();
				}

				while (entries.hasMoreElements()) {
					s = (String) entries.nextElement();

					// Directories end with '/' and are always shown. Files are shown only if their
					// extension fits the mode: .class and .zip (case-insensitive) outside import
					// mode, and .i inside it. Anything else is skipped.
					if (s.endsWith("/")) {
						append(s, midlet.icons[2]);
					} else if (midlet.importContext == null
							&& s.endsWith(".class")) {
						append(s, midlet.icons[3]);
					} else if (midlet.importContext != null && s.endsWith(
							".i")) {
						append(s, midlet.icons[7]);
					} else if (midlet.importContext == null
							&& s.toLowerCase().endsWith(".zip")) {
						append(s, midlet.icons[8]);
					}
				}
			}

		} catch (IOException e) {
			// On failure the list keeps whatever entries were appended before the error.
			e.printStackTrace();
		}

	}

	/**
	 * From "/", a chosen root becomes the whole path. ".." cuts back to the previous '/',
	 * searching from length-2 to skip the trailing slash: "E:/a/b/" finds '/' at index 4 and
	 * becomes "E:/a/", while "E:/" finds none and returns to "/". Any other name is appended to
	 * the current path.
	 */
	private void changeDirectory(String newDir) {
		if (midlet.currentPath.equals("/")
				&& !newDir.equals("..")) {
			midlet.currentPath = newDir;

		} else if (newDir.equals("..")) {
			int i = midlet.currentPath.lastIndexOf('/',
					midlet.currentPath.length() - 2);
			if (i != -1) {
				midlet.currentPath = midlet.currentPath.substring(0,
						i + 1);
			} else {
				midlet.currentPath = "/";
			}

		} else {
			midlet.currentPath = midlet.currentPath + newDir;
		}
	}

	/**
	 * Show new list.
	 */
	final void reload() {
		// run executes on a separate thread, but join blocks the caller until the list is filled,
		// so callers always see the finished list; an interruption only ends the wait.
		Thread t = new Thread(this);
		t.start();
		try {
			t.join();
		} catch (Exception e) {
		}
	}

	/**
	 * Called when user chooses a command.
	 *
	 * @param c the clicked command.
	 * @param d the current Displayable object.
	 */
	@Override
	public final void commandAction(Command c, Displayable d) {

		if (c.equals(selectCommand)) {

			// ".." takes the same route through changeDirectory as a directory entry.
			if (getSelectedEntry().endsWith("/")
					|| getSelectedEntry().endsWith("..")) {
				changeDirectory(getSelectedEntry());
				reload();

			} else if (midlet.importContext == null && getSelectedEntry().
					endsWith(".class")) {
				// A leading '/' is put in front of currentPath, giving a path such as
				// "/E:/dir/file.class".
				midlet.selectedPath = "/" + midlet.currentPath + getSelectedEntry();
				midlet.openClassFile(midlet.selectedPath);

			} else if (midlet.importContext == null && getSelectedEntry().toLowerCase().
					endsWith(".zip")) {
				midlet.resetForm();
				midlet.selectedPath = "/" + midlet.currentPath + getSelectedEntry();

				// The zip path is offered in an editable field, next to the current option text,
				// before the open form is shown.
				midlet.pathField = new TextField(midlet.texts.get("77"), midlet.selectedPath,
						128, TextField.ANY);
				midlet.optionsField = new TextField(midlet.texts.get("36"),
						midlet.options.text, 50000, TextField.ANY);
				MrAn.getOpenForm(midlet).append(midlet.pathField);
				MrAn.getOpenForm(midlet).append(midlet.optionsField);
				midlet.display.setCurrent(MrAn.getOpenForm(midlet));

			} else if (midlet.importContext != null && getSelectedEntry().
					endsWith(".i")) {
				final String path = "/" + midlet.currentPath + getSelectedEntry();

				// The path is restored before the import thread starts, so the midlet's browsing
				// position returns to what it was when the list opened.
				midlet.currentPath = savedPath;
				new Thread(new ImportTask(midlet.importContext, path)).start();
			}
		} else if (c.equals(exitCommand)) {

			// Outside import mode, exit closes the application; in import mode it only restores
			// the path and returns to the import context's screen.
			if (midlet.importContext == null) {
				midlet.destroyApp(true);
				midlet.notifyDestroyed();

			} else {
				midlet.currentPath = savedPath;

				midlet.importContext.display.setCurrent(
						midlet.importContext.screen);
			}

		} else if (c.equals(backCommand)) {
			changeDirectory("..");
			reload();

		} else if (c.equals(createCommand)) {
			midlet.resetForm();
			// Uses the highlighted entry, which may be "..", a root, a directory or a file.
			midlet.selectedPath = "/" + midlet.currentPath + getSelectedEntry();
			if (!(midlet.selectedPath.endsWith("/")) && !(midlet.selectedPath.toLowerCase().
					endsWith(".zip"))) {
				// a plain file is selected, so only its directory is offered
				midlet.pathField = new TextField(midlet.texts.get("77"),
						midlet.selectedPath.substring(0,
						midlet.selectedPath.lastIndexOf('/') + 1),
						128, TextField.ANY);
			} else {
				// Directories and zip files keep the full selected path.
				midlet.pathField = new TextField(midlet.texts.get("77"), midlet.selectedPath,
						128, TextField.ANY);
			}

			midlet.optionsField = new TextField(midlet.texts.get("36"),
					midlet.options.text, 50000, TextField.ANY);
			MrAn.getOpenForm(midlet).append(midlet.pathField);
			MrAn.getOpenForm(midlet).append(midlet.optionsField);
			midlet.display.setCurrent(MrAn.getOpenForm(midlet));
		}
	}

	/**
	 * Returns the selected file name.
	 *
	 * @return the file name.
	 */
	private String getSelectedEntry() {
		// The label is the name as listed, including the trailing '/' of a directory.
		return getString(getSelectedIndex());
	}
}
