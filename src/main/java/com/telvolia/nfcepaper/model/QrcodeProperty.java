package com.telvolia.nfcepaper.model;

import java.io.Serializable;

/**
 * QR code on a template, tagged with type "eslQrcode"; sample is the text it encodes.
 */
public class QrcodeProperty extends Property implements Serializable {
    private String sample;
    private String value;

    public QrcodeProperty(int id, int x, int y, int width, int height, String sample, String value) {
        super(id, x, y, width, height, "eslQrcode");
        this.sample = sample;
        this.value = value;
    }
}
