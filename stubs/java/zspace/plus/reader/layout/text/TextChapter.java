package zspace.plus.reader.layout.text;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import zspace.plus.reader.book.Book;

/**
 * Stand-in for the page engine: a book's text split into paragraphs at its line breaks, each
 * with the byte offset of its first char in the source (the file's bytes, or the UTF-8 bytes of
 * a text), so that saved places and catalog positions find it again. Blank lines are left out.
 */
public class TextChapter {
	public final Book book;
	public final List<TextNode> nodes = new ArrayList<TextNode>();

	private TextChapter(Book book) {
		this.book = book;
	}

	/** Reads the book's text or file; a book without content (or an unreadable file) has no paragraphs. */
	public static TextChapter load(Book book) {
		TextChapter chapter = new TextChapter(book);
		byte[] data = null;
		if (book.state != Book.STATE_NO_CONTENT) {
			if (book.getFilePath() != null) {
				try {
					data = readFile(new File(book.getFilePath()));
				} catch (IOException e) {
					data = null;
				}
			} else if (book.getText() != null) {
				data = book.getText().getBytes(StandardCharsets.UTF_8);
			}
		}
		if (data != null) chapter.split(data, isUtf8(data) ? StandardCharsets.UTF_8 : Charset.forName("GBK"));
		return chapter;
	}

	private static byte[] readFile(File file) throws IOException {
		InputStream in = new FileInputStream(file);
		try {
			byte[] data = new byte[(int) file.length()];
			int read = 0;
			while (read < data.length) {
				int n = in.read(data, read, data.length - read);
				if (n < 0) break;
				read += n;
			}
			return data;
		} finally {
			in.close();
		}
	}

	private static boolean isUtf8(byte[] data) {
		try {
			StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
					.onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(data));
			return true;
		} catch (CharacterCodingException e) {
			return false;
		}
	}

	/** Byte 10 ends a line in UTF-8 and GBK alike (it is never part of a multi-byte char). */
	private void split(byte[] data, Charset charset) {
		int lineStart = 0;
		for (int i = 0; i <= data.length; i++) {
			if (i < data.length && data[i] != '\n') continue;
			int end = i;
			if (end > lineStart && data[end - 1] == '\r') end--;
			String line = new String(data, lineStart, end - lineStart, charset);
			if (lineStart == 0 && line.startsWith("\uFEFF")) line = line.substring(1);
			if (!isBlank(line)) nodes.add(new TextNode(line.toCharArray(), lineStart, nodes.size()));
			lineStart = i + 1;
		}
	}

	private static boolean isBlank(String line) {
		for (int i = 0; i < line.length(); i++) {
			if (!Character.isWhitespace(line.charAt(i))) return false;
		}
		return true;
	}

	/**
	 * The place of at: the last paragraph that starts at or before its byte offset, and its char
	 * offset when the paragraph starts right there. The chapter's start for null; invalid when
	 * there are no paragraphs.
	 */
	public TextPosition find(ByteIndex at) {
		if (nodes.isEmpty()) return new TextPosition(this, null, 0);
		TextNode node = nodes.get(0);
		if (at == null) return new TextPosition(this, node, 0);
		for (TextNode each : nodes) {
			if (each.byteIndex > at.byteIndex) break;
			node = each;
		}
		int charIndex = node.byteIndex == at.byteIndex ? Math.max(0, Math.min(at.charIndex, node.length())) : 0;
		return new TextPosition(this, node, charIndex);
	}

	/** The start of the last paragraph; invalid when there are none. */
	public TextPosition lastParagraph() {
		return new TextPosition(this, nodes.isEmpty() ? null : nodes.get(nodes.size() - 1), 0);
	}
}
