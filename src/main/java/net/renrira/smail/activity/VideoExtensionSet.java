package net.renrira.smail.activity;

import java.util.HashSet;

/**
 * File name extensions (lower case, no dot) that FileBroswerActivity shows with the video icon.
 */
class VideoExtensionSet extends HashSet<String> {
	VideoExtensionSet() {
		add("mp4");
		add("avi");
		add("3gp");
		add("rmvb");
		add("rm");
		add("mkv");
		add("wmv");
		add("mov");
		add("flv");
		add("mpg");
		add("mpeg");
	}
}
