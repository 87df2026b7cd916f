package ads;

/**
 * An ad a web page asks for (Gson, from the page's JSON): type "reward" or "interstitial", source
 * "admob" or "dfp", the ad unit, whether it was loaded before, and the last status reported back.
 */
public class NativeAd {
    private String type;
    private String source;
    private String adID;
    private String skipLoading;
    private String status;

    public String getType() {
        return type;
    }

    public String getSource() {
        return source;
    }

    public String getAdID() {
        return adID;
    }

    public String getSkipLoading() {
        return skipLoading;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
