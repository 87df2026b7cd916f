/*
 * The body ServerRequest.getBody gives for url-encoded forms, with their content type.
 */
package httpbody;

import body.FormRequestBody;

import net.jalvovia.QueryParams;

public class FormBody extends FormRequestBody {
    public FormBody(String contentType, QueryParams form) {
        super(contentType, form);
    }
}
