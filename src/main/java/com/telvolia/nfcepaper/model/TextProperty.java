/*
 * Describes one text field of a template: its inherited position, size, id and type tag, plus its
 * text, font size, colour, typeface, alignment, hint and line mode. The constructor pushes
 * geometry into the Property setters and stamps the type as eslText. Every other value is read and
 * changed only through plain getters and setters.
 */
package com.telvolia.nfcepaper.model;

import java.io.Serializable;

public class TextProperty extends Property implements Serializable {
    private int textType;
    private int textTypeFace; //字型
    private int size;
    private int color;
    private String value;
    /**
     * Holds a string resource id in every TemplateData entry, separate from the literal hintText.
     */
    private int hint;
    private String hintText;
    private int align;
    /**
     * Boxed. The constructor always stores a non-null value, but setSingleLine accepts null, and a
     * caller unboxing getSingleLine() would then get a NullPointerException.
     */
    private Boolean isSingleLine;

    /**
     * No validation is done: negative sizes or unknown align codes are stored as passed.
     */
    public TextProperty(int id, int textType, int textTypeFace, String value, int x, int y, int width, int height, int size, int color, int hint, String hintText, int align, boolean singleLine) {
        setId(id);
        setX(x);
        setY(y);
        setWidth(width);
        setHeight(height);
        setType("eslText");

        this.textType = textType;
        this.textTypeFace = textTypeFace;
        this.size = size;
        this.color = color;
        this.value = value;
        this.hint = hint;
        this.hintText = hintText;
        this.align = align;
        this.isSingleLine = singleLine;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public int getTextType() {
        return textType;
    }

    public void setTextType(int textType) {
        this.textType = textType;
    }

    public int getTextTypeFace() {
        return textTypeFace;
    }

    public void setTextTypeFace(int textTypeFace) {
        this.textTypeFace = textTypeFace;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public int getHint() {
        return hint;
    }

    public void setHint(int hint) {
        this.hint = hint;
    }

    public String getHintText() {
        return hintText;
    }

    public void setHintText(String hintText) {
        this.hintText = hintText;
    }

    public int getAlign() {
        return align;
    }

    public void setAlign(int align) {
        this.align = align;
    }

    public Boolean getSingleLine() {
        return isSingleLine;
    }

    public void setSingleLine(Boolean singleLine) {
        isSingleLine = singleLine;
    }
}
