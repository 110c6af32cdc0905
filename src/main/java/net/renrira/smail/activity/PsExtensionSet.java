package net.renrira.smail.activity;

import java.util.HashSet;

/**
 * File name extensions (lower case, no dot) that FileBroswerActivity shows with the Photoshop icon.
 */
class PsExtensionSet extends HashSet<String> {
	PsExtensionSet() {
		add("psd");
		add("ps");
	}
}
