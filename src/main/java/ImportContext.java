import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

/**
 * Where an import goes: the text field that receives the file, and the screen to return to.
 */
final class ImportContext {

	Display display;
	Displayable screen;
	TextField field;

	/**
	 * Creates new ImportContext.
	 *
	 * @param display the display.
	 * @param screen the screen shown after the import.
	 * @param field the text field that receives the file's text.
	 */
	ImportContext(Display display, Displayable screen, TextField field) {
		this.display = display;
		this.screen = screen;
		this.field = field;
	}
}
