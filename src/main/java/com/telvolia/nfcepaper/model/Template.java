package com.telvolia.nfcepaper.model;

import java.io.Serializable;
import java.util.List;

/**
 * One template: its background image (a drawable id, 0 for downloaded ones), its direction and
 * its fillable properties. Gson writes it into the save list under these field names.
 */
public class Template implements Serializable {
    private int id;
    private String name;
    private int image;
    private String direction;
    private List<Property> props;

    public Template() {
    }

    public Template(int id, String name, int image, String direction, List<Property> props) {
        this.id = id;
        this.name = name;
        this.image = image;
        this.direction = direction;
        this.props = props;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getImage() {
        return image;
    }

    public void setImage(int image) {
        this.image = image;
    }

    public void setDirection(String direction) {
        this.direction = direction;
    }

    public List<Property> getProps() {
        return props;
    }

    public void setProps(List<Property> props) {
        this.props = props;
    }
}
