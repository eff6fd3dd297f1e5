package com.drabelix.reader.internal.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.iflytek.cloud.SpeechConstant;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechSynthesizer;
import com.iflytek.cloud.SynthesizerListener;
import com.drabelix.reader.internal.AppHelper;
import com.drabelix.reader.internal.reader.impl.ReaderView;

import java.util.ArrayList;
import java.util.List;

import zspace.plus.reader.Page;
import zspace.plus.reader.view.TextPageView;

/**
 * Reads the book aloud with the speech engine: the page shown, then the next one, turning the
 * pages as it goes, until it is stopped or the book ends.
 */
public class SpeakHelper implements SynthesizerListener {
	/** How long to wait for a page whose text is still being fetched. */
	private static final long WAIT_MILLIS = 1000;

	private final ReaderView readerView;
	private final TextPageView pageView;
	private final SpeechSynthesizer synthesizer;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private boolean speaking;
	private final Runnable speakTask = new Runnable() {
		@Override
		public void run() {
			speakPage();
		}
	};

	public SpeakHelper(Context context, ReaderView readerView, TextPageView pageView) {
		this.readerView = readerView;
		this.pageView = pageView;
		synthesizer = SpeechSynthesizer.createSynthesizer(context);
		setSpeed(AppHelper.getSpeakSpeed(context));
		setSpeaker(AppHelper.getSpeaker(context));
	}

	public boolean isSpeaking() {
		return speaking;
	}

	public void start() {
		speaking = true;
		speakPage();
	}

	public void stop() {
		speaking = false;
		handler.removeCallbacks(speakTask);
		synthesizer.stopSpeaking();
	}

	public void release() {
		stop();
		synthesizer.destroy();
	}

	/** speed is 1 (slowest) to 10 (fastest). */
	public void setSpeed(int speed) {
		synthesizer.setParameter(SpeechConstant.SPEED, String.valueOf(Math.max(1, Math.min(speed, 10)) * 10));
	}

	public void setSpeaker(String id) {
		synthesizer.setParameter(SpeechConstant.VOICE_NAME, id);
	}

	public List<SpeakerItem> getSpeakers() {
		List<SpeakerItem> speakers = new ArrayList<SpeakerItem>();
		speakers.add(new SpeakerItem("xiaoyan", "小燕"));
		speakers.add(new SpeakerItem("xiaoyu", "小宇"));
		return speakers;
	}

	private void speakPage() {
		if (!speaking) return;
		Page page = readerView.getCurrentPage();
		if (page == null) {
			// the page's text is not there yet (e.g. its chapter is being fetched)
			handler.postDelayed(speakTask, WAIT_MILLIS);
			return;
		}
		StringBuilder text = new StringBuilder();
		Page.Line previous = null;
		for (Page.Line line : page.lines) {
			if (previous != null && previous.node != line.node) text.append('\n');
			text.append(line.node.chars, line.start, line.end - line.start);
			previous = line;
		}
		synthesizer.startSpeaking(text.toString(), this);
	}

	@Override
	public void onSpeakBegin() {
	}

	@Override
	public void onSpeakProgress(int percent, int beginPos, int endPos) {
	}

	@Override
	public void onCompleted(SpeechError error) {
		if (!speaking) return;
		if (readerView.flipTo(Page.PageIndex.next)) {
			pageView.refresh();
			speakPage();
		} else {
			stop();
		}
	}
}
