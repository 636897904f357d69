/*
 * Downloads a feed over the shared OkHttp client and turns it into a list of string maps, one per
 * article, each also carrying the feed-level values (source title, subtitle, logo, favicon,
 * encoding). The fetch reports its outcome through a MutableInt status. The parse reads a document
 * with a channel element as RSS and one with a feed element as Atom. Small helpers do the per-item
 * work: child and childText look only at direct children, linkHref picks Atom links, faviconOf
 * derives the site icon and parseDate tries a fixed list of patterns.
 */
package com.sellenor.afriquelive.net;

import android.content.Context;
import android.net.Uri;

import com.sellenor.afriquelive.utils.MutableInt;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Parser;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.nio.charset.Charset;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Reads an RSS 2.0 or Atom feed from its URL into one row per article, with the keys the feed
 * store and the article screens read: title, link, description, description_short, pubdate,
 * timestamp, image, media, maintitle, subtitle, logo, favicon, encoding.
 */
public class FeedReader {

    /** Status given when the feed did not answer in time (callers retry later with a longer timeout). */
    public static final int STATUS_TIMEOUT = 800;

    private static final int SHORT_DESCRIPTION_LENGTH = 200;
    /**
     * Order matters because parseDate accepts the first pattern that matches a prefix of the text,
     * so the fuller forms come first and the date-only form comes last.
     */
    private static final String[] DATE_FORMATS = {
            "EEE, dd MMM yyyy HH:mm:ss Z", "EEE, dd MMM yyyy HH:mm:ss zzz", "EEE, dd MMM yyyy HH:mm Z",
            "dd MMM yyyy HH:mm:ss Z", "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
            "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd"
    };

    private Context mContext;

    public FeedReader(Context context) {
        mContext = context;
    }

    public ArrayList<HashMap<String, String>> read(String url, String name, String encoding) {
        // The fresh MutableInt is dropped, so this overload gives no status and keeps the client's
        // own timeouts.
        return read(url, name, encoding, null, new MutableInt(0), 0);
    }

    public ArrayList<HashMap<String, String>> read(String url, String name, String encoding,
            String hash, MutableInt status) {
        return read(url, name, encoding, hash, status, 0);
    }

    /**
     * Fetches and parses the feed. status gets the HTTP status, or STATUS_TIMEOUT when the server
     * did not answer in time. Returns null when the feed could not be read, else its articles
     * (maybe none). name, when given, is the source name used as maintitle; encoding, when given,
     * overrides the charset the server or the document declares; timeout is in milliseconds
     * (0 keeps the client's own).
     */
    public ArrayList<HashMap<String, String>> read(String url, String name, String encoding,
            String hash, MutableInt status, int timeout) {
        if (url == null || url.equals("")) {
            return null;
        }
        OkHttpClient client = FeedAgent.getOkHttpClient();
        // newBuilder gives a client that shares the base client's connection pool and dispatcher,
        // so only the two timeouts differ.
        if (timeout > 0) {
            client = client.newBuilder()
                    .connectTimeout(timeout, TimeUnit.MILLISECONDS)
                    .readTimeout(timeout, TimeUnit.MILLISECONDS)
                    .build();
        }

        Document doc;
        try {
            Response response = client.newCall(new Request.Builder().url(url).build()).execute();
            // status must not be null here. It is written before the success check, so a 404
            // returns null with status still 404.
            status.value = response.code();
            try {
                if (!response.isSuccessful()) {
                    return null;
                }
                // An explicit encoding wins over the Content-Type charset. When both are missing,
                // charset stays null and Jsoup detects it from the document itself.
                String charset = encoding;
                MediaType type = response.body().contentType();
                if (charset == null && type != null && type.charset() != null) {
                    charset = type.charset().name();
                }
                InputStream in = response.body().byteStream();
                // The whole body is parsed before the finally block closes the response.
                doc = Jsoup.parse(in, charset, url, Parser.xmlParser());
            } finally {
                response.close();
            }
        } catch (SocketTimeoutException e) {
            status.value = STATUS_TIMEOUT;
            return null;
        } catch (IOException | IllegalArgumentException e) {
            // Other I/O failures and malformed URLs leave status as it was, for example the 0 from
            // the short overload.
            return null;
        }

        Charset charset = doc.outputSettings().charset();
        // The reported encoding is the caller's override if one was given, else the charset of the
        // parsed document.
        String docEncoding = (encoding != null) ? encoding : charset.name();

        // selectFirst searches all descendants, so an RSS channel is found wherever it sits. Only
        // when there is none is the document read as Atom.
        Element channel = doc.selectFirst("channel");
        boolean atom = false;
        if (channel == null) {
            channel = doc.selectFirst("feed");
            atom = true;
        }
        if (channel == null) {
            return null;
        }

        // A non-empty source name passed in replaces the feed's own title.
        String maintitle = (name != null && !name.equals("")) ? name : childText(channel, "title");
        String subtitle = childText(channel, atom ? "subtitle" : "description");
        String siteLink = atom ? linkHref(channel) : childText(channel, "link");
        String logo;
        if (atom) {
            logo = childText(channel, "logo");
            if (logo.equals("")) {
                logo = childText(channel, "icon");
            }
        } else {
            Element image = child(channel, "image");
            logo = (image != null) ? childText(image, "url") : "";
        }
        String favicon = faviconOf(siteLink.equals("") ? url : siteLink);

        ArrayList<HashMap<String, String>> articles = new ArrayList<HashMap<String, String>>();
        for (Element item : channel.children()) {
            // Only direct children named item (RSS) or entry (Atom) count; any other channel child
            // is skipped.
            if (!item.tagName().equalsIgnoreCase(atom ? "entry" : "item")) {
                continue;
            }
            HashMap<String, String> row = new HashMap<String, String>();
            String description;
            String pubdate;
            String link;
            if (atom) {
                link = linkHref(item);
                description = childText(item, "summary");
                if (description.equals("")) {
                    description = childText(item, "content");
                }
                pubdate = childText(item, "published");
                if (pubdate.equals("")) {
                    pubdate = childText(item, "updated");
                }
            } else {
                link = childText(item, "link");
                if (link.equals("")) {
                    link = childText(item, "guid");
                }
                description = childText(item, "description");
                if (description.equals("")) {
                    description = childText(item, "content:encoded");
                }
                pubdate = childText(item, "pubDate");
                if (pubdate.equals("")) {
                    pubdate = childText(item, "dc:date");
                }
            }

            String image = "";
            String media = "";
            // Scans the item's children once. The first image-like child fills image and the first
            // other enclosure or media:content fills media. For example, an enclosure of type
            // audio/mpeg becomes media, a media:content with medium=image becomes image, and a
            // media:thumbnail is always an image.
            for (Element e : item.children()) {
                String tag = e.tagName().toLowerCase(Locale.US);
                String type = e.attr("type").toLowerCase(Locale.US);
                // A url attribute is preferred over href. The abs: prefix resolves it against the
                // feed url the document was parsed with.
                String href = e.hasAttr("url") ? e.attr("abs:url") : e.attr("abs:href");
                boolean enclosure = tag.equals("enclosure") || (tag.equals("link") && e.attr("rel").equals("enclosure"));
                if (tag.equals("media:thumbnail") || ((enclosure || tag.equals("media:content"))
                        && (type.startsWith("image") || e.attr("medium").equals("image")))) {
                    if (image.equals("")) {
                        image = href;
                    }
                } else if (enclosure || tag.equals("media:content")) {
                    if (media.equals("")) {
                        media = href;
                    }
                }
            }
            // The description is HTML. Its plain text, cut to 200 characters, becomes
            // description_short. Its first img with a src is the image fallback, resolved against
            // the article link.
            String text = Jsoup.parse(description, link).text().trim();
            if (image.equals("")) {
                Element img = Jsoup.parse(description, link).selectFirst("img[src]");
                if (img != null) {
                    image = img.attr("abs:src");
                }
            }
            if (text.length() > SHORT_DESCRIPTION_LENGTH) {
                text = text.substring(0, SHORT_DESCRIPTION_LENGTH);
            }
            Date date = parseDate(pubdate);

            row.put("title", childText(item, "title"));
            row.put("link", link);
            row.put("description", description);
            row.put("description_short", text);
            row.put("pubdate", pubdate);
            // An undated or unparsable pubdate gets the fetch time, so such articles sort as
            // newest.
            row.put("timestamp", "" + ((date != null) ? date.getTime() : System.currentTimeMillis()));
            row.put("image", image);
            row.put("media", media);
            row.put("maintitle", maintitle);
            row.put("subtitle", subtitle);
            row.put("logo", logo);
            row.put("favicon", favicon);
            row.put("encoding", docEncoding);
            articles.add(row);
        }
        return articles;
    }

