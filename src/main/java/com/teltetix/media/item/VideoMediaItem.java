package com.teltetix.media.item;

/**
 * A video: its stream URL, the page it comes from, title, index text, images and stream type.
 */
public class VideoMediaItem extends MediaItem {
    private final String url;
    private final String page;
    private final String title;
    private final String indexText;
    private final String image;
    private final String image2;
    private final String stream;

    public VideoMediaItem(String url, String page, String title, String indexText, String image, String image2, String stream) {
        this.url = url;
        this.page = page;
        this.title = title;
        this.indexText = indexText;
        this.image = image;
        this.image2 = image2;
        this.stream = stream;
    }

    public String getUrl() {
        return url;
    }

    public String getPage() {
        return page;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getSubtitle() {
        return page;
    }

    @Override
    public String getImage() {
        return image;
    }

    public String getIndexText() {
        return indexText;
    }

    public String getImage2() {
        return image2;
    }

    public String getStream() {
        return stream;
    }
}
