package zspace.plus.reader.layout.text;

/**
 * Stand-in for the page engine: a place in a text, as the byte offset of its paragraph in the
 * source and the char offset inside that paragraph.
 */
public class ByteIndex {
	public int byteIndex;
	public int charIndex;

	public ByteIndex(int byteIndex, int charIndex) {
		this.byteIndex = byteIndex;
		this.charIndex = charIndex;
	}
}
