package zspace.plus.reader.layout.text;

/**
 * Stand-in for the page engine: what the reader shows now. {@link #state} is 0 with nothing open,
 * 1 while the chapter waits for the view's size, 4 when it has no content, 5 when the page is laid
 * out ({@link #start} and {@link #end} bound its text).
 */
public class ReaderPageState {
	public static final int STATE_NONE = 0;
	public static final int STATE_WAITING = 1;
	public static final int STATE_NO_CONTENT = 4;
	public static final int STATE_READY = 5;

	public int state;
	public TextChapter chapter;
	public TextPosition start;
	public TextPosition end;
}
