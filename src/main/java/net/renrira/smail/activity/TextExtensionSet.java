package net.renrira.smail.activity;

import java.util.HashSet;

/**
 * File name extensions (lower case, no dot) that FileBroswerActivity shows with the plain text icon.
 */
class TextExtensionSet extends HashSet<String> {
	TextExtensionSet() {
		add("txt");
		add("log");
		add("csv");
		add("xml");
		add("ini");
	}
}
