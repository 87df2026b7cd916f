package body;

/**
 * A text request body, sent as text/plain.
 */
public class StringBody extends com.koushikdutta.async.http.body.StringBody {
    public StringBody(String text) {
        super(text);
    }
}
