package com.iflytek.cloud;

/**
 * Stand-in for the iFlytek speech SDK's error: a code and a description.
 */
public class SpeechError {
	/** The text handed to the synthesizer was empty. */
	public static final int ERROR_EMPTY_TEXT = 1;

	private final int errorCode;
	private final String description;

	public SpeechError(int errorCode, String description) {
		this.errorCode = errorCode;
		this.description = description;
	}
}
