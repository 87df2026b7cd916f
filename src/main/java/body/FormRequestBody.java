package body;

import net.jalvovia.QueryParams;

public class FormRequestBody extends RequestBody {
    private final QueryParams form;

    public FormRequestBody(String contentType, QueryParams form) {
        super(contentType);
        this.form = form;
    }

    public QueryParams get() {
        return form;
    }
}
