package net.renrira.smail.activity;

import java.util.HashSet;

/**
 * File name extensions (lower case, no dot) that FileBroswerActivity shows with the PowerPoint icon.
 */
class PptExtensionSet extends HashSet<String> {
	PptExtensionSet() {
		add("ppt");
		add("pptx");
		add("pps");
	}
}
