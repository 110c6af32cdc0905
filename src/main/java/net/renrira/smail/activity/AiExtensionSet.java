package net.renrira.smail.activity;

import java.util.HashSet;

/**
 * File name extensions (lower case, no dot) that FileBroswerActivity shows with the Illustrator icon.
 */
class AiExtensionSet extends HashSet<String> {
	AiExtensionSet() {
		add("ai");
	}
}
