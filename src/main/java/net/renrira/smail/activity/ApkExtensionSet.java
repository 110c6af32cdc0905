package net.renrira.smail.activity;

import java.util.HashSet;

/**
 * File name extensions (lower case, no dot) that FileBroswerActivity shows with the Android package icon.
 */
class ApkExtensionSet extends HashSet<String> {
	ApkExtensionSet() {
		add("apk");
	}
}
