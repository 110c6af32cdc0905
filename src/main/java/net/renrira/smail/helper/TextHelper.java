package net.renrira.smail.helper;

import android.text.Html;

/**
 * Text shown from string resources that carry simple HTML markup.
 */
public class TextHelper {
    public static CharSequence formatText(String text) {
        return Html.fromHtml(text);
    }
}
