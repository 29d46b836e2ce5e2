import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/**
 * Reads an ".i" file into the import context's text field, then shows its screen again.
 */
final class ImportTask implements Runnable {

	private ImportContext context;
	private String path;

	/**
	 * Creates new ImportTask.
	 *
	 * @param context where the text goes.
	 * @param path "/" + root + directories + name.
	 */
	ImportTask(ImportContext context, String path) {
		this.context = context;
		this.path = path;
	}

	/**
	 * Reads the file as UTF-8.
	 *
	 * @see Runnable
	 */
	@Override
	public void run() {
		try {
			FileConnection fc = (FileConnection) Connector.open("file://" + path,
					Connector.READ);
			InputStream in = fc.openInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try {
				byte[] buffer = new byte[1024];
				int n;
				while ((n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
				}
			} finally {
				in.close();
				fc.close();
			}
			context.field.setString(new String(out.toByteArray(), "UTF-8"));
		} catch (IOException e) {
			e.printStackTrace();
		}
		context.display.setCurrent(context.screen);
	}
}
