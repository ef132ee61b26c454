/*
 * Singleton helper that turns saved JSON into a SaveListConfig and makes a file-name prefix from a
 * server address. Parsing builds each Template field by field and picks the Property subclass from
 * each prop's "type".
 */
package com.telvolia.nfcepaper.model;

import android.util.Log;

import com.telvolia.nfcepaper.config.SaveListConfig;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

public class CommonUtils {
    private static CommonUtils instance;
    private static String TAG = "CommonUtils";
    private CommonUtils() {
    }

    /**
     * Lazily creates the one instance. The second null check inside the lock keeps two threads
     * that both saw null from each creating one.
     */
    public static CommonUtils getInstance() {
        if (instance == null) {
            synchronized (CommonUtils.class) {
                if (instance == null) {
                    instance = new CommonUtils();
                }
            }
        }
        return instance;
    }

    /**
     * Expects {"saveList":[{name,image,direction?,id,props:[{type,...}]}]}. Null input, empty
     * input or a missing "saveList" gives an empty list. Any error, such as a missing "name", "id"
     * or "props", is logged and the empty list is returned, because setSaveList runs only after
     * every template has parsed.
     */
    public SaveListConfig jsonToSaveListConfig(String jsonString) {
        SaveListConfig saveListConfig = new SaveListConfig(new ArrayList<>());
        try {
            Gson gson = new Gson();
            JsonObject jsonObject = gson.fromJson(jsonString, JsonObject.class);
            if (jsonObject != null) {
                JsonArray jsonSaveList = jsonObject.getAsJsonArray("saveList");
                List<Template> saveList = new ArrayList<>();
                if (jsonSaveList != null) {
                    for (int i = 0; i < jsonSaveList.size(); i++) {
                        Template template = new Template();
                        JsonObject jsonTemp = jsonSaveList.get(i).getAsJsonObject();
                        template.setName(jsonTemp.get("name").getAsString());
                        template.setImage(jsonTemp.get("image").getAsInt());
                        // Templates saved without "direction" get "landscape".
                        if (jsonTemp.get("direction") == null) {
                            template.setDirection("landscape");
                        } else {
                            template.setDirection(jsonTemp.get("direction").getAsString());
                        }
                        template.setId(jsonTemp.get("id").getAsInt());
                        JsonArray jsonProps = jsonTemp.getAsJsonArray("props");
                        ArrayList<Property> props = new ArrayList<>();
                        for (int j = 0; j < jsonProps.size(); j++) {
                            JsonObject jsonProp = jsonProps.get(j).getAsJsonObject();
                            Property property;
                            // The "type" string picks the Gson target class, so that
                            // subclass-specific fields are filled. For example, "eslQrcode"
                            // becomes a QrcodeProperty.
                            switch (jsonProp.get("type").getAsString()) {
                                case "eslText"://TEXT
                                    property = gson.fromJson(jsonProp, TextProperty.class);
                                    break;
                                case "eslImage"://IMAGE
                                    property = gson.fromJson(jsonProp, ImageProperty.class);
                                    break;
                                case "eslQrcode"://QRCODE
                                    property = gson.fromJson(jsonProp, QrcodeProperty.class);
                                    break;
                                case "eslBarcode":
                                    property = gson.fromJson(jsonProp, BarcodeProperty.class);
                                    break;
                                default:
                                    // An unknown type still parses, as a plain Property.
                                    property = gson.fromJson(jsonProp, Property.class);
                                    break;
                            }
                            props.add(property);
                        }
                        template.setProps(props);
                        saveList.add(template);
                    }
                }
                saveListConfig.setSaveList(saveList);
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
        return saveListConfig;
    }

    public String makePrefix(String ipWithPort) {
        //IP/PORT
        String ip = ipWithPort.split("//")[1].split(":")[0].replaceAll("\\.", "");
        return ip + "_";
    }
}
