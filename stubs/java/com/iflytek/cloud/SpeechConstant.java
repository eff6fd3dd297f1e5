package com.iflytek.cloud;

/**
 * Stand-in for the iFlytek speech SDK's parameter names, as the stand-in synthesizer reads them.
 */
public class SpeechConstant {
	/** Speaking speed, "0" to "100"; 50 when unset. */
	public static final String SPEED = "speed";
	/** Name of the voice; the stand-in has one voice, which any name selects. */
	public static final String VOICE_NAME = "voice_name";
}
