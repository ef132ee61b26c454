/*
 * Fetches the server's templates for the 296×128 EPD-023B panel, shows each one as a rendered
 * preview card, and on confirmation turns the checked templates into locally stored templates.
 * onViewCreated reads the server settings from SharedPreferences and, only when a server URL is
 * present, wires the download button and starts getTemplates. getTemplates fills the shared
 * templates array on a worker thread and then on the main thread, and CardAdapter binds that same
 * array, recording checked card positions in selectSet. The download handler reads selectSet as
 * indices into templates, renders each one with makeTemplate, writes the bitmap with
 * saveBMPTemplate, appends a Template to the save list and persists it, then removes the saved
 * entries from templates. The PRE prefix links the two sides: saved names carry it, and the fetch
 * filter uses it to hide templates that are already saved.
 */
package com.telvolia.nfcepaper;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.telvolia.nfcepaper.config.SaveListConfig;
import com.telvolia.nfcepaper.config.ServerConfig;
import com.telvolia.nfcepaper.model.BarcodeProperty;
import com.telvolia.nfcepaper.model.CommonUtils;
import com.telvolia.nfcepaper.model.ImageProperty;
import com.telvolia.nfcepaper.model.Property;
import com.telvolia.nfcepaper.model.QrcodeProperty;
import com.telvolia.nfcepaper.model.Template;
import com.telvolia.nfcepaper.model.TextProperty;
import com.telvolia.nfcepaper.util.AlertDialogCallback;
import com.telvolia.nfcepaper.util.AlertDialogFragment;
import com.telvolia.nfcepaper.util.Common;
import com.telvolia.nfcepaper.util.SystemConfig;
import com.dranovex.floydsteinbergdithering.Utils;
import com.google.gson.Gson;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.oned.Code128Writer;
import com.google.zxing.oned.Code39Writer;
import com.google.zxing.oned.EAN13Writer;
import com.google.zxing.oned.UPCAWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.journeyapps.barcodescanner.BarcodeEncoder;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomFragment extends Fragment {
    private static final String TAG = "CustomFragment";
    /**
     * Canvas size in pixels for every preview and saved template; portrait templates are drawn
     * into this same landscape bitmap by rotating the canvas rather than by swapping these values.
     */
    private static final int EPD023_WIDTH = 296;
    private static final int EPD023_HEIGHT = 128;

    /**
     * One preference file holds both entries: SERVER_CONFIG is the Gson JSON of ServerConfig, and
     * SAVELIST_CONFIG is the save list JSON, which is rewritten after each download.
     */
    private static final String PREFERENCES_NAME = "preferences";
    private static final String SERVER_CONFIG = "server_config";
    private static final String SAVELIST_CONFIG = "savelist_config";

    private Context context;

    private CardAdapter cardAdapter;
    private Button btnDownload;

    private ServerConfig serverConfig = null;
    private SaveListConfig saveListConfig = null;

    /**
     * userDir comes from SystemConfig; userDirTemplates is that value plus "_template" (for
     * example "u1" becomes "u1_template") and names the folder under the app's external pictures
     * directory where template bitmaps go.
     */
    private String userDir;
    private String userDirTemplates;

    private TextView tvNotice;
    /**
     * Prefix from CommonUtils.makePrefix on the server URL, put in front of every saved template
     * name and of every name checked against the save list, so both sides must use the same value;
     * it stays empty when no server is configured.
     */
    private String PRE = "";

    /**
     * The same JSONArray instance is handed to CardAdapter, so put and remove here change what the
     * adapter shows once notifyDataSetChanged runs; each element is one template's "content"
     * object.
     */
    private JSONArray templates = new JSONArray();
    /**
     * Positions of checked cards, which double as indices into templates; it is replaced by an
     * empty set after a download because removals shift the remaining indices.
     */
    private Set<Integer> selectSet  = new HashSet<>();


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_custom, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The host activity serves as the Context throughout, and the cast assumes it is an
        // AppCompatActivity with a support action bar.
        context = getActivity();
        ((AppCompatActivity)context).getSupportActionBar().setTitle(R.string.title_custom);

        final SystemConfig systemConfig = SystemConfig.getInstance();
        userDir = systemConfig.getUserDir();
        userDirTemplates = userDir + "_template";

        tvNotice = view.findViewById(R.id.tvNotice);
        btnDownload = view.findViewById(R.id.btnDownload);

        RecyclerView recyclerView = view.findViewById(R.id.rvMain);
        StaggeredGridLayoutManager gridLayoutManager = new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(gridLayoutManager);
        // The adapter starts on the still empty array; getTemplates fills it later and notifies
        // the adapter.
        cardAdapter = new CardAdapter(getContext(), templates);
        recyclerView.setAdapter(cardAdapter);


        Gson gsonClient = new Gson();
        SharedPreferences sp = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        // A missing key yields "", and Gson returns null for empty input, so an unregistered
        // device ends in the else branch with only a toast.
        serverConfig = gsonClient.fromJson(sp.getString(SERVER_CONFIG, ""), ServerConfig.class);

        if (serverConfig != null && serverConfig.getUrl()!=null) {
            String serverUrl = serverConfig.getUrl();
            PRE = CommonUtils.getInstance().makePrefix(serverUrl);

            String savelistConfigString = sp.getString(SAVELIST_CONFIG, "");
            // Both the download handler and the fetch filter call getSaveList on this object, so
            // it must be set before either runs, which is why it is parsed inside this branch.
            saveListConfig = CommonUtils.getInstance().jsonToSaveListConfig(savelistConfigString);

            btnDownload.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view) {
                    AlertDialogFragment alertDialog = new AlertDialogFragment(R.string.warn_title, R.string.are_you_sure_to_download, R.drawable.ic_warn, new AlertDialogCallback(){
                        @Override
                        public void onPositiveButtonClicked() {
                            // One try covers the whole batch: an exception at any template skips
                            // the preferences write, the list removal and the success toast,
                            // though files already written stay on disk.
                            try {
                                // selectSet has no order, so its indices are copied and sorted to
                                // process templates in ascending order; for example {3, 0, 2}
                                // becomes [0, 2, 3].
                                List<Integer> list = new ArrayList<>();
                                for (Integer i: selectSet) {
                                    list.add(i);
                                }
                                Collections.sort(list);

                                // This is the list held by saveListConfig, so entries added below
                                // are part of the JSON written to preferences afterwards.
                                List<Template> saveList = saveListConfig.getSaveList();
                                List<Integer> savedList = new ArrayList<>();
                                for (Integer j: list) {
                                    JSONObject json = templates.getJSONObject(j);

                                    String templateName = json.getString("name");
                                    String direction = json.getString("direction");

                                    List<Property> properties = new ArrayList<>();
                                    // The properties list is created here and filled by
                                    // makeTemplate through the shared reference, so the Template
                                    // ends up holding the data-bound fields without a separate
                                    // setter call.
                                    Template tmp = new Template(0, templateName, 0, direction, properties);

                                    // makeTemplate paints the fixed parts into bmp and appends the
                                    // data-bound parts to properties; a JSONException from a
                                    // malformed item aborts the whole batch through the outer
                                    // catch.
                                    Bitmap bmp = makeTemplate(json, properties);

                                    //save bmp to local file
                                    if(saveBMPTemplate(userDirTemplates, bmp, PRE+templateName)){
                                        tmp.setName(PRE+templateName);
                                        saveList.add(tmp);
                                        savedList.add(j);
                                    }
                                }

                                //save setting
                                SharedPreferences.Editor spEditor = sp.edit();
                                // The whole config, including the new entries, is serialized
                                // again, and commit writes it synchronously before the list is
                                // changed.
                                spEditor.putString(SAVELIST_CONFIG, new Gson().toJson(saveListConfig));
                                spEditor.commit();

                                // Only the saved templates leave the offered list, so an unsaved
                                // one can be tried again. Removing from the highest index down
                                // keeps the lower indices valid. Removing in ascending order would
                                // shift later entries and drop the wrong templates.
                                Collections.reverse(savedList);
                                for(Integer k: savedList) {
                                    // k is an Integer auto-unboxed to JSONArray.remove(int), so it
                                    // removes by index; for saved indices [0, 2, 3] the reversed
                                    // order removes 3, then 2, then 0.
                                    templates.remove(k);
                                }

                                // A fresh set is used because the old positions would now point at
                                // shifted entries; rebinding after notifyDataSetChanged unchecks
                                // every card against it.
                                selectSet = new HashSet<>();
                                cardAdapter.notifyDataSetChanged();

                                Toast.makeText(context, R.string.download_success, Toast.LENGTH_SHORT).show();
                            }catch (Exception e){
                                Log.e(TAG, e.getMessage());
                            }
                        }
                    });
                    alertDialog.show(getFragmentManager(), "alert");
                }
            });

            tvNotice.setVisibility(View.VISIBLE);
            getTemplates();

        }else{
            Toast.makeText(context, R.string.you_should_register, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Runs the blocking request on a one-off worker thread and posts the parsing to the main
     * looper, so templates, the adapter and the views change only on the main thread.
     */
    private void getTemplates(){
        if(serverConfig==null) return;
        final Common common = new Common();

        ExecutorService executor = Executors.newSingleThreadExecutor();
        final Handler handler = new Handler(Looper.getMainLooper());

        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Asks for up to 99999 templates on page 1 for panel type EPD-023B, passing the
                // stored credentials to Common.request; the returned object is used only on the
                // main thread.
                final JSONObject jsonObject = common.request(serverConfig.getUrl() + "/esl/v1/templates/?pageSize=99999&no=1&panelType=EPD-023B", "GET", serverConfig.getUsername(), serverConfig.getPassword());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try{
                            // A missing status or result throws a JSONException that is logged,
                            // and the finally block still swaps the notice for the download
                            // button.
                            int status = jsonObject.getInt("status");
                            JSONObject result = jsonObject.getJSONObject("result");
                            // Only statuses 200 and 202 add templates; any other status leaves the
                            // list as it was but still refreshes the adapter.
                            if(status==200 || status==202){
                                JSONArray jsonArr = result.getJSONArray("templates");
                                if(jsonArr!=null) {

                                    // Names of already saved templates, used to skip ones stored
                                    // earlier; saved names carry the PRE prefix.
                                    List<Template> saveList = saveListConfig.getSaveList();
                                    List<String> nameList = new ArrayList<>();
                                    for (Template temp: saveList) {
                                        nameList.add(temp.getName());
                                    }

                                    for(int i=0; i<jsonArr.length(); ++i){
                                        // The "content" object of each entry is what gets stored,
                                        // previewed and later rendered, and its "value" field
                                        // carries the panel type.
                                        JSONObject json = jsonArr.getJSONObject(i).getJSONObject("content");
                                        String panelType = json.getString("value");

                                        //skip templates of other panels and templates already saved
                                        String templateName = json.getString("name");
                                        // For example, with PRE "p_" and a saved entry "p_Price",
                                        // a fetched template named "Price" is skipped, while
                                        // "Promo" is appended.
                                        if("EPD-023B".equals(panelType) && nameList.indexOf(PRE+templateName)==-1) templates.put(json);
                                    }
                                }
                            }
                            cardAdapter.notifyDataSetChanged();
                        }
                        catch (Exception e){
                            Log.e(TAG, e.getMessage());
                        }finally {
                            // Runs on success and on failure alike, so the loading notice never
                            // stays up and the button appears even when no templates arrived.
                            tvNotice.setVisibility(View.GONE);
                            btnDownload.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }
        });
        // The worker ends once the request is done.
        executor.shutdown();
    }

    /**
     * Renders a template for a card: every shown item is drawn, an eslText item appears as the
     * literal word DATA in red, and a malformed item is skipped, unlike makeTemplate, which turns
     * text and most codes into properties instead.
     */
    private void preview(JSONObject json, ImageView imageView) throws JSONException {
        Bitmap bmp = Bitmap.createBitmap(EPD023_WIDTH, EPD023_HEIGHT, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);

        String backgroundColor = json.getString("backgroundcolor");
        Paint p = new Paint();
        p.setStyle(Paint.Style.FILL);

        int color;
        // Color.parseColor throws IllegalArgumentException for anything it does not recognise, so
        // an unknown or empty background color becomes white.
        try {
            color = Color.parseColor(backgroundColor);
        }
        catch (Exception e){
            color = Color.WHITE;
        }

        p.setColor(color);
        RectF rect = new RectF(0, 0, EPD023_WIDTH, EPD023_HEIGHT);
        canvas.drawRect(rect, p);

        String direction = json.getString("direction");
        // translate then rotate(-90) maps a portrait point (x, y) to bitmap point (y, 128 - x);
        // for example (10, 20) lands at (20, 118), so portrait items are laid out in a 128-wide by
        // 296-tall space.
        if("portrait".equals(direction)){
            canvas.translate(0, EPD023_HEIGHT);
            canvas.rotate(-90);
        }

        JSONArray jsonArr = json.getJSONArray("items");
        for(int i=0; i<jsonArr.length(); ++i){
            try {
                JSONObject obj = jsonArr.getJSONObject(i);
                String type         = obj.getString("type");

                // Splitting on "px" and taking the first part strips the unit: "12.5px" gives
                // 12.5, and a bare "12" passes through unchanged.
                Float left          = Float.parseFloat(obj.getString("left").split("px")[0]);
                Float top           = Float.parseFloat(obj.getString("top").split("px")[0]);
                Float w    = Float.parseFloat(obj.getString("width").split("px")[0]);
                Float h   = Float.parseFloat(obj.getString("height").split("px")[0]);
                String value        = obj.getString("value");
                String show         = obj.getString("show");

                // Only the exact string "true" shows an item; any other value hides it without
                // error.
                if("true".equals(show)) {
                    switch (type) {
                        case "eslLabel": {
                            // The size must be a whole number after the unit is removed; a
                            // NumberFormatException is not caught per item, so it ends the whole
                            // preview and reaches the adapter's catch.
                            int fontsize = Integer.parseInt(obj.getString("fontsize").split("px")[0]);
                            String fontColor = obj.getString("color");
                            String backgroundcolor = obj.getString("backgroundcolor");
                            String textalign = obj.getString("textalign");
                            String fontweight = obj.getString("fontweight");

                            drawLabel(canvas, value, top, left, h, w, fontsize, fontColor, backgroundcolor, textalign, fontweight);
                            break;
                        }
                        case "eslText": {
                            int fontsize = Integer.parseInt(obj.getString("fontsize").split("px")[0]);
                            // The item's value is replaced by the word DATA in red, marking the
                            // field as data-bound in the preview.
                            String fontColor = "#FF0000";   //red
                            String backgroundcolor = obj.getString("backgroundcolor");
                            String textalign = obj.getString("textalign");
                            String fontweight = obj.getString("fontweight");

                            drawLabel(canvas,"DATA", top, left, h, w, fontsize, fontColor, backgroundcolor, textalign, fontweight);
                            break;
                        }
                        case "eslImage": {
                            boolean dithering = obj.getBoolean("dithering");
                            String sample = obj.getString("sample");

                            drawImage(canvas, value, top, left, h, w, sample, dithering);
                            break;
                        }
                        case "eslShape": {
                            int linewidth = Integer.parseInt(obj.getString("lineWidth"));
                            String shapecolor = obj.getString("color");
                            String shapefillcolor = obj.getString("filledcolor");
                            String shapebackgroundcolor = obj.getString("backgroundcolor");

                            drawShape(canvas, value, top, left, h, w, linewidth, shapecolor, shapefillcolor, shapebackgroundcolor);
                            break;
                        }
                        case "eslLine": {
                            int linewidth = Integer.parseInt(obj.getString("lineWidth"));
                            String linecolor = obj.getString("color");
                            String linedirection = obj.getString("direction");

                            drawLine(canvas, value, top, left, h, w, linedirection, linewidth, linecolor);
                            break;
                        }
                        case "eslQrcode": {
                            String sample = obj.getString("sample");

                            drawQRCode(canvas, value, top, left, h, w, sample);
                            break;
                        }
                        case "eslBarcode": {
                            String sample = obj.getString("sample");
                            String barcodetype = obj.getString("barcodetype");

                            drawBarcode(canvas, value, top, left, h, w, sample, barcodetype);
                            break;
                        }
                    }
                }
            }catch (JSONException e){
                e.printStackTrace();
            }
        }

        // A new bitmap is built and set each time a card is bound, sized to the full panel.
        imageView.setImageBitmap(bmp);
    }

    /**
     * Builds the saved form of a template: labels, shapes, lines and items whose value is
     * "__userDefined__" are painted into the returned bitmap, while eslText items and other image,
     * QR and barcode items are appended to properties with their geometry rounded (for example
     * left 10.6 becomes 11). There is no per-item catch, so any JSONException reaches the download
     * handler.
     */
    private Bitmap makeTemplate(JSONObject json, List<Property> properties) throws JSONException {
        Bitmap bmp = Bitmap.createBitmap( EPD023_WIDTH, EPD023_HEIGHT, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);

        String backgroundColor = json.getString("backgroundcolor");
        Paint p = new Paint();
        p.setStyle(Paint.Style.FILL);

        int color;
        try {
            color = Color.parseColor(backgroundColor);
        }
        catch (Exception e){
            color = Color.WHITE;
        }

        p.setColor(color);
        RectF rect = new RectF(0, 0, EPD023_WIDTH, EPD023_HEIGHT);
        canvas.drawRect(rect, p);

        String direction = json.getString("direction");
        if("portrait".equals(direction)){
            canvas.translate(0, EPD023_HEIGHT);
            canvas.rotate(-90);
        }

        JSONArray jsonArr = json.getJSONArray("items");

        for(int i=0; i<jsonArr.length(); ++i){
            JSONObject obj = jsonArr.getJSONObject(i);

            String type         = obj.getString("type");
            Float left          = Float.parseFloat(obj.getString("left").split("px")[0]);
            Float top           = Float.parseFloat(obj.getString("top").split("px")[0]);
            Float w    = Float.parseFloat(obj.getString("width").split("px")[0]);
            Float h  = Float.parseFloat(obj.getString("height").split("px")[0]);
            String value        = obj.getString("value");
            String show         = obj.getString("show");

            if("true".equals(show)) {
                switch (type) {
                    case "eslLabel": {
                        int fontsize = Integer.parseInt(obj.getString("fontsize").split("px")[0]);
                        String fontColor = obj.getString("color");
                        String backgroundcolor = obj.getString("backgroundcolor");
                        String textalign = obj.getString("textalign");
                        String fontweight = obj.getString("fontweight");

                        drawLabel(canvas, value, top, left, h, w, fontsize, fontColor, backgroundcolor, textalign, fontweight);
                        break;
                    }
                    case "eslText": {
                        int fontsize = Integer.parseInt(obj.getString("fontsize").split("px")[0]);
                        String fontColor = obj.getString("color");
                        String backgroundcolor = obj.getString("backgroundcolor");
                        String textalign = obj.getString("textalign");
                        String fontweight = obj.getString("fontweight");

                        // An unparsable text color falls back to black; alignment maps "center"
                        // and "right" to Gravity values, and any other string stays left.
                        int textColor = Color.BLACK;
                        try {
                            textColor = Color.parseColor(fontColor);
                        }
                        catch (Exception e){
                            textColor = Color.BLACK;
                        }

                        int textAlign = Gravity.LEFT;
                        if("center".equals(textalign)) textAlign = Gravity.CENTER_HORIZONTAL;
                        else if("right".equals(textalign)) textAlign = Gravity.RIGHT;

                        int fontStyle = Typeface.NORMAL;
                        if("bold".equals(fontweight)) fontStyle = Typeface.BOLD;

                        // Geometry is rounded to ints; the parsed size, color, alignment and the
                        // item's value go into the TextProperty, and the remaining arguments are
                        // fixed values.
                        properties.add(new TextProperty(0, 1, fontStyle, "", Math.round(left), Math.round(top), Math.round(w), Math.round(h), fontsize, textColor, 0, value, textAlign, true));
                        break;
                    }
                    case "eslImage": {
                        boolean dithering = obj.getBoolean("dithering");
                        String sample = obj.getString("sample");

                        // A "__userDefined__" image carries its own data in sample and is painted
                        // into the background; any other value is kept only as an ImageProperty
                        // with its rectangle.
                        if("__userDefined__".equals(value)){
                            drawImage(canvas, value, top, left, h, w, sample, dithering);
                        }
                        else {
                            properties.add(new ImageProperty(0, Math.round(left), Math.round(top), Math.round(w), Math.round(h), "", ""));
                        }
                        break;
                    }
                    case "eslShape": {
                        int linewidth = Integer.parseInt(obj.getString("lineWidth"));
                        String shapecolor = obj.getString("color");
                        String shapefillcolor = obj.getString("filledcolor");
                        String shapebackgroundcolor = obj.getString("backgroundcolor");

                        drawShape(canvas, value, top, left, h, w, linewidth, shapecolor, shapefillcolor, shapebackgroundcolor);
                        break;
                    }
                    case "eslLine": {
                        int linewidth = Integer.parseInt(obj.getString("lineWidth"));
                        String linecolor = obj.getString("color");
                        String linedirection = obj.getString("direction");

                        drawLine(canvas, value, top, left, h, w, linedirection, linewidth, linecolor);
                        break;
                    }
                    case "eslQrcode": {
                        String sample = obj.getString("sample");

                        // The same split as for images: a user-defined QR code is painted now with
                        // sample as content, and any other value becomes a QrcodeProperty holding
                        // sample and value.
                        if("__userDefined__".equals(value)){
                            drawQRCode(canvas, value, top, left, h, w, sample);
                        }
                        else {
                            properties.add(new QrcodeProperty(0, Math.round(left), Math.round(top), Math.round(w), Math.round(h), sample, value));
                        }
                        break;
                    }
                    case "eslBarcode": {
                        String sample = obj.getString("sample");
                        String barcodetype = obj.getString("barcodetype");

                        if("__userDefined__".equals(value)){
                            drawBarcode(canvas, value, top, left, h, w, sample, barcodetype);
                        }
                        else {
                            // The sample is swapped for the same per-type default contents
                            // drawBarcode uses; an unrecognised type keeps the item's own sample.
                            if("code39".equalsIgnoreCase(barcodetype)) sample = "CAR001";
                            else if("ean13".equalsIgnoreCase(barcodetype)) sample = "6901234567892";
                            else if("code128".equalsIgnoreCase(barcodetype)) sample = "CAR001";
                            else if("upc".equalsIgnoreCase(barcodetype)) sample = "639382000393";
                            properties.add(new BarcodeProperty(0, Math.round(left), Math.round(top), Math.round(w), Math.round(h), sample, value, barcodetype));
                        }
                        break;
                    }
                }
            }
        }

        return bmp;
    }

    /**
     * Fills the item's box with its background ("transparent" gives a clear fill, an unparsable
     * color gives white), then draws each newline-separated line of text; the text is not clipped
     * to the box.
     */
    private void drawLabel(Canvas canvas, String label, float top, float left, float h, float w,  int fontsize, String fontColor , String backgroundcolor, String textalign, String fontweight){
        Paint p_backgroundcolor = new Paint();
        p_backgroundcolor.setStyle(Paint.Style.FILL);

        int colorBackground = Color.WHITE;
        try {
            if("transparent".equals(backgroundcolor)){
                colorBackground = Color.TRANSPARENT;
            }
            else{
                colorBackground = Color.parseColor(backgroundcolor);
            }
        }
        catch (Exception e){
            colorBackground = Color.WHITE;
        }
        p_backgroundcolor.setColor(colorBackground);

        RectF rect = new RectF(left, top, left+w, top+h);
        canvas.drawRect(rect, p_backgroundcolor);

        Paint paint = new Paint();

        if ("bold".equals(fontweight)) {
            paint.setTypeface(Typeface.DEFAULT_BOLD);
        }
        else {
            paint.setTypeface(Typeface.DEFAULT);
        }

        // Text color falls back to black when it cannot be parsed.
        int colorText = 0;
        try {
            colorText = Color.parseColor(fontColor);
        }
        catch (Exception e){
            colorText = Color.BLACK;
        }

        paint.setColor(colorText);
        paint.setTextSize(fontsize);

        String[] strArr = label.split("\n");
        for(int i=0; i<strArr.length; ++i) {
            float textWidth = paint.measureText(strArr[i]);
            float y = Math.abs(paint.ascent() - paint.descent()) + Math.abs(paint.ascent() - paint.descent()) * i;

            float x = left;
            // Horizontal placement inside the box: with left 10, w 100 and a text 40 wide, center
            // gives x = 40 and right gives x = 70.
            if ("center".equals(textalign)) {
                x = left + w / 2 - textWidth / 2;
            }
            else if ("right".equals(textalign)) {
                x = left + w - textWidth;
            }

            canvas.drawText(strArr[i], x, y+top, paint);
        }
    }

    /**
     * Draws the bundled sample image stretched to the box unless the value is "__userDefined__"
     * and sample contains a comma; in that case the text after the first comma is decoded as
     * Base64 image data, scaled to the box, optionally dithered and drawn.
     */
    private void drawImage(Canvas canvas, String value, float top, float left, float h, float w, String sample, boolean dithering){
        String header = ",";
        int index = sample.indexOf(header);
        if(!"__userDefined__".equals(value) || index==-1) {
            final Resources resources = getResources();
            final Drawable drawable = resources.getDrawable(R.drawable.sample_image);
            drawable.setBounds((int) left, (int) top, (int) (left + w), (int) (top + h));
            drawable.draw(canvas);
        }
        else{
            byte[] decodedData = Base64.decode(sample.substring(index + header.length()), Base64.DEFAULT);
            // BitmapFactory returns null for bytes it cannot decode, and that null then goes to
            // getResizedBitmap with no guard here.
            Bitmap bmp = BitmapFactory.decodeByteArray(decodedData, 0, decodedData.length);

            int width = Math.round(w);
            int height = Math.round(h);


            // getResizedBitmap recycles the decoded source, so only newBmp is used from here on.
            Bitmap newBmp = getResizedBitmap(bmp, width, height);
            Bitmap ditherBmp;

            if(dithering){
                // The library's Floyd–Steinberg routine produces the bitmap that is drawn in place
                // of the scaled one.
                ditherBmp = Utils.floydSteinbergDithering(newBmp);
            }
            else{
                ditherBmp = newBmp;
            }

            canvas.drawBitmap(ditherBmp, left, top, new Paint());

            // Both bitmaps are released after drawing; without dithering they are the same object,
            // and the isRecycled checks stop a second recycle.
            if(!newBmp.isRecycled()) newBmp.recycle();
            if(!ditherBmp.isRecycled()) ditherBmp.recycle();
        }
    }

    /**
     * Scales each axis on its own to the target size, so the aspect ratio is not kept: 200×100 to
     * 100×100 uses scaleX 0.5 and scaleY 1. The input bitmap is recycled, so callers must not use
     * it afterwards.
     */
    private Bitmap getResizedBitmap(Bitmap bitmap, int newWidth, int newHeight) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        float scaleX = (float) newWidth / width;
        float scaleY = (float) newHeight / height;

        Matrix matrix = new Matrix();
        matrix.postScale(scaleX, scaleY);

        Bitmap newBmp = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, false);
        if(!bitmap.isRecycled()) bitmap.recycle();

        return newBmp;
    }

    /**
     * Optionally fills the box with the background color, strokes the outline of a rectangle,
     * circle or triangle in the shape color, and optionally fills its inside with the fill color;
     * any other value draws only the background. linewidth / 2 is integer division, so 3 gives 1.
     */
    private void drawShape(Canvas canvas, String value, float top, float left, float h, float w, int linewidth, String shapecolor, String shapefillcolor, String shapebackgroundcolor ){
        Paint p_background = new Paint();
        if (!"transparent".equals(shapebackgroundcolor)) {
            p_background.setStrokeWidth(1);

            int shapeBgColor = Color.WHITE;
            try {
                shapeBgColor = Color.parseColor(shapebackgroundcolor);
            }
            catch (Exception e){
                shapeBgColor = Color.WHITE;
            }
            p_background.setColor(shapeBgColor);
            p_background.setStyle(Paint.Style.FILL);

            RectF rect = new RectF(left, top, left + w, top + h);
            canvas.drawRect(rect, p_background);
        }

        Paint p_shape = new Paint();
        // One Paint serves both passes: it strokes first, then is switched to the fill color and
        // FILL style.
        p_shape.setStrokeWidth(linewidth);

        int shapefilledColor = Color.BLACK;
        try {
            shapefilledColor = Color.parseColor(shapecolor);
        }
        catch (Exception e){
            shapefilledColor = Color.BLACK;
        }

        p_shape.setColor(shapefilledColor);

        if (value.equals("rectangle")) {
            p_shape.setStyle(Paint.Style.STROKE);

            // The outline is inset by linewidth/2 at top and left and by linewidth at right and
            // bottom; with left 0, top 0, w 50, h 30 and linewidth 4 the outline is (2, 2, 46, 26)
            // and the fill (4, 4, 46, 26).
            RectF r = new RectF(left+linewidth/2, top+linewidth/2, left+w-linewidth, top+h-linewidth);
            canvas.drawRect(r, p_shape);

            if(!"transparent".equals(shapefillcolor)) {
                shapefilledColor = Color.BLACK;
                try {
                    shapefilledColor = Color.parseColor(shapefillcolor);
                }
                catch (Exception e){
                    shapefilledColor = Color.BLACK;
                }
                p_shape.setColor(shapefilledColor);
                p_shape.setStyle(Paint.Style.FILL);  //FILL

                r = new RectF(left + linewidth, top + linewidth, left + w - linewidth, top + h - linewidth);
                canvas.drawRect(r, p_shape);
            }
        } else if (value.equals("circle")) {
            p_shape.setStyle(Paint.Style.STROKE);

            float cx = left + w/2;
            float cy = top + h/2;
            // The radius depends on the width only: w 40 and linewidth 4 give an outline radius of
            // 18 and a fill radius of 16, while h only sets the center.
            float radius = w - linewidth;
            radius /= 2;
            canvas.drawCircle(cx, cy, radius, p_shape);

            if(!"transparent".equals(shapefillcolor)) {
                shapefilledColor = Color.BLACK;
                try {
                    shapefilledColor = Color.parseColor(shapefillcolor);
                }
                catch (Exception e){
                    shapefilledColor = Color.BLACK;
                }
                p_shape.setColor(shapefilledColor);
                p_shape.setStyle(Paint.Style.FILL);  //FILL

                radius = w - 2*linewidth;
                radius /= 2;
                canvas.drawCircle(cx, cy, radius, p_shape);
            }
        } else if (value.equals("triangle")) {
            p_shape.setStyle(Paint.Style.STROKE);

            Path path = new Path();
            // Apex at the top center, inset by linewidth, with base corners linewidth in from each
            // side and linewidth/2 above the bottom; the fill path repeats the same points.
            path.moveTo(left + w / 2, top + linewidth);
            path.lineTo(left + linewidth, top + h - linewidth / 2);
            path.lineTo(left + w - linewidth, top + h - linewidth / 2);
            path.close();
            canvas.drawPath(path, p_shape);

            if(!"transparent".equals(shapefillcolor)) {
                shapefilledColor = Color.BLACK;
                try {
                    shapefilledColor = Color.parseColor(shapefillcolor);
                }
                catch (Exception e){
                    shapefilledColor = Color.BLACK;
                }
                p_shape.setColor(shapefilledColor);
                p_shape.setStyle(Paint.Style.FILL);  //FILL

                Path path2 = new Path();
                path2.moveTo(left + w / 2, top + linewidth);
                path2.lineTo(left + linewidth, top + h - linewidth / 2);
                path2.lineTo(left + w - linewidth, top + h - linewidth / 2);
                path2.close();
                canvas.drawPath(path2, p_shape);
            }
        }
    }

    /**
     * Draws one straight line: "horizontal" (any case) runs at y = top + linewidth/2 from left to
     * left + w - linewidth, and every other direction is vertical at x = left + linewidth/2. With
     * linewidth 3 and top 10 the line sits at y = 11.
     */
    private void drawLine(Canvas canvas, String value, float top, float left, float h, float w, String direction, int linewidth, String color){
        Paint p = new Paint();
        p.setStrokeWidth(linewidth);

        int shapefilledColor = Color.BLACK;
        try {
            shapefilledColor = Color.parseColor(color);
        }
        catch (Exception e){
            shapefilledColor = Color.BLACK;
        }

        p.setColor(shapefilledColor);
        p.setStyle(Paint.Style.STROKE);
        if ("horizontal".equalsIgnoreCase(direction)) {
            float sy = linewidth / 2 + top;
            canvas.drawLine(left, sy, w + left - linewidth, sy, p);
        } else {
            float sx = linewidth / 2 + left;
            canvas.drawLine(sx, top, sx, h + top - linewidth, p);
        }
    }

    /**
     * Clears the box to white, then draws a QR code of the default address, or of sample when the
     * value is "__userDefined__", with zero margin and low error correction; an encoding failure
     * is printed and leaves only the white box.
     */
    private void drawQRCode(Canvas canvas, String value, float top, float left, float h, float w, String sample){
        Paint p = new Paint();
        p.setStyle(Paint.Style.FILL);
        p.setColor(Color.WHITE);

        RectF rect = new RectF(left, top, left+w, top+h);
        canvas.drawRect(rect, p);

        String urlValue = "http://www.vendor.example";
        if("__userDefined__".equals(value)) urlValue = sample;

        try {
            Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
            hints.put(EncodeHintType.CHARACTER_SET, "ISO-8859-1");
            hints.put(EncodeHintType.MARGIN, 0);
            hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.L);

            BarcodeEncoder barcodeEncoder = new BarcodeEncoder();
            // The UTF-8 bytes are reread as ISO-8859-1, one char per byte, and the encoder set to
            // ISO-8859-1 writes those same bytes back, so the code carries the UTF-8 bytes; "é"
            // travels as the two bytes C3 A9.
            String result = new String(urlValue.getBytes("UTF-8"), "ISO-8859-1");
            // The code is encoded straight at the box size, with w and h truncated to ints (60.8
            // becomes 60).
            Bitmap bmp = barcodeEncoder.encodeBitmap(result, BarcodeFormat.QR_CODE, (int) w, (int) h, hints);

            int l = (int) left;
            int t = (int) top;
            // Source and destination rectangles have the same size, so the code is copied to
            // (left, top) without scaling.
            canvas.drawBitmap(bmp, new Rect(0, 0, (int) w - 1, (int) h - 1), new Rect(l, t, l + (int) w - 1, t + (int) h - 1), new Paint());

            if(!bmp.isRecycled()) bmp.recycle();
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Clears a box 10 px wider than the item to white, encodes the default or user-defined
     * contents for the chosen type into a bar matrix 10 px shorter than the box, copies it pixel
     * by pixel into a bitmap and draws that at the item's corner. An unrecognised type leaves
     * bitMatrix null, and the resulting exception is caught, so only the white box remains.
     */
    private void drawBarcode(Canvas canvas, String value, float top, float left, float h, float w, String sample, String barcodetype) {
        try {
            Paint p = new Paint();
            p.setStyle(Paint.Style.FILL);
            p.setColor(Color.WHITE);

            RectF r = new RectF(left, top, left + w + 10, top + h);
            canvas.drawRect(r, p);

            Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            // A margin of 1 and a requested width of 1 make the writer return its natural width,
            // that is, the module count plus the margin, so bars are one pixel per module and are
            // not stretched to the box.
            hints.put(EncodeHintType.MARGIN, 1);
            hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.L);

            com.google.zxing.common.BitMatrix bitMatrix = null;

            if ("code39".equalsIgnoreCase(barcodetype)) {
                String codevalue = "CAR001";
                if ("__userDefined__".equals(value)) codevalue = sample;

                // Code 39 contents are uppercased first; the other three types pass their contents
                // through unchanged.
                bitMatrix = new Code39Writer().encode(codevalue.toUpperCase(), BarcodeFormat.CODE_39, 1, (int) h - 10, hints);
            } else if ("ean13".equalsIgnoreCase(barcodetype)) {
                String codevalue = "6901234567892";
                if ("__userDefined__".equals(value)) codevalue = sample;

                // The height is h - 10, so a 40 px box gives 30 px tall bars.
                bitMatrix = new EAN13Writer().encode(codevalue, BarcodeFormat.EAN_13, 1, (int) h - 10, hints);
            } else if ("code128".equalsIgnoreCase(barcodetype)) {
                String codevalue = "CAR001";
                if ("__userDefined__".equals(value)) codevalue = sample;

                bitMatrix = new Code128Writer().encode(codevalue, BarcodeFormat.CODE_128, 1, (int) h - 10, hints);
            } else if ("upc".equalsIgnoreCase(barcodetype)) {
                String codevalue = "639382000393";
                if ("__userDefined__".equals(value)) codevalue = sample;

                bitMatrix = new UPCAWriter().encode(codevalue, BarcodeFormat.UPC_A, 1, (int) h - 10, hints);
            }

            int bitMatrix_height = bitMatrix.getHeight();
            int bitMatrix_width = bitMatrix.getWidth();
            Bitmap bmp = Bitmap.createBitmap( bitMatrix_width, bitMatrix_height, Bitmap.Config.ARGB_8888);

            // Set cells become black pixels and all others white, column by column.
            for (int i = 0; i < bitMatrix_width; i++) {
                for (int j = 0; j < bitMatrix_height; j++) {
                    int color = (bitMatrix.get(i, j)) ? Color.BLACK : Color.WHITE;
                    bmp.setPixel(i, j, color);
                }
            }

            int l = (int) left;
            int t = (int) top;
            // The source rectangle matches the box size, so the bar bitmap is drawn unscaled with
            // its top-left corner at (left, top).
            canvas.drawBitmap(bmp, new Rect(0, 0, (int) w - 1, (int) h - 1), new Rect(l, t, l + (int) w - 1, t + (int) h - 1), new Paint());

            if(!bmp.isRecycled()) bmp.recycle();
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Binds each template in the shared array to a card showing its name, a rendered preview and a
     * checkbox whose state is kept in the fragment's selectSet by position.
     */
    private class CardAdapter extends RecyclerView.Adapter<CardAdapter.MyViewHolder> {
        private Context context;
        private JSONArray temps = new JSONArray();

        class MyViewHolder extends RecyclerView.ViewHolder {
            ImageView ivImage;
            TextView tvName;
            CheckBox cbCheck;
            View itemView;

            public MyViewHolder(View itemView) {
                super(itemView);
                ivImage = itemView.findViewById(R.id.ivMainImage);
                cbCheck = itemView.findViewById(R.id.cbMainCheck);
                tvName = itemView.findViewById(R.id.tvName);
                this.itemView = itemView;
            }
        }

        CardAdapter(Context context, JSONArray temps) {
            this.context = context;
            this.temps = temps;
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater = LayoutInflater.from(context);
            View view = layoutInflater.inflate(R.layout.item_view_custom, parent, false);
            return new MyViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final MyViewHolder holder, final int position) {
            // Guards against binding while the shared array is empty, for example between a
            // removal and the next refresh.
            if(temps.length()==0) return;

            try {
                JSONObject json = temps.getJSONObject(position);
                String name = json.getString("name");

                holder.tvName.setText(name);
                // The preview is rendered again on every bind; there is no cache.
                preview(json, holder.ivImage);

                //check box
                holder.cbCheck.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener(){
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked){
                        if(isChecked){
                            // The position captured at bind time is the key, matching the indices
                            // the download handler reads from templates.
                            selectSet.add(position);
                            holder.itemView.setBackgroundColor(Color.parseColor("#6200EE"));
                        }else{
                            selectSet.remove(position);
                            holder.itemView.setBackgroundColor(Color.parseColor("#4c4c4c"));
                        }
                    }
                });

                // Restores the checkbox from selectSet, which keeps recycled views from showing
                // another card's state.
                if(selectSet!=null && selectSet.contains(position)){
                    holder.cbCheck.setChecked(true);
                }
                else{
                    holder.cbCheck.setChecked(false);
                }
            }
            catch (Exception e){
                e.printStackTrace();
            }
        }

        @Override
        public int getItemCount() {
            return temps.length();
        }

        @Override
        public int getItemViewType(final int position) {
            // Returning the position makes each position its own view type, so a holder is reused
            // only for the same position.
            return position;
        }
    }

    /**
     * Writes the bitmap under the app's external pictures directory in the folder named by the
     * userDir parameter, as filename + ".bmp" with PNG-encoded content; it returns true only when
     * the file was written without exception. When storage is mounted, the finally block closes
     * the stream and recycles the bitmap on every path, including the early returns.
     */
    public boolean saveBMPTemplate(final String userDir, final Bitmap bitmap, final String filename) {
        if (mediaMounted()) {
            FileOutputStream fout = null;
            try {
                final File rootDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
                // getExternalFilesDir can return null, and the NullPointerException that follows
                // is caught and reported as false.
                if (rootDir.exists() || rootDir.mkdirs()) {
                    final String path = rootDir.getAbsolutePath() + File.separator + userDir;
                    final File subDir = new File(path);
                    if (subDir.exists() || subDir.mkdirs()) {
                        String name = filename + ".bmp";
                        final File file = new File(subDir, name);
                        // Names that resolve outside the folder are refused; for example "../x"
                        // canonicalizes to the parent and returns false.
                        if (!file.getCanonicalPath().startsWith(subDir.getCanonicalPath() + File.separator)) {
                            Log.e(TAG, "Invalid template file name: " + filename);
                            return false;
                        }
                        fout = new FileOutputStream(file);
                        // The quality value 100 has no effect on PNG, which is lossless.
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, fout);
                    } else {
                        showToast(R.string.external_storage_directory_not_created);
                        return false;
                    }
                } else {
                    showToast(R.string.external_storage_directory_not_created);
                    return false;
                }
            } catch (final Exception e) {
                Log.e(TAG, e.toString());
                return false;
            }
            finally {
                try {
                    if(fout!=null) {
                        fout.flush();
                        fout.close();
                    }
                    if(!bitmap.isRecycled()) bitmap.recycle();
                } catch (Exception e) {
                    Log.e(TAG, e.toString());
                }
            }
        } else {
            showToast(R.string.external_storage_not_found);
            return false;
        }

        return true;
    }

    /**
     * Storage counts as available only when its state is exactly MEDIA_MOUNTED; a read-only mount
     * returns false.
     */
    private boolean mediaMounted(){
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * Uses getContext rather than the stored context, so it relies on the fragment still being
     * attached when called.
     */
    private void showToast(final int id) {
        Toast.makeText(getContext(), id, Toast.LENGTH_SHORT).show();
    }
}
