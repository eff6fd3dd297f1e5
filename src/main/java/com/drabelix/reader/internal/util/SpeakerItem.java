package com.drabelix.reader.internal.util;

/**
 * A voice that reading aloud can use: the engine's name for it and the name shown.
 */
public class SpeakerItem {
	public String id;
	public String name;

	public SpeakerItem(String id, String name) {
		this.id = id;
		this.name = name;
	}
}
