import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Screen listing the fields of the open class file, one row each: descriptor and name.
 */
final class MainScreen extends Canvas implements CommandListener {

	/**
	 * The bit of each category of SettingsForm.
	 */
	private static final int[] CATEGORY_BITS = {1, 2, 4, 8, 16, 64, 128};

	private MrAn midlet;
	private Command editCommand, addCommand, backCommand;
	/**
	 * The selected row.
	 */
	int selected;
	/**
	 * The first row shown.
	 */
	private int top;

	/**
	 * Creates the MainScreen.
	 *
	 * @param midlet the parent midlet.
	 */
	MainScreen(MrAn midlet) {
		this.midlet = midlet;

		editCommand = new Command(midlet.texts.get("83"), Command.SCREEN, 0);
		addCommand = new Command(midlet.texts.get("70"), Command.SCREEN, 1);
		backCommand = new Command(midlet.texts.get("29"), Command.BACK, 0);
		addCommand(editCommand);
		addCommand(addCommand);
		addCommand(backCommand);
		setCommandListener(this);
	}

	/**
	 * Paints the rows from the record table, the selected one highlighted and kept in view.
	 *
	 * @param g the graphics.
	 */
	@Override
	protected void paint(Graphics g) {
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, getWidth(), getHeight());
		int h = Font.getDefaultFont().getHeight();
		int rows = Math.max(1, getHeight() / h);
		if (selected < top) {
			top = selected;
		} else if (selected >= top + rows) {
			top = selected - rows + 1;
		}

		RecordTable table = midlet.recordTable;
		for (int i = top; i < table.count && i < top + rows; i++) {
			int y = (i - top) * h;
			if (i == selected) {
				g.setColor(0x000080);
				g.fillRect(0, y, getWidth(), h);
				g.setColor(0xFFFFFF);
			} else {
				g.setColor(0x000000);
			}
			SourceRecord record = table.records[i];
			g.drawString(table.getString(record.pathIndex) + " "
					+ table.getString(record.nameIndex), 2, y, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * UP and DOWN move the selection.
	 *
	 * @param keyCode the pressed key.
	 */
	@Override
	protected void keyPressed(int keyCode) {
		int action = getGameAction(keyCode);
		if (action == UP && selected > 0) {
			selected--;
		} else if (action == DOWN && selected < midlet.recordTable.count - 1) {
			selected++;
		}
		repaint();
	}

	/**
	 * Called when user chooses a command.
	 *
	 * @param c the clicked command.
	 * @param d this screen.
	 */
	@Override
	public void commandAction(Command c, Displayable d) {
		RecordTable table = midlet.recordTable;
		if (c == editCommand && table.count > 0) {
			SourceRecord record = table.records[selected];
			boolean[] flags = new boolean[CATEGORY_BITS.length];
			for (int i = 0; i < flags.length; i++) {
				flags[i] = (record.flags & CATEGORY_BITS[i]) != 0;
			}
			midlet.editing = true;
			midlet.display.setCurrent(new SettingsForm(midlet, flags,
					table.getString(record.nameIndex), table.getString(record.pathIndex)));

		} else if (c == addCommand) {
			midlet.editing = true;
			midlet.display.setCurrent(new SettingsForm(midlet));

		} else if (c == backCommand) {
			midlet.display.setCurrent(midlet.browser);
		}
	}
}
