package zspace.plus.reader;

/**
 * Stand-in for the page engine: what the reader and the page view report to the app.
 * Events: 1 centre tap (open the menu), 2 reader error (the opened book has no content),
 * 4 user activity (a page turned by the user), 5 already on the last page, 6 already on the first
 * page.
 */
public interface ReaderCallback {
	void onReaderAction(int event);
}
