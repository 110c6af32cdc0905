package net.renrira.smail.activity;

import java.util.HashSet;

/**
 * File name extensions (lower case, no dot) that FileBroswerActivity shows with the compressed archive icon.
 */
class CompressExtensionSet extends HashSet<String> {
	CompressExtensionSet() {
		add("zip");
		add("rar");
		add("7z");
		add("tar");
		add("gz");
		add("bz2");
		add("jar");
	}
}
