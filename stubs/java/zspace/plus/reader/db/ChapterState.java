package zspace.plus.reader.db;

/**
 * Stand-in for the page engine: whether a chapter's text is stored in a {@link ChapterTable}.
 */
public class ChapterState {
	public static final int STATE_EMPTY = 0;
	public static final int STATE_STORED = 1;

	public final String chapterId;
	public final int state;

	public ChapterState(String chapterId, int state) {
		this.chapterId = chapterId;
		this.state = state;
	}
}
