package net.renrira.smail.activity;

import java.util.HashSet;

/**
 * File name extensions (lower case, no dot) that FileBroswerActivity shows with the Word document icon.
 */
class WordExtensionSet extends HashSet<String> {
	WordExtensionSet() {
		add("doc");
		add("docx");
		add("wps");
		add("rtf");
	}
}
