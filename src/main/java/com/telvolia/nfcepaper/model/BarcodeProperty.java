package com.telvolia.nfcepaper.model;

import java.io.Serializable;

/**
 * 1D barcode on a template, tagged with type "eslBarcode"; barcodeType is code39, ean13, code128
 * or upc.
 */
public class BarcodeProperty extends Property implements Serializable {
    private String sample;
    private String value;
    private String barcodeType;

    public BarcodeProperty(int id, int x, int y, int width, int height, String sample, String value, String barcodeType) {
        super(id, x, y, width, height, "eslBarcode");
        this.sample = sample;
        this.value = value;
        this.barcodeType = barcodeType;
    }
}
