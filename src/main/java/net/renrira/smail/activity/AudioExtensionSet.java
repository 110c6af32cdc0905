package net.renrira.smail.activity;

import java.util.HashSet;

/**
 * File name extensions (lower case, no dot) that FileBroswerActivity shows with the audio icon.
 */
class AudioExtensionSet extends HashSet<String> {
	AudioExtensionSet() {
		add("mp3");
		add("wav");
		add("wma");
		add("aac");
		add("amr");
		add("ogg");
		add("m4a");
		add("flac");
		add("mid");
		add("ape");
	}
}
