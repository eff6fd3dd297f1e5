package com.iflytek.cloud;

/**
 * Stand-in for the iFlytek speech SDK's synthesizer listener. All calls come on the main looper.
 */
public interface SynthesizerListener {
	void onSpeakBegin();

	/** percent of the text spoken so far; beginPos and endPos are the chars being spoken now. */
	void onSpeakProgress(int percent, int beginPos, int endPos);

	/** error is null when the whole text was spoken. Not called after stopSpeaking. */
	void onCompleted(SpeechError error);
}
