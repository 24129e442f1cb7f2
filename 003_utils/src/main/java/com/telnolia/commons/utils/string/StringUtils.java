package com.telnolia.commons.utils.string;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * Escapes and unescapes the five XML entities (&amp;amp; &amp;lt; &amp;gt; &amp;quot; &amp;apos;).
 */
public final class StringUtils {

    private StringUtils() {

    }

    public static String escapeXml(String text) {
        return StringEscapeUtils.escapeXml10(text);
    }

    public static String unescapeXml(String text) {
        return StringEscapeUtils.unescapeXml(text);
    }
}
