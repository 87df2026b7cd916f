/*
 * Common contract for ad controllers: preload an ad, then display it.
 */
package ads;

public interface AdController {
    public void displayAd(boolean alreadyLoaded);

    public void loadAd();
}
