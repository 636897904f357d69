/*
 * Fetches one page with jsoup and collects its Open Graph data into an OpenGraphData; the optional
 * Logger only receives progress messages. The page's own title and location are set first. The og:
 * meta tags in the head then override them in document order.
 */
package com.sellenor.afriquelive.net;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

import java.io.IOException;

/**
 * Reads a page's og: meta tags (title, url, description, image) with jsoup. Build one with
 * new OpenGraph.Builder(url).logger(logger).build(), then call getOpenGraph().
 */
public class OpenGraph {

    private static final String TAG = OpenGraph.class.getSimpleName();
    /**
     * Milliseconds, used by jsoup for both connecting and reading.
     */
    private static final int TIMEOUT = 10000;

    private final String url;
    private final Logger logger;

    private OpenGraph(Builder builder) {
        this.url = builder.url;
        this.logger = builder.logger;
    }

    /**
     * Loads the page and returns its Open Graph data. The page title and the page url stand in
     * for a missing og:title and og:url.
     */
    public OpenGraphData getOpenGraph() throws IOException {
        log("loading " + url);
        // Network failures and, by jsoup's default, non-2xx responses reach the caller as
        // IOException.
        Document doc = Jsoup.connect(url).timeout(TIMEOUT).get();

        OpenGraphData data = new OpenGraphData();
        data.setTitle(doc.title());
        data.setUrl(doc.location());

        // The rel must contain icon as a whole space-separated token, in any case. "icon" and
        // "shortcut icon" match and "apple-touch-icon" does not; the first match wins.
        Element favicon = doc.head().select("link[rel~=(?i)^(.*\\s|)icon(|\\s.*)$]").first();
        if (favicon != null) {
            data.setFavicon(favicon.attr("abs:href"));
        }

        // A repeated og:title, og:url or og:description overwrites the earlier one. og:image:width
        // is not tied to a particular image, so the last one wins.
        for (Element meta : doc.head().select("meta[property^=og:]")) {
            String content = meta.attr("content");
            switch (meta.attr("property")) {
                case "og:title":
                    data.setTitle(content);
                    break;
                case "og:url":
                    data.setUrl(meta.attr("abs:content"));
                    break;
                case "og:description":
                    data.setDescription(content);
                    break;
                case "og:image":
                    String image = meta.attr("abs:content");
                    // The first og:image becomes the main image, and every og:image, the first
                    // included, goes into the list.
                    if (data.getImages().isEmpty()) {
                        data.setImage(image);
                    }
                    data.addImage(image);
                    break;
                case "og:image:width":
                    data.setImageWidth(content);
                    break;
            }
        }
        log("read " + data.getTitle() + " " + data.getImage());
        return data;
    }

    private void log(String message) {
        if (logger != null) {
            logger.log(TAG, message);
        }
    }

    public interface Logger {
        void log(String tag, String message);
    }

    public static class Builder {
        private final String url;
        private Logger logger;

        public Builder(String url) {
            this.url = url;
        }

        public Builder logger(Logger logger) {
            this.logger = logger;
            return this;
        }

        public OpenGraph build() {
            return new OpenGraph(this);
        }
    }
}
