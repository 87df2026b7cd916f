package com.teltetix.media.item;

/**
 * Something that plays: what the now-playing views show of it.
 */
public abstract class MediaItem {
    public abstract String getTitle();

    public abstract String getSubtitle();

    public abstract String getImage();
}
