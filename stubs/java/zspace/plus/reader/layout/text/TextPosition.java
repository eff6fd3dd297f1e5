package zspace.plus.reader.layout.text;

/**
 * Stand-in for the page engine: a char of a chapter (paragraph and char offset in it). Invalid
 * while it has no paragraph.
 */
public class TextPosition {
	public TextChapter chapter;
	public TextNode node;
	public int charIndex;

	public TextPosition() {
	}

	public TextPosition(TextChapter chapter, TextNode node, int charIndex) {
		this.chapter = chapter;
		this.node = node;
		this.charIndex = charIndex;
	}

	public void set(TextPosition other) {
		chapter = other.chapter;
		node = other.node;
		charIndex = other.charIndex;
	}

	public boolean isInvalid() {
		return chapter == null || node == null;
	}

	/** False when either is invalid or they are in different chapters. */
	public boolean isBefore(TextPosition other) {
		if (isInvalid() || other == null || other.isInvalid() || chapter != other.chapter) return false;
		return node.index < other.node.index || (node.index == other.node.index && charIndex < other.charIndex);
	}

	/** The start of the following paragraph, or null at the last one. */
	public TextPosition next() {
		if (isInvalid() || node.index + 1 >= chapter.nodes.size()) return null;
		return new TextPosition(chapter, chapter.nodes.get(node.index + 1), 0);
	}
}
