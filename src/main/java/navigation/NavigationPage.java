package navigation;

/**
 * A page of the main screen, told when it is shown (it sets the toolbar and refreshes itself).
 */
public interface NavigationPage {
    boolean onPageShown();
}
