/*
 * Compiles the pattern on every call and returns capture group 1, so the regex passed in must
 * define at least one group.
 */
package com.beltefen.forinstagrall.Utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Source {

    /**
     * Returns the first group of the first match of regex in html, or "" when nothing matches.
     */
    public static String getURL(String html, String regex) {
        Matcher matcher = Pattern.compile(regex).matcher(html);
        return matcher.find() ? matcher.group(1) : "";
    }
}
