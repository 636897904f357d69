/*
 * Mutable record for one playable entry, filled either through setters or by the static converters
 * that copy fields from RADIOS, TVS and PODCASTS objects. The mt string sets the kind: isTv and
 * isPodcast compare it to fixed values, and fromTV and fromPodcast write those values themselves,
 * so entries they build always answer true to the matching check. A creation timestamp string from
 * the source becomes a Date only when it matches the expected pattern. toMap and toString then
 * expose a subset of the fields.
 */
package com.sellenor.afriquelive.models;

import com.sellenor.afriquelive.utils.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class Station {
    private long id;
    private String name;
    private String description;


    /**
     * These are kept as raw strings exactly as the converters or callers supply them; nothing here
     * parses or validates them.
     */
    private String br;
    private String country;
    private String hits;
    private String genre;
    private String image;
    /**
     * isTv and isPodcast compare this against "tv" and "podcast"; any other value, null included,
     * makes both return false.
     */
    private String mt;
    private String shoutcast;
    private String url;
    /**
     * This ordering index is independent of favPosition, which covers only the favorites list;
     * toString prints position but not favPosition.
     */
    private int position;

    private boolean favorite;
    private int favPosition;// order in list of favorite
    /**
     * Unlike the other fields these are package-private. The converters set created only when
     * parsing succeeds, so it stays null otherwise.
     */
    Date created;
    Date listenlast;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getMt() {
        return mt;
    }

    public void setMt(String mt) {
        this.mt = mt;
    }

    public boolean isTv() {
        // The null check runs first, so a missing mt yields false instead of throwing.
        return mt != null && mt.equals("tv");
    }
    public boolean isPodcast() {
        return mt != null && mt.equals("podcast");
    }

    public String getBr() {
        return br;
    }

    public void setBr(String br) {
        this.br = br;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getGenre() {
        return genre;
    }

    public void setGenre(String genre) {
        this.genre = genre;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getHits() {
        return hits;
    }

    public void setHits(String hits) {
        this.hits = hits;
    }

    public String getShoutcast() {
        return shoutcast;
    }

    public void setShoutcast(String shoutcast) {
        this.shoutcast = shoutcast;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int order) {
        this.position = order;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public int getFavPosition() {
        return favPosition;
    }

    public void setFavPosition(int favPosition) {
        this.favPosition = favPosition;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public Date getCreated() {
        return this.created;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    public Date getListenlast() {
        return listenlast;
    }

    public void setListenlast(Date listenlast) {
        this.listenlast = listenlast;
    }

    //converters
    public static Station fromRadio(RADIOS rad) {
        // A null source returns null. That lets fromRadios pass array elements straight through,
        // and each null element becomes a null entry in its list.
        if (rad == null) return null;
        Station station = new Station();
        station.setBr(rad.getBr());
        station.setCountry(rad.getCountry());
        station.setDescription(rad.getDescription());
        station.setName(rad.getName());
        station.setImage(rad.getImage());
        station.setUrl(rad.getUrl());
        // Unlike fromTV and fromPodcast, this copies the media type from the source, so isTv and
        // isPodcast depend on what the RADIOS object holds.
        station.setMt(rad.getMt());
        station.setShoutcast(rad.getShoucastID());
        station.setGenre(rad.getGenre());
        station.setHits(rad.getHits());

        // The null check skips parsing a missing value. A non-null string that does not match the
        // pattern throws ParseException, which is caught with no action, leaving created null; for
        // example, a value with only a date part and no time fails this way.
        if (rad.getCreated() != null) {
            // A new formatter is built on each call. It parses in the JVM default time zone, and
            // since SimpleDateFormat is lenient by default, an out-of-range field rolls over, for
            // example month 13 becomes January of the next year.
            SimpleDateFormat formater = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            try {
                station.setCreated(formater.parse(rad.getCreated()));
            } catch (ParseException e) {
            }
        }

        return station;
    }

    public static Station fromTV(TVS rad) {
        if (rad == null) return null;
        Station station = new Station();
        station.setBr(rad.getBr());
        station.setCountry(rad.getCountry());
        station.setDescription(rad.getDescription());
        station.setName(rad.getName());
        station.setImage(rad.getImage());
        station.setUrl(rad.getUrl());
        // This value is fixed whatever the source says, so isTv is true for every station built
        // here.
        station.setMt("tv");
        station.setShoutcast(rad.getShoucastID());
        station.setGenre(rad.getGenre());
        station.setHits(rad.getHits());

        if (rad.getCreated() != null) {
            SimpleDateFormat formater = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            try {
                station.setCreated(formater.parse(rad.getCreated()));
            } catch (ParseException e) {
            }
        }

        return station;
    }

    public static Station fromPodcast(PODCASTS rad) {
        if (rad == null) return null;
        Station station = new Station();
        station.setBr(rad.getBr());
        station.setCountry(rad.getCountry());
        station.setDescription(rad.getDescription());
        station.setName(rad.getName());
        station.setImage(rad.getImage());
        station.setUrl(rad.getUrl());
        // This value is fixed, so isPodcast holds for every entry converted here.
        station.setMt("podcast");
        station.setShoutcast(rad.getShoucastID());
        station.setGenre(rad.getGenre());
        station.setHits(rad.getHits());

        // The same parsing rule as fromRadio applies here: an unparseable value leaves created
        // null.
        if (rad.getCreated() != null) {
            SimpleDateFormat formater = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            try {
                station.setCreated(formater.parse(rad.getCreated()));
            } catch (ParseException e) {
            }
        }

        return station;
    }

    public static List<Station> fromRadios(RADIOS[] rads) {
        // A null array yields null, not an empty list, while an empty array yields an empty list,
        // so callers must tell the two apart.
        if (rads == null) return null;
        List<Station> stations = new ArrayList<>();

        // The array order is kept, and null elements become null entries because fromRadio returns
        // null for them.
        for (RADIOS r : rads) stations.add(fromRadio(r));

        return stations;
    }

    public static List<Station> fromPodcasts(PODCASTS[] rads, String lang) {
        if (rads == null) return null;
        List<Station> stations = new ArrayList<>();

        for (PODCASTS r : rads) {
            // Utils.isLanguagesSupported decides which podcasts to keep by comparing the requested
            // lang with each podcast's language. r.getLanguage() runs before fromPodcast's null
            // check, so this method requires non-null elements.
            if (Utils.isLanguagesSupported(lang, r.getLanguage())) {
                stations.add(fromPodcast(r));
            }
        }

        return stations;
    }

    public HashMap<String, String> toMap() {
        // Only six display fields go in; id, mt, genre, hits, dates and favorite data are left
        // out. HashMap accepts null values, so an unset field still appears as a key mapped to
        // null.
        HashMap<String, String> aStation = new HashMap<String, String>();

        aStation.put("name", getName());
        aStation.put("br", getBr());
        aStation.put("image", getImage());
        aStation.put("description", getDescription());
        aStation.put("url", getUrl());
        aStation.put("country", getCountry());

        return aStation;
    }

    @Override
    public String toString() {
        // The platform line separator makes the output differ between systems. The country value
        // is printed under the label code.
        final String NEW_LINE = System.getProperty("line.separator");

        String result = " Station {" + NEW_LINE;
        result += " id: " + this.id + NEW_LINE;
        result += " name: " + this.name + NEW_LINE;
        result += " code: " + this.country + NEW_LINE;
        result += " description: " + this.description + NEW_LINE;
        result += " hits: " + this.hits + NEW_LINE;
        result += " position: " + this.position + NEW_LINE;
        result += " url: " + this.url + NEW_LINE;
        result += "}";
        return result;
    }
}
