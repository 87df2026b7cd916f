/*
 * Holds a video for the now-playing views: the stream URL and source page can be read back, and
 * the title and image are shown.
 */
package com.teltetix.media.item;

/**
 * A video: its stream URL, the page it comes from, title and image.
 */
public class VideoMediaItem extends MediaItem {
    private final String url;
    private final String page;
    private final String title;
    private final String image;

    public VideoMediaItem(String url, String page, String title, String indexText, String image, String image2, String type) {
        this.url = url;
        this.page = page;
        this.title = title;
        this.image = image;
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
}
