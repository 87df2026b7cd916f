package body;

/**
 * The body of a request to the local server; a request always has one, even when it sent none.
 */
public class RequestBody {
    private final String contentType;

    public RequestBody(String contentType) {
        this.contentType = contentType;
    }

    public String getContentType() {
        return contentType;
    }
}
