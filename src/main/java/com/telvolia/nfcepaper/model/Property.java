package com.telvolia.nfcepaper.model;

import java.io.Serializable;

/**
 * A fillable item on a template: its place and size on the 296x128 canvas, and its type
 * ("eslText", "eslImage", "eslQrcode", "eslBarcode"). Gson builds it as is for unknown types.
 */
public class Property implements Serializable {
    private int id;
    private int x;
    private int y;
    private int width;
    private int height;
    private String type;

    public Property() {
    }

    protected Property(int id, int x, int y, int width, int height, String type) {
        this.id = id;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.type = type;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getX() {
        return x;
    }

    public void setX(int x) {
        this.x = x;
    }

    public int getY() {
        return y;
    }

    public void setY(int y) {
        this.y = y;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
