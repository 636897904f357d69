/*
 * Holds a category's name, code and int photo value, plus either glyph data or a footer flag,
 * depending on which constructor built it.
 */
package com.sellenor.afriquelive.models;

public class Categorie {

    private String name;
    private int photo;
    private int glyphImg;
    private String code;
    private String glyph;
    private boolean footer;
    private int typeface;

    /**
     * Glyph form: footer stays false, and glyphImg stays 0 until setGlyphImg is called.
     */
    public Categorie(String name, String code, int photo, String glyph, int typeface) {
        this.name = name;
        this.photo = photo;
        this.code = code;
        this.glyph = glyph;
        this.typeface = typeface;
    }
    /**
     * Footer form: glyph stays null and typeface stays 0.
     */
    public Categorie(String name, String code, int photo, boolean footer) {
        this.name = name;
        this.photo = photo;
        this.code = code;
        this.footer = footer;
    }

    public String getName() {
        return name;
    }

    public int getPhoto() {
        return photo;
    }

    public String getCode() {
        return code;
    }

    public boolean isFooter() {
        return footer;
    }

    public String getGlyph() {
        return glyph;
    }

    public int getGlyphImg() {
        return glyphImg;
    }

    public void setGlyphImg(int glyphImg) {
        this.glyphImg = glyphImg;
    }
}
