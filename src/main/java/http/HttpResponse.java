/*
 * Exposes a response's header map and body text.
 */
package http;

import java.util.Map;

public interface HttpResponse {
    Map getHeaders();
    String getBody();
}
