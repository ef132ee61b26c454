/*
 * Robolectric tests that fill built-in templates, save them and check the 296 by 128 picture
 * written for publishing. fill goes through Templates, a category and a template, and types into
 * the field views in order. save presses Save, checks the publish screen's arguments and reads the
 * written bitmap back. Placement is judged with ink, the bounding box of dark pixels in a region,
 * by centre and edges within a few pixels rather than by exact pixels.
 */
package com.telvolia.nfcepaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.EditText;

import com.telvolia.nfcepaper.model.Property;
import com.telvolia.nfcepaper.model.TempOpt;
import com.telvolia.nfcepaper.model.Template;
import com.telvolia.nfcepaper.model.TemplateData;
import com.telvolia.nfcepaper.model.TextProperty;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class TemplateItemTest {
    private AppDriver app;

    @After
    public void tearDown() {
        if (app != null) app.close();
    }

    /** Templates -> category -> template, each field typed in order. */
    private void fill(int category, int template, String... texts) {
        app = new AppDriver();
        app.open(R.id.nav_template);
        app.click(app.item(R.id.gvTempOpt, category));
        assertTrue(app.fragment() instanceof TemplateItemFragment);
        app.click(((ViewGroup) app.activity.findViewById(R.id.lyTemplates)).getChildAt(template));
        ViewGroup fields = app.activity.findViewById(R.id.lyProps);
        // Each text goes to the field view at the same position, which must be an EditText;
        // templates whose first field is not text get no texts.
        for (int i = 0; i < texts.length; i++) ((EditText) fields.getChildAt(i)).setText(texts[i]);
    }

    /** Save, then the picture written into Pictures/Default, whose name the publish screen got. */
    private Bitmap save() {
        app.click(R.id.btnSave);
        assertTrue(app.fragment() instanceof TemplatePublishFragment);
        // filename and tempOpt are the arguments the publish screen received; the file must exist
        // under Pictures/Default at the display size.
        String filename = app.fragment().getArguments().getString("filename");
        assertNotNull(app.fragment().getArguments().getSerializable("tempOpt"));
        assertTrue(filename.endsWith(".bmp"));
        Bitmap bitmap = AppDriver.read(new File(app.pictures("Default"), filename));
        assertEquals(296, bitmap.getWidth());
        assertEquals(128, bitmap.getHeight());
        return bitmap;
    }

    private static boolean dark(int c) {
        // A pixel is dark when its channels sum to under 300: grey 100 gives exactly 300 and is
        // not dark, grey 99 gives 297 and is. Pure red, at 255, also counts as dark.
        return Color.red(c) + Color.green(c) + Color.blue(c) < 300;
    }

    /** The bounds of the dark pixels inside the area, or an empty rect. */
    private static Rect ink(Bitmap bitmap, int left, int top, int right, int bottom) {
        // Starts inverted, with left at the region's right and right at its left, so it is empty
        // with no dark pixel (left >= right). Rect.union moves left and top to the first dark
        // pixel and then pushes right and bottom out to later ones. Right and bottom end on the
        // last dark pixel itself, not one past it.
        Rect r = new Rect(right, bottom, left, top);
        for (int y = top; y < bottom; y++) {
            for (int x = left; x < right; x++) {
                if (dark(bitmap.getPixel(x, y))) r.union(x, y);
            }
        }
        return r;
    }

    @Test
    public void fillsAParkingTemplateAndSavesItForPublishing() {
        fill(0, 0, "Alice Chen", "0912-345-678");
        assertEquals(app.string(R.string.parking), app.title());
        Bitmap bitmap = save();
        Rect name = ink(bitmap, 0, 45, 296, 72);
        Rect phone = ink(bitmap, 0, 73, 296, 100);
        assertTrue(name.height() > 8 && phone.height() > 8);
        // both centred in their box from x 10 to 290
        assertEquals(150, name.centerX(), 4);
        assertEquals(150, phone.centerX(), 4);
        // The rows above the name, inside a 4-pixel margin, must hold no dark pixel.
        assertTrue(ink(bitmap, 4, 4, 292, 45).isEmpty());
    }

    @Test
    public void textsAlignLeftAndRightInTheirBoxes() {
        // price_2: product name centred from x 100, cost and price right-aligned to x 270
        fill(2, 1, "Tea", "10", "25");
        Bitmap price = save();
        assertEquals(195, ink(price, 0, 0, 296, 30).centerX(), 3);
        assertEquals(270, ink(price, 0, 35, 296, 60).right, 3);
        // fill creates a new AppDriver, so the first one is closed here; tearDown closes only the
        // last.
        app.close();
        // guide_3: Wi-Fi name and password left-aligned at x 85
        fill(1, 2, "HomeNet", "secret12");
        Bitmap guide = save();
        assertEquals(85, ink(guide, 0, 48, 296, 70).left, 3);
    }

    @Test
    public void aMultiLineNoteWrapsInsideItsBox() {
        fill(6, 0, "one two three four five six seven eight nine ten eleven twelve");
        Bitmap memo = save();
        Rect note = ink(memo, 0, 40, 296, 128);
        assertTrue("wrapped over several lines", note.height() > 2 * 14);
        assertTrue(note.left >= 30 && note.right <= 230);
    }

    @Test
    public void aPickedPictureIsDitheredIntoItsBox() throws Exception {
        // No texts are passed: field 0 here is not typed into but clicked below, and it starts a
        // picture pick.
        fill(7, 3);
        Bitmap grey = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        grey.eraseColor(Color.rgb(128, 128, 128));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        grey.compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri uri = Uri.parse("content://pictures/grey.png");
        // The content resolver is given the PNG bytes for this URI, so the app can open the picked
        // picture.
        shadowOf(app.activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));

        ViewGroup fields = app.activity.findViewById(R.id.lyProps);
        app.click(fields.getChildAt(0));
        ShadowActivity.IntentForResult pick = shadowOf(app.activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        // Returns the pick result as if the user had chosen this URI.
        shadowOf(app.activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));
        AppDriver.idle();

        Bitmap nameplate = save();
        int black = 0;
        for (int y = 0; y < 128; y++) {
            for (int x = 0; x < 105; x++) {
                int c = nameplate.getPixel(x, y);
                assertTrue(c == Color.BLACK || c == Color.WHITE);
                if (c == Color.BLACK) black++;
            }
        }
        // In the 105 by 128 picture box every pixel is pure black or white, and grey 128 comes out
        // about half black, within 0.05.
        assertEquals(0.5, black / (105.0 * 128), 0.05);
        int outside = nameplate.getPixel(200, 120);
        // A pixel outside the box is neither pure black nor pure white, so only the picked
        // picture's box is reduced to two colours.
        assertTrue(outside != Color.BLACK && outside != Color.WHITE);
    }

    @Test
    public void builtInFieldsLieOnTheDisplayAndBesideTheNameplatePhoto() {
        for (TempOpt opt : TemplateData.getInstance().getTempOptList()) {
            for (Template template : opt.getTemplates()) {
                for (Property p : template.getProps()) {
                    assertTrue(p.getX() >= 0 && p.getX() + p.getWidth() <= 296 && p.getY() + p.getHeight() <= 128);
                    // In templates using nameplate_16, text fields must start at x 105 or beyond,
                    // clear of the 105-pixel-wide picture box checked in the dithering test.
                    if (template.getImage() == R.drawable.nameplate_16 && p instanceof TextProperty) assertTrue(p.getX() >= 105);
                }
            }
        }
    }

    @Test
    public void aTemplateWithoutFieldsSavesItsPlainImage() {
        fill(1, 1);
        assertEquals(0, ((ViewGroup) app.activity.findViewById(R.id.lyProps)).getChildCount());
        Bitmap guide = save();
        // With no fields, the saved picture has no dark pixel inside a 4-pixel margin.
        assertTrue(ink(guide, 4, 4, 292, 124).isEmpty());
    }
}
