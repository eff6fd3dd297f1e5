package zspace.plus.reader.book;

/**
 * Stand-in for the page engine: a text the reader can open, given either as a string
 * ({@link #setText}) or as a file ({@link #setFilePath}, UTF-8 or GBK).
 */
public class Book {
	/** Value of {@link #state} for a book whose text is not there yet (e.g. not downloaded). */
	public static final int STATE_NO_CONTENT = 4;

	public int state;
	private final String key;
	private String title;
	private String text;
	private String filePath;

	public Book(String key) {
		this.key = key;
	}

	public String getKey() {
		return key;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}
}
