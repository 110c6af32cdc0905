package net.renrira.smail.activity;

import java.util.HashSet;

/**
 * File name extensions (lower case, no dot) that FileBroswerActivity shows with the image icon.
 */
class ImageExtensionSet extends HashSet<String> {
	ImageExtensionSet() {
		add("jpg");
		add("jpeg");
		add("png");
		add("gif");
		add("bmp");
		add("webp");
	}
}
