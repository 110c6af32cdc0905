/*
 * Collects every value of a query parameter from a URI, matching the name without regard to case.
 * Names come from Uri.getQueryParameterNames on Honeycomb and later, or from a regex split cached
 * in queryNames on older versions.
 */
package net.renrira.smail.activity;

import android.annotation.TargetApi;
import android.net.Uri;
import android.os.Build;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Parses loosely a URI, returning all query parameters including those with
 * no value.
 *
 */
class UriQueryParser {

    private final Uri uri;

    private Set<String> queryNames;

    public UriQueryParser(Uri uri) {
        this.uri = uri;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private Set<String> queryParameterNames() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            return uri.getQueryParameterNames();
        } else {
            return parseQueryNames();
        }
    }

    private Set<String> parseQueryNames() {
        if (queryNames == null) {
            String query = uri.getQuery();
            // Splits on a name's =value followed by & or the end, or on a bare &, so to=a&cc=b&bcc
            // gives to, cc and bcc; no query gives no names.
            String[] parts = (query == null) ? new String[0] : query.split("(=[^&]*(&|$))|&");
            Set<String> parts2 = new HashSet<String>();
            Collections.addAll(parts2, parts);
            queryNames = parts2;
        }

        return queryNames;
    }

    public List<String> getQueryParameters(String param) {
        List<String> queryParameters = new ArrayList<String>();

        Set<String> queryNames = queryParameterNames();
        // Names differing only in case are each looked up, so to=a&TO=b yields a and b for "to".
        for (String queryName : queryNames) {
            if (queryName.equalsIgnoreCase(param)) {
                queryParameters.addAll(uri.getQueryParameters(queryName));
            }
        }

        return queryParameters;
    }

}
