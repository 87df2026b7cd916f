package net.jalvovia;

import com.koushikdutta.async.http.Headers;

import java.util.List;
import java.util.Map;

/**
 * The headers of a server response; names are matched without regard to case.
 */
public class ResponseHeaders {
    private final Headers headers;

    public ResponseHeaders(Headers headers) {
        this.headers = headers;
    }

    public void set(String name, String value) {
        headers.set(name, value);
    }

    public void add(String name, String value) {
        headers.add(name, value);
    }

    public String get(String name) {
        return headers.get(name);
    }

    public void addAll(Map<String, List<String>> values) {
        headers.addAll(values);
    }
}
