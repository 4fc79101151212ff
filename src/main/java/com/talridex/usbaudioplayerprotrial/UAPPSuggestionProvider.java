/*
 * Android recent-query suggestion provider, set up in its constructor with a fixed authority that
 * the manifest entry must match.
 */
package com.talridex.usbaudioplayerprotrial;

import android.content.SearchRecentSuggestionsProvider;

public class UAPPSuggestionProvider extends SearchRecentSuggestionsProvider {
    static String getSuggestionAuthority() {
        return "com.talridex.UAPPSuggestionProviderTrial";
    }

    /**
     * DATABASE_MODE_QUERIES stores the query text alone, with no second display line.
     */
    final static int MODE = DATABASE_MODE_QUERIES;

    public UAPPSuggestionProvider() {
        setupSuggestions(getSuggestionAuthority(), MODE);
    }
}
