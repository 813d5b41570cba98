package com.dorrevik.data.to.msgv2;

/**
 * A message: category (112, 113, 8888 ...), texts, link, and for media type 1 (audio) or 2 (file)
 * the media URL and size; time in ms.
 */
public class MsgContentTO {
    private long id;
    private String msgKey;
    private int category;
    private String title;
    private String content;
    private String link;
    private int mediaType;
    private String mediaUrl;
    private long size;
    private long time;

    public long getId() {
        return id;
    }

    public String getMsgKey() {
        return msgKey;
    }

    public int getCategory() {
        return category;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public String getLink() {
        return link;
    }

    public int getMediaType() {
        return mediaType;
    }

    public String getMediaUrl() {
        return mediaUrl;
    }

    public long getSize() {
        return size;
    }

    public long getTime() {
        return time;
    }
}
