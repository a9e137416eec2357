package com.belmetor.squidvpn.browser.utils;

import android.net.Uri;

import java.util.regex.Pattern;

public class UrlUtils {
    /**
     * Where a keyword that is no address is searched.
     */
    private static final String SEARCH_URL = "https://www.google.com/search?q=";
    private static final Pattern URL = Pattern.compile(
            "^(https?://)?(localhost|[\\w-]+(\\.[\\w-]+)+|\\d{1,3}(\\.\\d{1,3}){3})(:\\d{1,5})?([/?#]\\S*)?$", Pattern.CASE_INSENSITIVE);

    public static boolean isUrl(String text) {
        return text != null && URL.matcher(text.trim()).matches();
    }

    /**
     * An address as it is, with http:// when it has no scheme; anything else as a search.
     */
    public static String getUrl(String keyword) {
        String text = keyword.trim();
        if (isUrl(text)) {
            return text.matches("(?i)^https?://.*") ? text : "http://" + text;
        }
        return SEARCH_URL + Uri.encode(text);
    }
}
