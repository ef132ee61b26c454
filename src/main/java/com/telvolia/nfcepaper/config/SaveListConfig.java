/*
 * Serializable holder for a list of Template objects, which CommonUtils fills in when it parses
 * saved JSON.
 */
package com.telvolia.nfcepaper.config;

import com.telvolia.nfcepaper.model.Template;

import java.io.Serializable;
import java.util.List;

public class SaveListConfig implements Serializable {
    private List<Template> saveList;
    public SaveListConfig(){
    }

    public SaveListConfig(List<Template> saveList) {
        this.saveList = saveList;
    }

    public List<Template> getSaveList() {
        return saveList;
    }

    public void setSaveList(List<Template> saveList) {
        this.saveList = saveList;
    }
}
