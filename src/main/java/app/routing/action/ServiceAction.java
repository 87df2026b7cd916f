package app.routing.action;

/**
 * A service URL: the script kinds the page asks for and the page function to call when they are in.
 */
public class ServiceAction extends UrlAction {
    private final String[] serviceTypes;
    private final String callbackName;

    public ServiceAction(String[] serviceTypes, String callbackName) {
        this.serviceTypes = serviceTypes;
        this.callbackName = callbackName;
    }

    public String[] getServiceTypes() {
        return serviceTypes;
    }

    public String getCallbackName() {
        return callbackName;
    }
}
