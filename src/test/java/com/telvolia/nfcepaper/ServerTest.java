/*
 * Robolectric tests of how the app deals with the template server. Each test runs against a
 * TemplateServer that is started on a free local port from a JSON data file and stopped
 * afterwards. The screen tests register through Settings, wait for Custom to list the server's
 * templates, download one, and remove or clear data, checking toasts, shared preferences and
 * written files. Two tests skip the screens: a Gson round trip of the save list through
 * CommonUtils, and Common.request's results for refused, accepted and unreachable requests.
 * register relies on toastAfter, and customTemplates on the list having loaded, so both wait
 * instead of reading state at once.
 */
package com.telvolia.nfcepaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.telvolia.nfcepaper.config.SaveListConfig;
import com.telvolia.nfcepaper.model.BarcodeProperty;
import com.telvolia.nfcepaper.model.CommonUtils;
import com.telvolia.nfcepaper.model.ImageProperty;
import com.telvolia.nfcepaper.model.Property;
import com.telvolia.nfcepaper.model.QrcodeProperty;
import com.telvolia.nfcepaper.model.Template;
import com.telvolia.nfcepaper.model.TextProperty;
import com.telvolia.nfcepaper.util.Common;
import com.telvolia.stubs.TemplateServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ServerTest {
    private TemplateServer server;
    private String url;
    private AppDriver app;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, and url is built from the port actually bound.
        // The data file path is relative to the directory the tests run in.
        server = TemplateServer.start(0, Paths.get("stubs/server/sample-data.json"));
        url = "http://127.0.0.1:" + server.port();
    }

    @After
    public void tearDown() {
        if (app != null) app.close();
        server.stop();
    }

    private String toastAfter(Runnable action) throws InterruptedException {
        // Resetting first keeps a toast from an earlier step from being taken as the answer to
        // this action.
        ShadowToast.reset();
        action.run();
        AppDriver.waitFor(() -> AppDriver.toast() != null);
        return AppDriver.toast();
    }

    private String register(String username, String password) throws InterruptedException {
        app.open(R.id.nav_setting);
        ((EditText) app.activity.findViewById(R.id.etUrl)).setText(url);
        ((EditText) app.activity.findViewById(R.id.etUsername)).setText(username);
        ((EditText) app.activity.findViewById(R.id.etPassword)).setText(password);
        return toastAfter(() -> app.click(R.id.btnRegister));
    }

    private String preferences(String key) {
        // A missing key reads as an empty string, so the contains() checks fail instead of
        // throwing.
        return app.activity.getSharedPreferences("preferences", Context.MODE_PRIVATE).getString(key, "");
    }

    /** Custom's list once loaded: the names it offers. */
    private List<String> customTemplates() throws InterruptedException {
        app.open(R.id.nav_custom);
        // A visible download button is taken as the sign that the list has loaded; the item count
        // is read only after that.
        AppDriver.waitFor(() -> app.activity.findViewById(R.id.btnDownload).getVisibility() == View.VISIBLE);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < app.list(R.id.rvMain).getAdapter().getItemCount(); i++) {
            names.add(((TextView) app.item(R.id.rvMain, i, R.id.tvName)).getText().toString());
        }
        return names;
    }

    private Bitmap preview(int position) {
        // The preview must be a BitmapDrawable; any other drawable throws ClassCastException.
        return ((BitmapDrawable) ((ImageView) app.item(R.id.rvMain, position, R.id.ivMainImage)).getDrawable()).getBitmap();
    }

    /**
     * Bounds are half-open: left and top are included, right and bottom are not. Top 44 and bottom
     * 46 cover rows 44 and 45 only.
     */
    private static int count(Bitmap bitmap, int color, int left, int top, int right, int bottom) {
        int n = 0;
        for (int y = top; y < bottom; y++) {
            for (int x = left; x < right; x++) if (bitmap.getPixel(x, y) == color) n++;
        }
        return n;
    }

    @Test
    public void registersThenDownloadsACustomTemplate() throws Exception {
        app = new AppDriver();
        // An empty password gives the not-valid toast and a wrong one the failure toast. Only the
        // right password registers, after which the username is stored in server_config.
        assertEquals(app.string(R.string.text_data_is_not_valid), register("alice@example.org", ""));
        assertEquals(app.string(R.string.register_failure), register("alice@example.org", "wrong"));
        assertEquals(app.string(R.string.register_success), register("alice@example.org", "alicepw"));
        assertTrue(preferences("server_config").contains("alice@example.org"));

        assertEquals(Arrays.asList("Shelf", "Asset"), customTemplates());
        Bitmap shelf = preview(0);
        assertTrue("the text field's red placeholder", count(shelf, Color.RED, 100, 10, 286, 34) > 20);
        assertTrue("the line", count(shelf, Color.BLACK, 10, 44, 286, 46) > 200);
        Bitmap asset = preview(1);
        assertTrue("the QR code", count(asset, Color.BLACK, 190, 14, 290, 114) > 1000);
        assertTrue("the barcode", count(asset, Color.BLACK, 10, 60, 180, 100) > 200);

        // Ticks the second template, Asset, before downloading and confirming.
        app.click(app.item(R.id.rvMain, 1, R.id.cbMainCheck));
        app.click(R.id.btnDownload);
        AppDriver.confirm();
        assertEquals(app.string(R.string.download_success), AppDriver.toast());
        // The file and the save-list entry share the name 127001_Asset, and its first two
        // properties come back as their own subclasses.
        assertTrue(new File(app.pictures("Default_template"), "127001_Asset.bmp").exists());
        Template saved = CommonUtils.getInstance().jsonToSaveListConfig(preferences("savelist_config")).getSaveList().get(0);
        assertEquals("127001_Asset", saved.getName());
        assertEquals(QrcodeProperty.class, saved.getProps().get(0).getClass());
        assertEquals(BarcodeProperty.class, saved.getProps().get(1).getClass());
        // Once downloaded, a template is no longer offered in Custom, leaving only Shelf.
        assertEquals(Arrays.asList("Shelf"), customTemplates());
    }

    @Test
    public void clearForgetsTheServerAndRemoveEmptiesTheSaveList() throws Exception {
        app = new AppDriver();
        register("bob", "bobpw");
        customTemplates();
        app.click(app.item(R.id.rvMain, 0, R.id.cbMainCheck));
        app.click(R.id.btnDownload);
        AppDriver.confirm();
        File folder = app.pictures("Default_template");
        assertEquals(1, folder.list().length);

        app.open(R.id.nav_setting);
        app.click(R.id.btnRemoveSaveList);
        assertEquals(app.string(R.string.remove_success), toastAfter(AppDriver::confirm));
        // Removing the save list deletes the Default_template folder itself, not just its file,
        // and empties savelist_config.
        assertFalse(folder.exists());
        assertEquals(0, CommonUtils.getInstance().jsonToSaveListConfig(preferences("savelist_config")).getSaveList().size());

        app.click(R.id.btnClear);
        assertEquals(app.string(R.string.remove_success), toastAfter(AppDriver::confirm));
        // After Clear, opening Custom asks the user to register again, so Clear drops the stored
        // server registration.
        assertEquals(app.string(R.string.you_should_register), toastAfter(() -> app.open(R.id.nav_custom)));
    }

    @Test
    public void theSaveListReadsBackEveryPropertyType() {
        // Its type is none of the four property classes, and Gson parses it straight into the base
        // Property.
        Property unknown = new Gson().fromJson("{\"type\":\"eslShape\",\"x\":1,\"y\":2,\"width\":3,\"height\":4}", Property.class);
        List<Property> props = Arrays.asList(
                new TextProperty(0, 1, 1, "Alice", 10, 20, 100, 24, 20, Color.BLACK, 0, "Name", 5, false),
                new ImageProperty(0, 0, 0, 105, 128, "1", ""),
                new QrcodeProperty(0, 190, 14, 100, 100, "https://example.org", ""),
                new BarcodeProperty(0, 10, 60, 170, 50, "CAR001", "", "code128"),
                unknown);
        SaveListConfig config = new SaveListConfig(Arrays.asList(new Template(3, "127001_Asset", 0, "portrait", props)));
        String json = new Gson().toJson(config);

        SaveListConfig read = CommonUtils.getInstance().jsonToSaveListConfig(json);
        // Writing the read config back gives the same JSON, and each entry keeps its class, so the
        // unknown type stays a plain Property.
        assertEquals(json, new Gson().toJson(read));
        List<Property> back = read.getSaveList().get(0).getProps();
        for (int i = 0; i < props.size(); i++) assertEquals(props.get(i).getClass(), back.get(i).getClass());
    }

    @Test
    public void requestReportsFailuresWithAStatusAndAnEmptyResult() throws Exception {
        Common common = new Common();
        // A wrong password comes back as a result with status 401 rather than as an exception.
        JSONObject unauthorized = common.request(url + "/esl/v1/accounts/login", "GET", "bob", "wrong");
        assertEquals(401, unauthorized.getInt("status"));
        JSONObject ok = common.request(url + "/esl/v1/accounts/login", "GET", "bob", "bobpw");
        assertEquals("bob", ok.getJSONObject("result").getJSONObject("account").getString("username"));

        // With the server stopped the call cannot connect, and request returns status
        // Common.FAILURE with an empty result object, as it does for a string that is not a URL.
        server.stop();
        JSONObject unreachable = common.request(url + "/esl/v1/accounts/login", "GET", "bob", "bobpw");
        assertEquals(Common.FAILURE, unreachable.getInt("status"));
        assertEquals(0, unreachable.getJSONObject("result").length());
        JSONObject badUrl = common.request("not a url", "GET", "bob", "bobpw");
        assertEquals(Common.FAILURE, badUrl.getInt("status"));
    }
}
