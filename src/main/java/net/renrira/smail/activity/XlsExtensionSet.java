package net.renrira.smail.activity;

import java.util.HashSet;

/**
 * File name extensions (lower case, no dot) that FileBroswerActivity shows with the Excel icon.
 */
class XlsExtensionSet extends HashSet<String> {
	XlsExtensionSet() {
		add("xls");
		add("xlsx");
		add("et");
	}
}
