/*
 * Runs the MIDlet end to end in a headless MicroEmulator whose file system lives in a temporary
 * home directory, seeded with real class files, broken files, zips and an ".i" options file. Every
 * test shares the one MIDlet started in startEmulator, and atRoots puts the browser back at the
 * roots before each test. The tests act only through the screens: shown waits for the display's
 * event queue, and choose and command find commands by their text key and call the screen's
 * listener reflectively.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.cldc.file.FileSystemConnectorImpl;
import org.microemu.microedition.ImplFactory;

/**
 * Drives the MIDlet in a headless MicroEmulator on a temporary file-system root, through its own
 * screens and commands. The tests run by name, so that zExit ends the MIDlet last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MrAnTest {

	/** Opened as a class file: the long constant takes two pool slots. */
	static class Sample {
		/**
		 * A private static final field has access flags 2, 8 and 16, which CATEGORY_BITS {1, 2, 4,
		 * 8, 16, 64, 128} turns into the flags false, true, false, true, true, false, false
		 * checked in edit.
		 */
		private static final long STAMP = 1234567890123L;
		int count;
		String name;
	}

	/** A class file with no fields. */
	static class Empty {
	}

	/**
	 * The non-ASCII letters make importOptions fail unless ImportTask decodes the file as UTF-8.
	 */
	static final String OPTIONS = "-keep Tiếng\n-dòng hai\n";
	static MrAn midlet;

	@BeforeClass
	public static void startEmulator() throws Exception {
		File home = Files.createTempDirectory("mran").toFile();
		File e = new File(home, ".microemulator/filesystem/E:");
		new File(e, "Sub").mkdirs();
		new File(e, "../C:").mkdirs();
		// The compiled nested classes are copied from the test classpath, so the MIDlet reads
		// genuine class files.
		for (String name : new String[]{"Sample", "Empty"}) {
			Files.copy(MrAnTest.class.getResourceAsStream("/MrAnTest$" + name + ".class"),
					new File(e, name + ".class").toPath());
		}
		// These bytes fail RecordTable's magic-number check, so opening Bad.class must leave the
		// browser shown.
		for (String name : new String[]{"Bad.class", "Lib.zip", "Old.ZIP", "notes.txt"}) {
			Files.write(new File(e, name).toPath(), "not a class".getBytes());
		}
		Files.write(new File(e, "opts.i").toPath(), OPTIONS.getBytes("UTF-8"));

		// Set before Headless.main, so the emulator's file-system roots are the E: and C:
		// directories made above.
		System.setProperty("user.home", home.getPath());
		System.setProperty("java.awt.headless", "true");
		Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "--impl",
			"org.microemu.cldc.file.FileSystem", "MrAn"});
		midlet = (MrAn) MIDletBridge.getCurrentMIDlet();
	}

	@Before
	public void atRoots() throws Exception {
		// Tests share one MIDlet, so the path and the browser's entries are reset rather than
		// rebuilt.
		midlet.currentPath = "/";
		midlet.browser.reload();
		midlet.display.setCurrent(midlet.browser);
	}

	@Test
	public void browse() throws Exception {
		assertEquals(midlet.texts.get("76"), shown().getTitle());
		assertEquals("[C:/, E:/]", entries());
		select("E:/");
		// notes.txt and opts.i are expected to be left out, while both the lower-case and the
		// upper-case zip names are listed.
		assertEquals("[.., Bad.class, Empty.class, Lib.zip, Old.ZIP, Sample.class, Sub/]",
				entries());
		select("Sub/");
		assertEquals("[..]", entries());
		select("..");
		assertEquals("E:/", midlet.currentPath);
		choose("29");
		assertEquals("[C:/, E:/]", entries());

		// The directory is listed, then deleted before it is entered, so the browser must show
		// only ".." and must not leave a file connection open.
		File gone = new File(System.getProperty("user.home"), ".microemulator/filesystem/E:/Gone");
		gone.mkdir();
		select("E:/");
		gone.delete();
		select("Gone/");
		assertEquals("[..]", entries());
		Field open = FileSystemConnectorImpl.class.getDeclaredField("openConnection");
		open.setAccessible(true);
		assertEquals("[]", open.get(ImplFactory.getCGFImplementation("file:///")).toString());
	}

	@Test
	public void openClass() throws Exception {
		select("E:/");
		select("Bad.class");
		assertSame(midlet.browser, shown());
		MainScreen screen = openSample();
		// Three rows appear only if the pool index after STAMP's two-slot long constant still
		// resolves.
		assertEquals(3, midlet.recordTable.count);
		assertEquals("J STAMP", row(0));
		assertEquals("I count", row(1));
		assertEquals("Ljava/lang/String; name", row(2));
		// From row 0, DOWN, DOWN, UP ends on row 1.
		screen.keyPressed(screen.getKeyCode(Canvas.DOWN));
		screen.keyPressed(screen.getKeyCode(Canvas.DOWN));
		screen.keyPressed(screen.getKeyCode(Canvas.UP));
		assertEquals(1, MrAn.getSelectedRecordIndex(midlet));
	}

	@Test
	public void edit() throws Exception {
		MainScreen screen = openSample();
		choose("83");
		assertTrue(midlet.editing);
		Form form = (Form) shown();
		ChoiceGroup categories = (ChoiceGroup) form.get(0);
		boolean[] flags = new boolean[7];
		categories.getSelectedFlags(flags);
		assertArrayEquals(new boolean[]{false, true, false, true, true, false, false}, flags);
		assertEquals("J", ((TextField) form.get(2)).getString());
		((TextField) form.get(1)).setString("stamp2");
		// Leaving the form with the command keyed "29" must leave the record unchanged.
		choose("29");
		assertEquals("J STAMP", row(0));

		choose("83");
		form = (Form) shown();
		((ChoiceGroup) form.get(0)).setSelectedFlags(
				new boolean[]{true, false, false, false, false, true, false});
		((TextField) form.get(1)).setString("stamp2");
		choose("27");
		assertSame(screen, shown());
		assertEquals("J stamp2", row(0));
		// The expected 65 is 1 + 64, the bits of categories 0 and 5.
		assertEquals(65, midlet.recordTable.records[0].flags);

		choose("29");
		select("Empty.class");
		// Empty has no fields, so MainScreen ignores the edit command and stays shown.
		choose("83");
		assertSame(screen, shown());
	}

	@Test
	public void add() throws Exception {
		MainScreen screen = openSample();
		choose("70");
		choose("27");
		assertSame(screen, shown());
		assertEquals("Ljava/lang/String; Tr\u01b0\u01a1\u0300ng", row(3));
		choose("70");
		choose("27");
		// Two adds on three fields give five, and onRecordAdded selects the last one, index 4.
		assertEquals(5, midlet.recordTable.count);
		assertEquals(4, MrAn.getSelectedRecordIndex(midlet));
	}

	@Test
	public void openZipAndCreate() throws Exception {
		select("E:/");
		select("Lib.zip");
		// The expected paths show that a zip opens the form with its own path, a class file gives
		// its directory and a directory gives itself.
		assertEquals("/E:/Lib.zip", openFormPath());
		choose("29");
		highlight("Sample.class");
		choose("74");
		assertEquals("/E:/", openFormPath());
		choose("29");
		highlight("Sub/");
		choose("74");
		assertEquals("/E:/Sub/", openFormPath());
	}

	@Test
	public void importOptions() throws Exception {
		select("E:/");
		choose("74");
		Form form = MrAn.getOpenForm(midlet);
		choose("84");
		// The import browser is expected to list only directories and ".i" files and to lack the
		// command keyed "74".
		assertEquals("[.., Sub/, opts.i]", entries());
		assertNull(command(shown(), "74"));
		select("opts.i");
		// ImportTask shows the form from another thread, so this polls for up to 5 seconds (100 ×
		// 50 ms).
		for (int i = 0; i < 100 && shown() != form; i++) {
			Thread.sleep(50);
		}
		assertEquals(OPTIONS, midlet.optionsField.getString());
		// The import must leave the browser's path as it was.
		assertEquals("E:/", midlet.currentPath);

		choose("84");
		select("Sub/");
		// Cancelling the import from a subdirectory returns to the form with the path unchanged.
		choose("6");
		assertSame(form, shown());
		assertEquals("E:/", midlet.currentPath);

		// Going back stores the field's text in midlet.options, so reopening the form must show it
		// again.
		choose("29");
		assertNotNull(command(shown(), "74"));
		choose("74");
		assertEquals(OPTIONS, midlet.optionsField.getString());
	}

	/**
	 * Named to sort last under NAME_ASCENDING, since it ends the shared MIDlet.
	 */
	@Test
	public void zExit() throws Exception {
		choose("6");
		assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
	}

	static MainScreen openSample() throws Exception {
		// Sets the path directly instead of navigating, so it works from any screen.
		midlet.currentPath = "E:/";
		midlet.browser.reload();
		select("Sample.class");
		assertSame(midlet.mainScreen, shown());
		return midlet.mainScreen;
	}

	/** Descriptor and name of a row, as the main screen paints them. */
	static String row(int i) {
		SourceRecord record = midlet.recordTable.records[i];
		return midlet.recordTable.getString(record.pathIndex) + " "
				+ midlet.recordTable.getString(record.nameIndex);
	}

	static String openFormPath() throws Exception {
		assertSame(MrAn.getOpenForm(midlet), shown());
		return midlet.pathField.getString();
	}

	/** The entries of the shown list, sorted. */
	static String entries() throws Exception {
		List list = (List) shown();
		String[] entries = new String[list.size()];
		for (int i = 0; i < entries.length; i++) {
			entries[i] = list.getString(i);
		}
		Arrays.sort(entries);
		return Arrays.toString(entries);
	}

	static void select(String entry) throws Exception {
		highlight(entry);
		choose("27");
	}

	static void highlight(String entry) throws Exception {
		List list = (List) shown();
		for (int i = 0; i < list.size(); i++) {
			if (list.getString(i).equals(entry)) {
				list.setSelectedIndex(i, true);
			}
		}
	}

	/** Chooses the command labelled texts.get(key) on the shown screen. */
	static void choose(String key) throws Exception {
		Displayable d = shown();
		// The listener getter is reached by reflection because the tests have no other way to get
		// it.
		Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
		listener.setAccessible(true);
		((CommandListener) listener.invoke(d)).commandAction(command(d, key), d);
	}

	/** The screen's command labelled texts.get(key), its select command included. */
	static Command command(Displayable d, String key) throws Exception {
		Method getCommands = Displayable.class.getDeclaredMethod("getCommands");
		getCommands.setAccessible(true);
		Vector commands = (Vector) getCommands.invoke(d);
		if (d instanceof List) {
			// The List's select command is held apart from its other commands, so it is appended
			// for lookup by key.
			Field select = List.class.getDeclaredField("selCommand");
			select.setAccessible(true);
			commands.addElement(select.get(d));
		}
		for (Object c : commands) {
			if (((Command) c).getLabel().equals(midlet.texts.get(key))) {
				return (Command) c;
			}
		}
		return null;
	}

	/** The screen shown once the display's pending events are done. */
	static Displayable shown() throws Exception {
		// callSerially runs only after the events already queued, so getCurrent then reflects any
		// pending setCurrent.
		CountDownLatch done = new CountDownLatch(1);
		midlet.display.callSerially(done::countDown);
		done.await();
		return midlet.display.getCurrent();
	}
}
