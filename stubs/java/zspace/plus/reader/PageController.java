package zspace.plus.reader;

import android.content.Context;

import zspace.plus.reader.view.TextPageView;

/**
 * Stand-in for the page engine: joins the page view (drawing, touch) to the reader (text, layout)
 * and holds the style and the page-turn animation they share.
 */
public class PageController {
	public final TextStyle style;
	Reader reader;
	TextPageView pageView;
	private Page.Animation animation = Page.Animation.slide;

	public PageController(Context context) {
		style = new TextStyle(context);
	}

	public void setPageView(TextPageView pageView) {
		this.pageView = pageView;
		pageView.setController(this);
	}

	public void setReader(Reader reader) {
		this.reader = reader;
		reader.controller = this;
		reader.relayout();
	}

	public void setAnimation(Page.Animation animation) {
		this.animation = animation;
	}

	public Page.Animation getAnimation() {
		return animation;
	}

	public Reader getReader() {
		return reader;
	}
}
