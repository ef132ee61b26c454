/*
 * Builds the app's built-in catalogue of e-paper layout choices: nine option groups, each holding
 * a list of templates, and each template pairing a drawable background with the editable text and
 * image fields placed on it. Callers get the one shared instance through getInstance and then call
 * getTempOptList. That method keeps no state and builds every TempOpt, Template and Property
 * afresh on each call, so edits a caller makes to returned fields never leak into a later call.
 * Every template is marked INTERNAL and landscape. Field geometry and styling are passed by
 * position to the TextProperty constructor.
 */
package com.telvolia.nfcepaper.model;

import android.graphics.Color;

import com.telvolia.nfcepaper.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Has no instance fields; the single instance only serves as the access point for getTempOptList.
 */
public class TemplateData implements Serializable {
    /**
     * Created lazily by getInstance and then reused for as long as the class stays loaded.
     */
    private static TemplateData mInstance;

    /**
     * Private so that getInstance is the only way to obtain an instance.
     */
    private TemplateData() {
    }

    /**
     * The unsynchronized check skips locking once the instance exists. The second check inside the
     * lock stops two threads that both saw null from each creating one.
     */
    public static TemplateData getInstance() {
        if (mInstance == null) {
            synchronized (TemplateData.class) {
                if (mInstance == null)
                    mInstance = new TemplateData();
            }
        }
        return mInstance;
    }

