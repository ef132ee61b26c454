package com.telvolia.nfcepaper.model;

import java.io.Serializable;
import java.util.List;

/**
 * A template category: its icon and name resource ids and its templates. It travels in a Bundle.
 */
public class TempOpt implements Serializable {
    private int id;
    private int image;
    private int name;
    private List<Template> templates;

    public TempOpt(int id, int image, int name, List<Template> templates) {
        this.id = id;
        this.image = image;
        this.name = name;
        this.templates = templates;
    }

    public int getImage() {
        return image;
    }

    public int getName() {
        return name;
    }

    public List<Template> getTemplates() {
        return templates;
    }
}
