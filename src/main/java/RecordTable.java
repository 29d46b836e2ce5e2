import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * The constant pool and the fields of a class file.
 */
final class RecordTable {

	/**
	 * The constant pool by index; Utf8 entries are PooledStrings, the others null.
	 */
	private Vector pool;
	/**
	 * The fields; exactly count long when read.
	 */
	SourceRecord[] records;
	int count;

	/**
	 * Reads the header, the constant pool, the interfaces and the fields of a class file.
	 *
	 * @param in the class file.
	 * @throws IOException when the stream is not a class file or can't be read.
	 */
	RecordTable(DataInputStream in) throws IOException {
		if (in.readInt() != 0xCAFEBABE) {
			throw new IOException("Not a class file");
		}
		in.readInt(); // minor and major version

		int size = in.readUnsignedShort();
		pool = new Vector(size);
		pool.setSize(size);
		for (int i = 1; i < size; i++) {
			int tag = in.readUnsignedByte();
			switch (tag) {
				case 1:
					pool.setElementAt(new PooledString(in.readUTF()), i);
					break;
				case 7: case 8: case 16: case 19: case 20:
					in.readUnsignedShort();
					break;
				case 15:
					in.readUnsignedByte();
					in.readUnsignedShort();
					break;
				case 3: case 4: case 9: case 10: case 11: case 12: case 17: case 18:
					in.readInt();
					break;
				case 5: case 6:
					// Long and Double take two slots.
					in.readLong();
					i++;
					break;
				default:
					throw new IOException("Unknown constant tag " + tag);
			}
		}

		in.readUnsignedShort(); // access flags
		in.readUnsignedShort(); // this class
		in.readUnsignedShort(); // super class
		in.readFully(new byte[2 * in.readUnsignedShort()]); // interfaces

		count = in.readUnsignedShort();
		records = new SourceRecord[count];
		for (int i = 0; i < count; i++) {
			records[i] = new SourceRecord(in.readUnsignedShort(), in.readUnsignedShort(),
					in.readUnsignedShort());
			for (int n = in.readUnsignedShort(); n > 0; n--) {
				in.readUnsignedShort();
				in.readFully(new byte[in.readInt()]);
			}
		}
	}

	/**
	 * Appends a string to the constant pool.
	 *
	 * @param s the string.
	 * @return the new entry's index.
	 */
	int add(PooledString s) {
		pool.addElement(s);
		return pool.size() - 1;
	}

	/**
	 * Returns the text of a Utf8 entry of the constant pool.
	 *
	 * @param index the entry's index.
	 * @return the text.
	 */
	String getString(int index) {
		return ((PooledString) pool.elementAt(index)).text;
	}
}