    /**
     * Returns the first direct child with that tag name, ignoring case. Prefixed names such as
     * content:encoded are matched as a whole.
     */
    private static Element child(Element parent, String tag) {
        for (Element e : parent.children()) {
            if (e.tagName().equalsIgnoreCase(tag)) {
                return e;
            }
        }
        return null;
    }

    /**
     * A missing element reads as "", which is why callers test equals("") rather than null.
     */
    private static String childText(Element parent, String tag) {
        Element e = child(parent, tag);
        return (e != null) ? e.text().trim() : "";
    }

    /** An Atom element's alternate link (or its first link). */
    private static String linkHref(Element parent) {
        // Returns at once on a link with no rel or with rel=alternate. Otherwise it keeps the
        // first link that is neither an enclosure nor self, and returns "" if there is none.
        String first = "";
        for (Element e : parent.children()) {
            if (e.tagName().equalsIgnoreCase("link")) {
                String rel = e.attr("rel");
                if (rel.equals("") || rel.equals("alternate")) {
                    return e.attr("abs:href");
                }
                if (first.equals("") && !rel.equals("enclosure") && !rel.equals("self")) {
                    first = e.attr("abs:href");
                }
            }
        }
        return first;
    }

    private static String faviconOf(String url) {
        Uri uri = Uri.parse(url);
        if (uri.getScheme() == null || uri.getHost() == null) {
            return "";
        }
        return uri.getScheme() + "://" + uri.getHost() + "/favicon.ico";
    }

    /**
     * Returns the first pattern that parses from position 0; trailing text is not checked. An ISO
     * time with milliseconds fails the seconds-plus-zone pattern at the dot and matches the .SSS
     * one. One with no zone falls through to the zone-less pattern and is read in the device's
     * zone.
     */
    private static Date parseDate(String s) {
        if (s == null || s.equals("")) {
            return null;
        }
        for (String format : DATE_FORMATS) {
            // A new formatter is made for each try, so no SimpleDateFormat is shared between
            // threads. Locale.US makes English day and month names parse whatever the device
            // language is.
            SimpleDateFormat f = new SimpleDateFormat(format, Locale.US);
            Date d = f.parse(s, new ParsePosition(0));
            if (d != null) {
                return d;
            }
        }
        return null;
    }
}
