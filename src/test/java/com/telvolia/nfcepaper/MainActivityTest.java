/*
 * Tests navigation, the user folder and the home screen's image list through AppDriver. Each test
 * image is a 296 by 128 bitmap of one colour, saved in the Default pictures folder with a chosen
 * modification time, so a row can be identified by one pixel of its thumbnail. The tests cover the
 * drawer's screens and titles, and the user folder derived from a stored server login. They also
 * cover oldest-first listing, deleting selected or all images after confirmation, cancelling, and
 * opening the template catalogue and the publish preview.
 */
package com.telvolia.nfcepaper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import org.robolectric.RuntimeEnvironment;

import com.google.gson.Gson;
import com.telvolia.nfcepaper.config.ServerConfig;
import com.telvolia.nfcepaper.util.SystemConfig;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private AppDriver app;

    @After
    public void tearDown() {
        if (app != null) app.close();
    }

    /**
     * AppDriver.write stores PNG data even under a .bmp name.
     */
    private File image(String name, int color, long modified) throws Exception {
        File file = new File(app.pictures("Default"), name);
        Bitmap bitmap = Bitmap.createBitmap(296, 128, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        AppDriver.write(bitmap, file);
        // Set after writing, since writing the file would replace the modification time.
        file.setLastModified(modified);
        return file;
    }

    private int colorAt(int position) {
        ImageView iv = (ImageView) app.item(R.id.rvMain, position, R.id.ivMainImage);
        // Pixel (10, 10) of the thumbnail's bitmap, which is all one colour.
        return ((BitmapDrawable) iv.getDrawable()).getBitmap().getPixel(10, 10);
    }

    @Test
    public void startsOnHomeAndTheDrawerOpensEveryScreen() {
        app = new AppDriver();
        assertEquals("Home", app.title());
        assertTrue(app.fragment() instanceof MainFragment);
        // With no stored login the user folder is Default.
        assertEquals("Default", SystemConfig.getInstance().getUserDir());

        // The three arrays are matched by index; home comes last, so returning to it is checked
        // too.
        int[] items = {R.id.nav_template, R.id.nav_custom, R.id.nav_encode, R.id.nav_setting, R.id.nav_home};
        Class<?>[] screens = {TemplateFragment.class, CustomFragment.class, EncodeFragment.class, SettingFragment.class, MainFragment.class};
        int[] titles = {R.string.title_template_management, R.string.title_custom, R.string.title_nfc_encoding, R.string.title_setting, R.string.title_home};
        for (int i = 0; i < items.length; i++) {
            app.open(items[i]);
            assertEquals(screens[i], app.fragment().getClass());
            assertEquals(app.string(titles[i]), app.title());
        }
    }

    @Test
    public void userDirComesFromTheStoredServerLogin() {
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences("preferences", Context.MODE_PRIVATE).edit()
                .putString("server_config", new Gson().toJson(new ServerConfig("http://127.0.0.1:1", "alice@example.org", "pw"))).commit();
        app = new AppDriver();
        assertEquals("alice", SystemConfig.getInstance().getUserDir());
    }

    @Test
    public void homeListsImagesOldestFirstAndDeletesThem() throws Exception {
        app = new AppDriver();
        // Written middle, oldest, newest, at 200000, 100000 and 300000 ms, so creation order
        // cannot produce the expected order.
        File middle = image("b.bmp", Color.GREEN, 200_000);
        File oldest = image("a.bmp", Color.RED, 100_000);
        File newest = image("c.bmp", Color.BLUE, 300_000);
        // Home is opened again after writing so the list picks up the new files.
        app.open(R.id.nav_home);
        assertEquals(3, app.list(R.id.rvMain).getAdapter().getItemCount());
        assertArrayEquals(new int[]{Color.RED, Color.GREEN, Color.BLUE}, new int[]{colorAt(0), colorAt(1), colorAt(2)});

        // Delete selected with nothing checked only shows a toast.
        app.click(R.id.btnDelSel);
        assertEquals(app.string(R.string.no_item_is_selected), AppDriver.toast());

        // Checking row 1, the green b.bmp, then confirming removes only that file.
        app.click(app.item(R.id.rvMain, 1, R.id.cbMainCheck));
        app.click(R.id.btnDelSel);
        AppDriver.confirm();
        assertFalse(middle.exists());
        assertTrue(oldest.exists() && newest.exists());
        assertEquals(2, app.list(R.id.rvMain).getAdapter().getItemCount());

        app.click(R.id.btnDelAll);
        AppDriver.confirm();
        assertFalse(oldest.exists() || newest.exists());
        assertEquals(0, app.list(R.id.rvMain).getAdapter().getItemCount());
    }

    @Test
    public void cancelKeepsTheImagesAndNewTemplateOpensTheCatalogue() throws Exception {
        app = new AppDriver();
        File file = image("a.bmp", Color.RED, 100_000);
        app.open(R.id.nav_home);
        app.click(R.id.btnDelAll);
        // Cancel on the delete-all dialog keeps the file.
        AppDriver.answer(android.content.DialogInterface.BUTTON_NEGATIVE);
        assertTrue(file.exists());

        app.click(R.id.btnNewTemplate);
        assertTrue(app.fragment() instanceof TemplateFragment);
        // The template catalogue lists nine options.
        assertEquals(9, app.list(R.id.gvTempOpt).getAdapter().getItemCount());
    }

    @Test
    public void tappingAnImageOpensItsPreviewForPublishing() throws Exception {
        app = new AppDriver();
        image("a.bmp", Color.RED, 100_000);
        app.open(R.id.nav_home);
        // Tapping the thumbnail opens the publish preview, which shows the same red image.
        app.click(app.item(R.id.rvMain, 0, R.id.ivMainImage));
        assertTrue(app.fragment() instanceof TemplatePublishFragment);
        assertEquals(app.string(R.string.title_template_publishing), app.title());
        ImageView preview = app.activity.findViewById(R.id.ivPreview);
        assertEquals(Color.RED, ((BitmapDrawable) preview.getDrawable()).getBitmap().getPixel(5, 5));
    }
}
