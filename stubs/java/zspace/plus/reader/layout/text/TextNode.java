package zspace.plus.reader.layout.text;

/**
 * Stand-in for the page engine: one paragraph (source line) of a chapter.
 */
public class TextNode {
	public final char[] chars;
	/** Byte offset of the paragraph's first char in the source. */
	public final int byteIndex;
	/** Place of the paragraph in its chapter. */
	public final int index;

	public TextNode(char[] chars, int byteIndex, int index) {
		this.chars = chars;
		this.byteIndex = byteIndex;
		this.index = index;
	}

	public int length() {
		return chars.length;
	}
}
