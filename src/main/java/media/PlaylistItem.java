package media;

/**
 * One entry of a playlist, as Gson reads it from the JSON keys src, page, title, image, type and
 * index.
 */
public class PlaylistItem {
    private String src;
    private String page;
    private String title;
    private String image;
    private String type;
    private String index;

    public String getSrc() {
        return src;
    }

    public String getPage() {
        return page;
    }

    public void setPage(String page) {
        this.page = page;
    }

    public String getTitle() {
        return title;
    }

    public String getImage() {
        return image;
    }

    public String getType() {
        return type;
    }

    public String getIndex() {
        return index;
    }
}
