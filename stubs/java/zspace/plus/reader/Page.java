package zspace.plus.reader;

import java.util.ArrayList;
import java.util.List;

import zspace.plus.reader.layout.text.TextNode;
import zspace.plus.reader.layout.text.TextPosition;

/**
 * Stand-in for the page engine: one laid-out page, its lines and the text it holds
 * ([start, end)), and the names of pages and page-turn animations.
 */
public class Page {
	public enum PageIndex {
		previous, current, next
	}

	public enum Animation {
		curl, slide
	}

	/** Chars [start, end) of a paragraph, drawn with its baseline at y. */
	public static class Line {
		public final TextNode node;
		public final int start;
		public final int end;
		public final float y;

		Line(TextNode node, int start, int end, float y) {
			this.node = node;
			this.start = start;
			this.end = end;
			this.y = y;
		}
	}

	public final List<Line> lines = new ArrayList<Line>();
	public final TextPosition start = new TextPosition();
	public final TextPosition end = new TextPosition();
}
