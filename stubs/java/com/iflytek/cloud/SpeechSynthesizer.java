package com.iflytek.cloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the iFlytek speech synthesizer. No sound is made: each text is reported as spoken
 * (begin, progress, completed on the main looper), taking a time that grows with the text's
 * length and falls with the speed, so that reading aloud moves on page by page.
 */
public class SpeechSynthesizer {
	/** Progress is reported in this many steps at most. */
	private static final int STEPS = 10;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private int speed = 50;

	private String text;
	private SynthesizerListener listener;
	private int spoken;
	private boolean speaking;

	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			if (!speaking) return;
			int begin = spoken;
			spoken = Math.min(text.length(), spoken + stepLength());
			listener.onSpeakProgress(spoken * 100 / text.length(), begin, spoken);
			if (spoken < text.length()) {
				handler.postDelayed(this, stepMillis());
			} else {
				speaking = false;
				listener.onCompleted(null);
			}
		}
	};

	private SpeechSynthesizer() {
	}

	public static SpeechSynthesizer createSynthesizer(Context context) {
		return new SpeechSynthesizer();
	}

	/** Takes {@link SpeechConstant#SPEED} and {@link SpeechConstant#VOICE_NAME}; other keys are refused. */
	public boolean setParameter(String key, String value) {
		if (SpeechConstant.SPEED.equals(key)) {
			try {
				speed = Math.max(0, Math.min(100, Integer.parseInt(value)));
				return true;
			} catch (NumberFormatException e) {
				return false;
			}
		}
		// the stand-in has one voice, which stands for any name
		return SpeechConstant.VOICE_NAME.equals(key);
	}

	/** Stops what is being spoken and starts on text. Returns 0, or the error code for empty text. */
	public int startSpeaking(String newText, final SynthesizerListener newListener) {
		stopSpeaking();
		if (newText == null || newText.length() == 0) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					newListener.onCompleted(new SpeechError(SpeechError.ERROR_EMPTY_TEXT, "empty text"));
				}
			});
			return SpeechError.ERROR_EMPTY_TEXT;
		}
		text = newText;
		listener = newListener;
		spoken = 0;
		speaking = true;
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (speaking && listener == newListener) newListener.onSpeakBegin();
			}
		});
		handler.postDelayed(tick, stepMillis());
		return 0;
	}

	public void stopSpeaking() {
		speaking = false;
		handler.removeCallbacks(tick);
	}

	/** True from startSpeaking until the text is done or stopSpeaking is called. */
	public boolean isSpeaking() {
		return speaking;
	}

	public boolean destroy() {
		stopSpeaking();
		listener = null;
		return true;
	}

	private int stepLength() {
		return Math.max(1, (text.length() + STEPS - 1) / STEPS);
	}

	/** Speed 50 speaks 7 chars a second; speed 0 speaks 2, speed 100 speaks 12. */
	private long stepMillis() {
		int charsPerSecond = 2 + speed / 10;
		return Math.min(text.length(), stepLength()) * 1000L / charsPerSecond;
	}
}
