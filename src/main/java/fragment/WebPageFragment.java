package fragment;

/**
 * A page holding a CustomWebView: told when its web view has been scrolled past its edge, so the
 * pager around it may take the swipe.
 */
public interface WebPageFragment {
    void setOverScrolled(boolean overScrolled);
}
