package net.renrira.smail.activity;

import java.util.HashSet;

/**
 * File name extensions (lower case, no dot) that FileBroswerActivity shows with the PDF icon.
 */
class PdfExtensionSet extends HashSet<String> {
	PdfExtensionSet() {
		add("pdf");
	}
}
