package app.host;

/**
 * The activity that hosts the Wi-Fi setup screens shows and hides one progress indicator for them.
 */
public interface HostActivity {
    void showProgress();

    void hideProgress();
}
