package com.drabelix.reader.internal.task;

import android.content.Context;

import com.lanlemex.util.IOUtil;
import com.drabelix.reader.internal.AppHolder;
import com.drabelix.reader.internal.db.BookCatalogCache;
import com.drabelix.reader.internal.download.DownloadRecord;
import com.drabelix.reader.internal.download.DownloadStore;
import com.drabelix.reader.internal.entity.ShelfBook;
import com.drabelix.reader.internal.reader.book.BookCatalogItem;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Splits a local .txt book into chapters at its headings ("第十二章 …") and stores the catalog
 * (BookCatalog JSON) in BookCatalogCache. Each chapter's position is the byte offset of its
 * heading line in the file and its length runs to the next heading (the last one to the end of
 * the file), the offsets the reader's layout records. The file is read as UTF-8 when it decodes
 * as such, else as GBK. Progress (percent) and the end reach the registry's listeners.
 */
public class ChapterDetectTask extends DownloadRecord implements Runnable {
	public static final String TYPE = "type_detect_chapter";

	private static final Pattern HEADING = Pattern.compile(
			"第[0-9０-９零〇一二两三四五六七八九十百千万]+[章节回卷集部篇].*");
	private static final int MAX_HEADING_LENGTH = 40;

	private transient Context context;
	public ShelfBook book;

	public ChapterDetectTask(Context context, ShelfBook book) {
		super(TYPE);
		this.context = context.getApplicationContext();
		this.book = book;
	}

	@Override
	public String getKey() {
		return book.getBookid();
	}

	@Override
	public void run() {
		DownloadStore registry = AppHolder.getInstance(context).getTaskManager();
		// Null when the file can't be read: no catalog is stored.
		byte[] data = IOUtil.readBytesFromFile(new File(book.getPath()));
		if (data != null) {
			BookCatalogCache.getInstance(context).updateCatalog(book.getBookid(), detectChapters(data, registry));
		}
		finished = true;
		registry.notifyChanged(this);
	}

	private List<BookCatalogItem> detectChapters(byte[] data, DownloadStore registry) {
		Charset charset = isUtf8(data) ? Charset.forName("UTF-8") : Charset.forName("GBK");
		List<BookCatalogItem> chapters = new ArrayList<BookCatalogItem>();
		int lastPercent = 0;
		int lineStart = 0;
		for (int i = 0; i <= data.length; i++) {
			// Byte 10 ends a line in UTF-8 and GBK alike.
			if (i < data.length && data[i] != '\n') continue;
			int end = i;
			if (end > lineStart && data[end - 1] == '\r') end--;
			if (end - lineStart <= MAX_HEADING_LENGTH * 3) {
				String line = new String(data, lineStart, end - lineStart, charset)
						.replace("\uFEFF", "").replace('\u3000', ' ').trim();
				if (line.length() <= MAX_HEADING_LENGTH && HEADING.matcher(line).matches()) {
					BookCatalogItem item = new BookCatalogItem();
					item.setChapterId(String.valueOf(chapters.size() + 1));
					item.setChapterTitle(line);
					item.setPosition(lineStart);
					chapters.add(item);
				}
			}
			lineStart = i + 1;
			int percent = (int) (100L * i / Math.max(1, data.length));
			if (percent > lastPercent) {
				lastPercent = percent;
				registry.notifyProgress(this, percent);
			}
		}
		for (int i = 0; i < chapters.size(); i++) {
			int next = i + 1 < chapters.size() ? chapters.get(i + 1).getPosition() : data.length;
			chapters.get(i).setLength(next - chapters.get(i).getPosition());
		}
		return chapters;
	}

	private static boolean isUtf8(byte[] data) {
		try {
			Charset.forName("UTF-8").newDecoder().onMalformedInput(CodingErrorAction.REPORT)
					.onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(data));
			return true;
		} catch (CharacterCodingException e) {
			return false;
		}
	}
}
