package com.drabelix.reader.internal.util;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds a text from pieces; a click listener set after a piece makes that piece a link.
 */
public class LinkTextBuilder {
	private final StringBuilder text = new StringBuilder();
	private final List<Object[]> links = new ArrayList<Object[]>();
	private int lastStart;

	public static LinkTextBuilder create() {
		return new LinkTextBuilder();
	}

	public LinkTextBuilder append(String piece) {
		lastStart = text.length();
		text.append(piece);
		return this;
	}

	/**
	 * Makes the piece appended last a link to the listener.
	 */
	public LinkTextBuilder setClickListener(View.OnClickListener listener) {
		links.add(new Object[] {lastStart, text.length(), listener});
		return this;
	}

	public SpannableString build() {
		SpannableString ss = new SpannableString(text);
		for (Object[] link : links) {
			final View.OnClickListener listener = (View.OnClickListener) link[2];
			ss.setSpan(new ClickableSpan() {
				@Override
				public void onClick(View widget) {
					listener.onClick(widget);
				}
			}, (Integer) link[0], (Integer) link[1], Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return ss;
	}
}
