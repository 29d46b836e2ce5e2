/*
 * Edits the flags, name and path of one SourceRecord in midlet.recordTable, or builds a new one,
 * depending on which constructor ran (isNew). Both constructors lay out the same multiple-choice
 * category group and two text fields. The editing constructor preselects categories from flags and
 * fills in the given name and path; the other starts with nothing selected and with fixed default
 * text. On save, getCategoryMask turns the checked categories into a bit mask and both texts are
 * added to the table's string pool, whose indices the record stores; the main screen is then shown
 * and midlet.editing is cleared.
 */
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * Form for editing an existing record or creating a new one.
 */
final class SettingsForm extends Form implements CommandListener {

	private MrAn midlet;
	private ChoiceGroup categories;
	private Command backCommand, saveCommand;
	private TextField nameField, pathField;
	/**
	 * True when the one-argument constructor built the form; save then appends a new record
	 * instead of overwriting the selected one.
	 */
	private boolean isNew;

	/**
	 * Creates the SettingsForm.
	 *
	 * @param midlet the parent midlet.
	 * @param flags which categories are selected.
	 * @param name the name.
	 * @param path the path.
	 */
	SettingsForm(MrAn midlet, boolean[] flags, String name,
			String path) {

		super(midlet.texts.get("83"));
		this.midlet = midlet;

		backCommand = new Command(midlet.texts.get("29"), Command.BACK, 0);
		saveCommand = new Command(midlet.texts.get("27"),
				Command.OK, 0);
		isNew = false;
		categories = new ChoiceGroup("Li\u0303nh v\u01b0\u0323c", Choice.MULTIPLE, new String[]{
			"Chung",
			"Ng\u0103\u0301n go\u0323n",
			"Ba\u0309o v\u00ea\u0323",
			"Ti\u0303nh",
			"K\u00ea\u0301t thu\u0301c",
			"Nhanh",
			"Kh\u00f4ng \u0111\u00e2\u0300y \u0111u\u0309"}, null);

		// flags[i] sets the check box of choice i, in the same order as the choices listed above.
		for (int i = 0; i < flags.length; i++) {
			categories.setSelectedIndex(i, flags[i]);
		}
		nameField = new TextField("T\u00ean", name, 500, TextField.ANY);
		pathField = new TextField("\u0110\u01b0\u01a1\u0300ng d\u00e2\u0303n", path, 500, TextField.ANY);

		append(categories);
		append(nameField);
		append(pathField);

		addCommand(saveCommand);
		addCommand(backCommand);
		setCommandListener(this);

	}

	/**
	 * Creates the SettingsForm.
	 *
	 * @param midlet the parent midlet.
	 */
	SettingsForm(MrAn midlet) {

		super(midlet.texts.get("70"));
		this.midlet = midlet;

		backCommand = new Command(midlet.texts.get("29"), Command.BACK, 0);
		saveCommand = new Command(midlet.texts.get("27"),
				Command.OK, 0);
		isNew = true;
		categories = new ChoiceGroup("Li\u0303nh v\u01b0\u0323c", Choice.MULTIPLE, new String[]{
			"Chung",
			"Ng\u0103\u0301n go\u0323n",
			"Ba\u0309o v\u00ea\u0323",
			"Ti\u0303nh",
			"K\u00ea\u0301t thu\u0301c",
			"Nhanh",
			"Kh\u00f4ng \u0111\u00e2\u0300y \u0111u\u0309"}, null);

		// Every choice starts cleared, so a new record begins with no categories.
		for (int i = 0; i < categories.size(); i++) {
			categories.setSelectedIndex(i, false);
		}
		nameField = new TextField("T\u00ean", "Tr\u01b0\u01a1\u0300ng", 500, TextField.ANY);
		pathField = new TextField("\u0110\u01b0\u01a1\u0300ng d\u00e2\u0303n", "Ljava/lang/String;",
				500, TextField.ANY);

		append(categories);
		append(nameField);
		append(pathField);

		addCommand(saveCommand);
		addCommand(backCommand);
		setCommandListener(this);

	}

	/**
	 * Bits are set by position: choices 0 to 4 set 1, 2, 4, 8 and 16, choice 5 sets 64 and choice
	 * 6 sets 128. For example, checking choices 0, 2 and 5 gives 1|4|64 = 69.
	 */
	private int getCategoryMask() {
		int mask = 0;

		boolean[] flags = new boolean[categories.size()];
		categories.getSelectedFlags(flags);

		for (int i = 0; i < flags.length; i++) {
			if (flags[i]) {
				switch (i) {
					case 0:
						mask |= 1;
						break;
					case 1:
						mask |= 2;
						break;
					case 2:
						mask |= 4;
						break;
					case 3:
						mask |= 8;
						break;
					case 4:
						mask |= 16;
						break;
					case 5:
						mask |= 64;
						break;
					case 6:
						mask |= 128;
						break;
				}
			}
		}
		return mask;
	}

	/**
	 * Called when user chooses a command.
	 *
	 * @param c the clicked command.
	 * @param d the current displayable.
	 */
	@Override
	public final void commandAction(Command c, Displayable d) {

		if (c == saveCommand && !isNew) {
			// The index comes from the midlet's current selection, so the main screen must still
			// have the edited record selected.
			int id = MrAn.getSelectedRecordIndex(midlet);

			int categoryMask = getCategoryMask();
			// Each save adds both strings to the pool, and the record then points at the returned
			// indices.
			int nameIndex = midlet.recordTable.add(new PooledString(
					nameField.getString()));
			int pathIndex = midlet.recordTable.add(new PooledString(
					pathField.getString()));

			SourceRecord entry = midlet.recordTable.records[id];
			entry.flags = categoryMask;
			entry.nameIndex = nameIndex;
			entry.pathIndex = pathIndex;

			midlet.display.setCurrent(midlet.mainScreen);
			midlet.editing = false;

		} else if (c == saveCommand && isNew) {
			// The new record is built from the mask and the pool indices returned by add.
			SourceRecord entry = new SourceRecord(getCategoryMask(),
					midlet.recordTable.add(
					new PooledString(nameField.getString())),
					midlet.recordTable.add(
					new PooledString(pathField.getString())));

			RecordTable table = midlet.recordTable;

			int count = table.count;
			// When full, the records array grows by exactly one slot and the first count entries
			// are copied. For example, with count 3 and length 3 it becomes length 4 and the entry
			// goes to index 3.
			if (table.records.length <= count) {
				SourceRecord[] temp = table.records;
				table.records = new SourceRecord[count + 1];
				System.arraycopy(temp, 0, table.records, 0, count);
			}
			table.records[table.count++] = entry;

			// The midlet is notified after the table has grown and before the main screen is
			// shown.
			MrAn.onRecordAdded(midlet);

			midlet.display.setCurrent(midlet.mainScreen);
			midlet.editing = false;

		} else if (c == backCommand) {
			// Back leaves the table unchanged and, unlike save, does not reset midlet.editing.
			midlet.display.setCurrent(midlet.mainScreen);
		}
	}
}
