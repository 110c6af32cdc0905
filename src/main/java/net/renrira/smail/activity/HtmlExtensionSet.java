package net.renrira.smail.activity;

import java.util.HashSet;

/**
 * File name extensions (lower case, no dot) that FileBroswerActivity shows with the web page icon.
 */
class HtmlExtensionSet extends HashSet<String> {
	HtmlExtensionSet() {
		add("html");
		add("htm");
		add("xhtml");
		add("mht");
	}
}
