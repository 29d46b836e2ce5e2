/**
 * A string of the constant pool.
 */
final class PooledString {

	String text;

	/**
	 * Creates new PooledString.
	 *
	 * @param text the text.
	 */
	PooledString(String text) {
		this.text = text;
	}
}
