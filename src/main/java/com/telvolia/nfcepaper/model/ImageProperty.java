package com.telvolia.nfcepaper.model;

import java.io.Serializable;

/**
 * Picture box on a template, tagged with type "eslImage". The picked picture is scaled into the
 * box and dithered.
 */
public class ImageProperty extends Property implements Serializable {
    private String sample;
    private String value;

    public ImageProperty(int id, int x, int y, int width, int height, String sample, String value) {
        super(id, x, y, width, height, "eslImage");
        this.sample = sample;
        this.value = value;
    }
}
