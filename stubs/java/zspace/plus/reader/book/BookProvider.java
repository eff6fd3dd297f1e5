package zspace.plus.reader.book;

/**
 * Stand-in for the page engine: hands the reader the books (chapters) before and after the one
 * it shows, so that turning pages goes on across chapters.
 */
public interface BookProvider {
	boolean hasNeighbor(Book book, boolean next);

	Book getNeighbor(Book book, boolean next);

	void close();
}