    /**
     * Returns nine TempOpt entries whose first constructor argument runs from 0 to 8 in insertion
     * order, so it equals the entry's index in the returned list. Before each group starts,
     * templateList is replaced with a fresh list, so the list handed to one TempOpt is never
     * appended to by the next group.
     */
    public List<TempOpt> getTempOptList() {
        List<TempOpt> tempOptList = new ArrayList<>();
        ArrayList<Template> templateList;
        // Reassigned for every template, so it is not effectively final and cannot be used inside
        // the anonymous list initializers below; that is why each field gets its own local.
        Template tempTemplate;

        // 停車
        templateList = new ArrayList<>();
        // Arguments map to the TextProperty constructor as id 0, textType 1, typeface 1, empty
        // value, x 10, y 50, width 280, height 20, font size 20, black, hint string resource,
        // empty hint text, align 1 and single line true. This box's right edge is 10 + 280 = 290.
        Property p_1_1 = new TextProperty(0, 1, 1, "", 10, 50, 280, 20, 20, Color.BLACK, R.string.hint_name_2, "", 1, true);
        Property p_1_2 = new TextProperty(0, 1, 1, "", 10, 75, 280, 20, 20, Color.BLACK, R.string.hint_tel, "", 1, true);
        // The double-brace list is an anonymous ArrayList subclass whose initializer adds the
        // fields. It can only capture effectively final locals such as p_1_1, and because it is
        // created in an instance method it also holds a reference to this TemplateData.
        tempTemplate = new Template(0, "INTERNAL", R.drawable.parking_demo1, "landscape", new ArrayList<Property>() {{
            add(p_1_1);
            add(p_1_2);
        }});
        templateList.add(tempTemplate);
        // The only parking template with a single field: a phone box at x 5 with font size 24.
        Property p2_1 = new TextProperty(0, 1, 1, "", 5, 62, 280, 24, 24, Color.BLACK, R.string.hint_tel, "", 1, true);
        tempTemplate = new Template(1, "INTERNAL", R.drawable.parking_demo2, "landscape", new ArrayList<Property>() {{
            add(p2_1);
        }});
        templateList.add(tempTemplate);
        // The name field uses align 3 while the phone field below keeps align 1, so the two lines
        // on this layout are aligned differently.
        Property p3_1 = new TextProperty(0, 1, 1, "", 10, 50, 280, 20, 20, Color.BLACK, R.string.hint_name_2, "", 3, true);
        Property p3_2 = new TextProperty(0, 1, 1, "", 10, 80, 280, 24, 24, Color.BLACK, R.string.hint_tel, "", 1, true);
        tempTemplate = new Template(2, "INTERNAL", R.drawable.parking_demo3, "landscape", new ArrayList<Property>() {{
            add(p3_1);
            add(p3_2);
        }});
        templateList.add(tempTemplate);
        // Group index 0, with its category icon and title string; the later groups use 1 through
        // 8.
        tempOptList.add(new TempOpt(0, R.drawable.parking, R.string.parking, templateList));

        //無線網路說明
        templateList = new ArrayList<>();
        // Wi-Fi ID and password boxes stack 25 units apart, at y 60 and y 85.
        Property p_2_1 = new TextProperty(0, 1, 1, "", 10, 60, 280, 20, 20, Color.BLACK, R.string.hint_wifiID, "", 1, true);
        Property p_2_2 = new TextProperty(0, 1, 1, "", 10, 85, 280, 20, 20, Color.BLACK, R.string.hint_wifiPW, "", 1, true);
        tempTemplate = new Template(0, "INTERNAL", R.drawable.guide_1, "landscape", new ArrayList<Property>() {{
            add(p_2_1);
            add(p_2_2);
        }});
        templateList.add(tempTemplate);
        // Background-only template: the empty field list leaves nothing for the user to fill in.
        tempTemplate = new Template(0, "INTERNAL", R.drawable.guide_2, "landscape", new ArrayList<Property>());
        templateList.add(tempTemplate);
        // Starts at x 85 with width 200, so both fields end at 285, and they begin 75 units
        // further right than the guide_1 fields.
        Property p_2_3 = new TextProperty(0, 1, 1, "", 85, 50, 200, 18, 18, Color.BLACK, R.string.hint_wifiID, "", 3, true);
        Property p_2_4 = new TextProperty(0, 1, 1, "", 85, 75, 200, 18, 18, Color.BLACK, R.string.hint_wifiPW, "", 3, true);
        tempTemplate = new Template(0, "INTERNAL", R.drawable.guide_3, "landscape", new ArrayList<Property>() {{
            add(p_2_3);
            add(p_2_4);
        }});
        templateList.add(tempTemplate);
        tempOptList.add(new TempOpt(1, R.drawable.guide, R.string.guide_sign, templateList));

        // 售價
        templateList = new ArrayList<>();
        Property p_3_1 = new TextProperty(0, 1, 1, "", 10, 50, 280, 22, 22, Color.BLACK, R.string.hint_product_name, "", 1, true);
        Property p_3_2 = new TextProperty(0, 1, 1, "", 10, 79, 150, 24, 24, Color.BLACK, R.string.hint_price, "", 1, true);
        // The discount box spans x 200 to 280 and sits right of the price box, which spans 10 to
        // 160. The two are on nearly the same row (y 74 versus 79), and the discount uses the
        // smaller font, 16.
        Property p_3_3 = new TextProperty(0, 1, 1, "", 200, 74, 80, 16, 16, Color.BLACK, R.string.hint_discount, "", 1, true);
        tempTemplate = new Template(0, "INTERNAL", R.drawable.price_1, "landscape", new ArrayList<Property>() {{
            add(p_3_1);
            add(p_3_2);
            add(p_3_3);
        }});
        templateList.add(tempTemplate);
        // The product name starts at y 0 and x 100, while the cost and price boxes below it use
        // align 5.
        Property p_4_1 = new TextProperty(0, 1, 1, "", 100, 0, 190, 20, 20, Color.BLACK, R.string.hint_product_name, "", 1, true);
        Property p_4_2 = new TextProperty(0, 1, 1, "", 10, 35, 260, 18, 18, Color.BLACK, R.string.hint_cost, "", 5, true);
        Property p_4_3 = new TextProperty(0, 1, 1, "", 10, 70, 260, 18, 18, Color.BLACK, R.string.hint_price, "", 5, true);
        tempTemplate = new Template(0, "INTERNAL", R.drawable.price_2, "landscape", new ArrayList<Property>() {{
            add(p_4_1);
            add(p_4_2);
            add(p_4_3);
        }});
        templateList.add(tempTemplate);
        Property p_5_1 = new TextProperty(0, 1, 1, "", 30, 50, 250, 24, 24, Color.BLACK, R.string.hint_product_name, "", 1, true);
        Property p_5_2 = new TextProperty(0, 1, 1, "", 90, 75, 170, 20, 20, Color.BLACK, R.string.hint_price, "", 5, true);
        tempTemplate = new Template(0, "INTERNAL", R.drawable.price_3, "landscape", new ArrayList<Property>() {{
            add(p_5_1);
            add(p_5_2);
        }});
        templateList.add(tempTemplate);
        tempOptList.add(new TempOpt(2, R.drawable.price, R.string.price_sale, templateList));

        // 外出
        templateList = new ArrayList<>();
        // All three out-of-office templates use the same field values, with height 24 and font 20,
        // and differ only in their background drawable.
        Property p_5_1_1 = new TextProperty(0, 1, 1, "", 10, 50, 280, 24, 20, Color.BLACK, R.string.hint_department, "", 1, true);
        Property p_5_1_2 = new TextProperty(0, 1, 1, "", 10, 80, 280, 24, 20, Color.BLACK, R.string.hint_date, "", 1, true);
        tempTemplate = new Template(0, "INTERNAL", R.drawable.out_1, "landscape", new ArrayList<Property>() {{
            add(p_5_1_1);
            add(p_5_1_2);
        }});
        templateList.add(tempTemplate);
        // These are new objects with the same values rather than reused ones, so editing a field
        // on one template never changes the others.
        Property p_5_1_3 = new TextProperty(0, 1, 1, "", 10, 50, 280, 24, 20, Color.BLACK, R.string.hint_department, "", 1, true);
        Property p_5_1_4 = new TextProperty(0, 1, 1, "", 10, 80, 280, 24, 20, Color.BLACK, R.string.hint_date, "", 1, true);
        tempTemplate = new Template(0, "INTERNAL", R.drawable.out_2, "landscape", new ArrayList<Property>() {{
            add(p_5_1_3);
            add(p_5_1_4);
        }});
        templateList.add(tempTemplate);
        Property p_5_1_5 = new TextProperty(0, 1, 1, "", 10, 50, 280, 24, 20, Color.BLACK, R.string.hint_department, "", 1, true);
        Property p_5_1_6 = new TextProperty(0, 1, 1, "", 10, 80, 280, 24, 20, Color.BLACK, R.string.hint_date, "", 1, true);
        tempTemplate = new Template(0, "INTERNAL", R.drawable.out_3, "landscape", new ArrayList<Property>() {{
            add(p_5_1_5);
            add(p_5_1_6);
        }});
        templateList.add(tempTemplate);
        tempOptList.add(new TempOpt(3, R.drawable.out_of_office, R.string.out_of_office, templateList));

        // 會議室
        templateList = new ArrayList<>();
        Property p_6_1 = new TextProperty(0, 1, 1, "", 10, 10, 280, 24, 28, Color.BLACK, R.string.hint_title1, "", 1, true);
        Property p_6_2 = new TextProperty(0, 1, 1, "", 10, 50, 280, 24, 20, Color.BLACK, R.string.hint_title2, "", 1, true);
        // The only field drawn in Color.WHITE; every other text field in the catalogue is black.
        Property p_6_3 = new TextProperty(0, 1, 1, "", 10, 95, 280, 16, 16, Color.WHITE, R.string.hint_title6, "", 3, true);
        tempTemplate = new Template(0, "INTERNAL", R.drawable.room_1, "landscape", new ArrayList<Property>() {{
            add(p_6_1);
            add(p_6_2);
            add(p_6_3);
        }});
        templateList.add(tempTemplate);
        Property p_6_1_1 = new TextProperty(0, 1, 1, "", 10, 25, 280, 24, 28, Color.BLACK, R.string.hint_title1, "", 1, true);
        Property p_6_1_2 = new TextProperty(0, 1, 1, "", 10, 70, 280, 24, 20, Color.BLACK, R.string.hint_title2, "", 1, true);
        tempTemplate = new Template(0, "INTERNAL", R.drawable.room_2, "landscape", new ArrayList<Property>() {{
            add(p_6_1_1);
            add(p_6_1_2);
        }});
        templateList.add(tempTemplate);
        Property p_6_2_1 = new TextProperty(0, 1, 1, "", 10, 25, 280, 24, 28, Color.BLACK, R.string.hint_title1, "", 1, true);
        Property p_6_2_2 = new TextProperty(0, 1, 1, "", 10, 80, 280, 24, 20, Color.BLACK, R.string.hint_title2, "", 1, true);
        tempTemplate = new Template(0, "INTERNAL", R.drawable.room_3, "landscape", new ArrayList<Property>() {{
            add(p_6_2_1);
            add(p_6_2_2);
        }});
        templateList.add(tempTemplate);
        tempOptList.add(new TempOpt(4, R.drawable.room_plate, R.string.room_plate, templateList));

        // 營業
        templateList = new ArrayList<>();
        // Open and close boxes use align 5, start at x 40 and sit 50 units apart vertically, at y
        // 20 and y 70.
        Property p_7_1 = new TextProperty(0, 1, 1, "", 40, 20, 240, 24, 24, Color.BLACK, R.string.hint_open, "", 5, true);
        Property p_7_2 = new TextProperty(0, 1, 1, "", 40, 70, 240, 24, 24, Color.BLACK, R.string.hint_close, "", 5, true);
        tempTemplate = new Template(0, "INTERNAL", R.drawable.business_1, "landscape", new ArrayList<Property>() {{
            add(p_7_1);
            add(p_7_2);
        }});
        templateList.add(tempTemplate);
        Property p_7_1_1 = new TextProperty(0, 1, 1, "", 10, 50, 280, 24, 24, Color.BLACK, R.string.hint_open, "", 1, true);
        Property p_7_1_2 = new TextProperty(0, 1, 1, "", 10, 80, 280, 24, 24, Color.BLACK, R.string.hint_close, "", 1, true);
        tempTemplate = new Template(0, "INTERNAL", R.drawable.business_2, "landscape", new ArrayList<Property>() {{
            add(p_7_1_1);
            add(p_7_1_2);
        }});
        templateList.add(tempTemplate);
        // Uses the hint strings hint_open_2 and hint_close_3 instead of the hints on the two
        // templates before it.
        Property p_7_2_1 = new TextProperty(0, 1, 1, "", 50, 20, 230, 24, 28, Color.BLACK, R.string.hint_open_2, "", 5, true);
        Property p_7_2_2 = new TextProperty(0, 1, 1, "", 50, 70, 230, 24, 28, Color.BLACK, R.string.hint_close_3, "", 5, true);
        tempTemplate = new Template(0, "INTERNAL", R.drawable.business_3, "landscape", new ArrayList<Property>() {{
            add(p_7_2_1);
            add(p_7_2_2);
        }});
        templateList.add(tempTemplate);
        tempOptList.add(new TempOpt(5, R.drawable.business_hour, R.string.business_hours, templateList));

        // 便利貼
        templateList = new ArrayList<>();
        // Memo fields turn singleLine off and use a box of height 60 with font 14, so note text
        // can span several lines inside one box.
        Property p_8_1 = new TextProperty(0, 1, 1, "", 30, 50, 200, 60, 14, Color.BLACK, R.string.hint_note_content, "", 3, false);
        tempTemplate = new Template(0, "INTERNAL", R.drawable.memo_1, "landscape", new ArrayList<Property>() {{
            add(p_8_1);
        }});
        templateList.add(tempTemplate);
        Property p_8_2 = new TextProperty(0, 1, 1, "", 30, 50, 240, 60, 14, Color.BLACK, R.string.hint_note_content, "", 3, false);
        tempTemplate = new Template(0, "INTERNAL", R.drawable.memo_2, "landscape", new ArrayList<Property>() {{
            add(p_8_2);
        }});
        templateList.add(tempTemplate);
        Property p_8_3 = new TextProperty(0, 1, 1, "", 30, 40, 240, 60, 14, Color.BLACK, R.string.hint_note_content, "", 3, false);
        tempTemplate = new Template(0, "INTERNAL", R.drawable.memo_3, "landscape", new ArrayList<Property>() {{
            add(p_8_3);
        }});
        templateList.add(tempTemplate);

        tempOptList.add(new TempOpt(6, R.drawable.memo, R.string.memo, templateList));

        // 名牌
        templateList = new ArrayList<>();
        Property p_9_1 = new TextProperty(0, 1, 1, "", 60, 55, 230, 24, 24, Color.BLACK, R.string.hint_name, "", 1, true);
        tempTemplate = new Template(0, "INTERNAL", R.drawable.nameplate_1, "landscape", new ArrayList<Property>() {{
            add(p_9_1);
        }});
        templateList.add(tempTemplate);
        Property p_9_1_1 = new TextProperty(0, 1, 1, "", 10, 55, 270, 24, 24, Color.BLACK, R.string.hint_name, "", 5, true);
        Property p_9_1_2 = new TextProperty(0, 1, 1, "", 10, 90, 270, 16, 16, Color.BLACK, R.string.hint_tel, "", 5, true);
        tempTemplate = new Template(0, "INTERNAL", R.drawable.nameplate_2, "landscape", new ArrayList<Property>() {{
            add(p_9_1_1);
            add(p_9_1_2);
        }});
        templateList.add(tempTemplate);
        Property p_9_1_3 = new TextProperty(0, 1, 1, "", 10, 55, 260, 24, 24, Color.BLACK, R.string.hint_name, "", 5, true);
        tempTemplate = new Template(0, "INTERNAL", R.drawable.nameplate_3, "landscape", new ArrayList<Property>() {{
            add(p_9_1_3);
        }});
        templateList.add(tempTemplate);
        // The name card mixes one ImageProperty with four text fields, and each of those text
        // fields starts at x 110 or later.
        Property p_9_2 = new ImageProperty(0, 0, 0, 105, 128, "1", "");
        Property p_9_3 = new TextProperty(0, 1, 1, "", 140, 5, 146, 20, 20, Color.BLACK, R.string.hint_position, "", 1, true);
        Property p_9_4 = new TextProperty(0, 1, 1, "", 110, 38, 184, 24, 24, Color.BLACK, R.string.hint_name, "", 1, true);
        // Only p_9_5 and p_9_6 pass typeface 0. Every other text field uses 1, and every text
        // field uses textType 1 and id 0.
        Property p_9_5 = new TextProperty(0, 1, 0, "", 110, 75, 184, 16, 16, Color.BLACK, R.string.hint_tel, "", 3, true);
        Property p_9_6 = new TextProperty(0, 1, 0, "", 110, 95, 184, 16, 16, Color.BLACK, R.string.hint_busi_email, "", 3, true);
        tempTemplate = new Template(0, "INTERNAL", R.drawable.nameplate_16, "landscape", new ArrayList<Property>() {{
            add(p_9_2);
            add(p_9_3);
            add(p_9_4);
            add(p_9_5);
            add(p_9_6);
        }});
        templateList.add(tempTemplate);
        tempOptList.add(new TempOpt(7, R.drawable.name_card, R.string.nameplate, templateList));

        // 遊戲
        templateList = new ArrayList<>();
        // A template made of one image field and no text.
        Property p_10_1 = new ImageProperty(0, 0, 0, 296, 128, "1", "");
        tempTemplate = new Template(0, "INTERNAL", R.drawable.play_1, "landscape", new ArrayList<Property>() {{
            add(p_10_1);
        }});
        templateList.add(tempTemplate);
        Property p_10_2 = new TextProperty(0, 1, 1, "", 30, 50, 250, 24, 22, Color.BLACK, R.string.hint_name, "", 3, true);
        Property p_10_3 = new ImageProperty(0, 180, 20, 90, 90, "1", "");
        tempTemplate = new Template(0, "INTERNAL", R.drawable.play_2, "landscape", new ArrayList<Property>() {{
            add(p_10_2);
            add(p_10_3);
        }});
        templateList.add(tempTemplate);
        Property p_10_4 = new TextProperty(0, 1, 1, "", 160, 30, 100, 24, 22, Color.BLACK, R.string.hint_name, "", 3, true);
        // A multi-line note beside the name, with font 12 in a box 24 high starting at y 60.
        Property p_10_5 = new TextProperty(0, 1, 1, "", 160, 60, 130, 24, 12, Color.BLACK, R.string.hint_note_content, "", 3, false);
        Property p_10_6 = new ImageProperty(0, 30, 15, 100, 100, "1", "");
        tempTemplate = new Template(0, "INTERNAL", R.drawable.play_3, "landscape", new ArrayList<Property>() {{
            add(p_10_4);
            add(p_10_5);
            add(p_10_6);
        }});
        templateList.add(tempTemplate);
        Property p_10_7 = new TextProperty(0, 1, 1, "", 5, 30, 280, 24, 22, Color.BLACK, R.string.hint_name, "", 1, true);
        // Not single-line, yet only 24 high, unlike the 60-high memo boxes.
        Property p_10_8 = new TextProperty(0, 1, 1, "", 5, 60, 280, 24, 16, Color.BLACK, R.string.hint_note_content, "", 1, false);
        tempTemplate = new Template(0, "INTERNAL", R.drawable.play_4, "landscape", new ArrayList<Property>() {{
            add(p_10_7);
            add(p_10_8);
        }});
        templateList.add(tempTemplate);
        // Index 8, the last of the nine groups.
        tempOptList.add(new TempOpt(8, R.drawable.etc, R.string.playground, templateList));

        // Nothing is cached, so each call builds and returns a brand-new object tree.
        return tempOptList;
    }
}
