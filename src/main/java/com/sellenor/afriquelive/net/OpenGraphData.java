package com.sellenor.afriquelive.net;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * What a page says about itself in its og: (or twitter:) meta tags.
 */
public class OpenGraphData {

    /**
     * Starts as "" and is never null, since setTitle maps null to "".
     */
    private String title = "";
    private String url;
    private String description;
    private String image;
    private List<String> images = new ArrayList<String>();
    private String imageWidth;
    private String favicon;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = (title == null) ? "" : title;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * The host of the page's url, without a leading "www.", or "" when there is no url.
     */
    public String getDomain() {
        if (url == null) {
            return "";
        }
        String host = Uri.parse(url).getHost();
        if (host == null) {
            return "";
        }
        return host.startsWith("www.") ? host.substring(4) : host;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * The image set with setImage, else the first one added.
     */
    public String getImage() {
        // Even after setImage(null), the first listed image is returned.
        if (image == null && !images.isEmpty()) {
            return images.get(0);
        }
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public List<String> getImages() {
        // Returns the live list, not a copy, so adding to it changes what getImage falls back to.
        return images;
    }

    public void addImage(String image) {
        images.add(image);
    }

    public String getImageWidth() {
        return imageWidth;
    }

    public void setImageWidth(String imageWidth) {
        this.imageWidth = imageWidth;
    }

    public String getFavicon() {
        return favicon;
    }

    public void setFavicon(String favicon) {
        this.favicon = favicon;
    }
}
