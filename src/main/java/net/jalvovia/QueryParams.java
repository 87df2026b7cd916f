/*
 * Multimap from parameter names to ordered value lists, with names kept in first-insertion order.
 * It parses query strings, form bodies and semicolon-separated parameter lists. Every parse
 * variant funnels into parse, and they differ only in separator, quote stripping and decoder.
 * Iteration yields one NameValuePair per stored value.
 */
package net.jalvovia;

import android.net.Uri;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class QueryParams extends LinkedHashMap<String, List<String>> implements Iterable<NameValuePair> {

    public interface Decoder {
        String decode(String encoded);
    }

    public static QueryParams parse(String paramString, String separator, boolean stripQuote,
                                    Decoder decoder) {
        QueryParams params = new QueryParams();
        if (paramString == null) {
            return params;
        }
        // The separator is used as a regex by split. An empty input gives one entry with an empty
        // name and a null value, while null returns an empty map.
        String[] paramArray = paramString.split(separator);
        for (String currentParam : paramArray) {
            // The limit of 2 keeps later '=' in the value: "k=a=b" gives name k, value "a=b";
            // "flag" with no '=' gives a null value.
            String paramParts[] = currentParam.split("=", 2);
            // Only the name is trimmed; the value keeps its surrounding spaces.
            String name = paramParts[0].trim();
            String val = null;
            if (paramParts.length > 1) {
                val = paramParts[1];
            }

            // Quotes are stripped before decoding: for example charset="utf-8" stores utf-8.
            if (stripQuote) {
                // strip quotes
                if (val != null && val.endsWith("\"") && val.startsWith("\"")) {
                    val = val.substring(1, val.length() - 1);
                }
            }
            if (decoder != null) {
                name = decoder.decode(name);
                if (val != null) {
                    val = decoder.decode(val);
                }
            }
            // add keeps duplicates in order: "a=1&a=2" yields a -> [1, 2].
            params.add(name, val);
        }
        return params;
    }

    private static final Decoder uriDecoder = new Decoder() {
        @Override
        public String decode(String encoded) {
            // Uri.decode leaves '+' as is, so "a+b" stays "a+b" here.
            return Uri.decode(encoded);
        }
    };

    public static QueryParams parseUriEncoded(String paramString) {
        return parse(paramString, "&", false, uriDecoder);
    }

    public static QueryParams parseSemicolonSeparated(String paramString) {
        return parse(paramString, ";", true, null);
    }

    private static final Decoder urlDecoder = new Decoder() {
        @Override
        public String decode(String encoded) {
            // URLDecoder turns '+' into a space, so "a+b" becomes "a b" here.
            return URLDecoder.decode(encoded);
        }
    };

    public static QueryParams parseUrlEncoded(String paramString) {
        return parse(paramString, "&", false, urlDecoder);
    }

    public QueryParams(QueryParams query) {
        super();
        // putAll copies the map entries, so the value lists are the same objects as in the source,
        // and adding through one instance shows in the other.
        this.putAll(query);
    }

    public QueryParams() {
        super();
    }

    public void add(String key, String value) {
        List<String> valueList = this.get(key);
        if (valueList == null) {
            valueList = createValueList();
            put(key, valueList);
        }
        valueList.add(value);
    }

    /**
     * Returns null for an absent key or an empty list, and also when the first stored value is
     * itself null, as for a name with no '='.
     */
    public String first(String key) {
        List<String> values = get(key);
        if (values == null || values.size() == 0) {
            return null;
        }
        return values.get(0);
    }

    /**
     * Used by both add and set, so a subclass can choose the list type for every key.
     */
    protected List<String> createValueList() {
        return new ArrayList<>();
    }

    /**
     * Replaces all existing values: after set("a", "3"), a previous [1, 2] becomes [3].
     */
    public void set(String name, String value) {
        List<String> values = createValueList();
        values.add(value);
        put(name, values);
    }

    @Override
    public Iterator<NameValuePair> iterator() {
        // The pairs are gathered into a new list first, so changing the map during iteration does
        // not affect an iterator already returned.
        List<NameValuePair> formParamList = new ArrayList<>();
        for (String name : keySet()) {
            for (String value : get(name)) {
                formParamList.add(new BasicNameValuePair(name, value));
            }
        }
        return formParamList.iterator();
    }
}
