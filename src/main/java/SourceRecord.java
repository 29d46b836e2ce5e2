/**
 * A field of the class file: its access flags and the pool indexes of its name and descriptor.
 */
final class SourceRecord {

	int flags, nameIndex, pathIndex;

	/**
	 * Creates new SourceRecord.
	 *
	 * @param flags the access flags.
	 * @param nameIndex the pool index of the name.
	 * @param pathIndex the pool index of the descriptor.
	 */
	SourceRecord(int flags, int nameIndex, int pathIndex) {
		this.flags = flags;
		this.nameIndex = nameIndex;
		this.pathIndex = pathIndex;
	}
}
