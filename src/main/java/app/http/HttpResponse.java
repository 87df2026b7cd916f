/*
 * Read-only view of a reply: header map and body text.
 */
package app.http;

import java.util.Map;

public interface HttpResponse {
    Map getHeaders();

    String getBody();
}
