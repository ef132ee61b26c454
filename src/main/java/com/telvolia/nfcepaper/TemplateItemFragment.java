/*
 * Lets the user fill a template and save it as an image. onViewCreated fills a strip of thumbnails
 * for the category, wires Save and selects the first template. selectTemplate then builds one
 * input per property, and keeps the values in the template's TextProperty objects and in the
 * pictures map. Every text edit or picked picture redraws the whole preview through drawTemplate.
 * Save draws once more, writes the file with saveBMP and passes its name to the publish screen.
 */
package com.telvolia.nfcepaper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.dranovex.floydsteinbergdithering.Utils;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.telvolia.nfcepaper.model.ImageProperty;
import com.telvolia.nfcepaper.model.Property;
import com.telvolia.nfcepaper.model.TempOpt;
import com.telvolia.nfcepaper.model.Template;
import com.telvolia.nfcepaper.model.TextProperty;
import com.telvolia.nfcepaper.util.SystemConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Shows the templates of one category ("tempOpt"). The picked template gets a field for each text
 * and a picker for each picture; Save draws the 296x128 image into Pictures/userDir and opens
 * TemplatePublishFragment with it.
 */
public class TemplateItemFragment extends Fragment {
    private final static String TAG = "TemplateItemFragment";
    /**
     * Size of the canvas that every preview and saved file is drawn on; property coordinates are
     * in these pixels.
     */
    private static final int WIDTH = 296;
    private static final int HEIGHT = 128;

    private Context context;
    private TempOpt tempOpt;
    private Template template;
    private ImageView ivPreview;
    private LinearLayout lyProps;
    /** Picked pictures, already scaled into their box and dithered, by index of their ImageProperty. */
    private Map<Integer, Bitmap> pictures = new HashMap<>();

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_template_item, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        context = getActivity();
        // The opening fragment must pass the category under "tempOpt" in the arguments.
        tempOpt = (TempOpt) getArguments().getSerializable("tempOpt");
        ((AppCompatActivity) context).getSupportActionBar().setTitle(tempOpt.getName());

        ivPreview = view.findViewById(R.id.ivPreview);
        lyProps = view.findViewById(R.id.lyProps);

        LinearLayout lyTemplates = view.findViewById(R.id.lyTemplates);
        // One clickable thumbnail per template, showing its background drawable.
        for (final Template item : tempOpt.getTemplates()) {
            ImageView ivTemplate = new ImageView(context);
            ivTemplate.setImageResource(item.getImage());
            ivTemplate.setPadding(8, 8, 8, 8);
            ivTemplate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectTemplate(item);
                }
            });
            lyTemplates.addView(ivTemplate);
        }

        Button btnSave = view.findViewById(R.id.btnSave);
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Draws afresh instead of reusing the preview, so the file matches the current
                // inputs; a null name means saveBMP has already shown why it failed.
                String filename = saveBMP(SystemConfig.getInstance().getUserDir(), drawTemplate());
                if (filename == null) return;

                TemplatePublishFragment fragment = new TemplatePublishFragment();
                Bundle bundle = new Bundle();
                bundle.putString("filename", filename);
                bundle.putSerializable("tempOpt", tempOpt);
                fragment.setArguments(bundle);
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.replace(R.id.fragment_container, fragment);
                // On the back stack, so Back from the publish screen returns here.
                transaction.addToBackStack(TAG);
                transaction.commit();
            }
        });

        // The first template is shown by default, so the category needs at least one.
        selectTemplate(tempOpt.getTemplates().get(0));
    }

    /**
     * Rebuilds the fields for the picked template: a MaterialEditText per text, hinted by its hint
     * string id or else its hintText, and a picker button per picture.
     */
    private void selectTemplate(Template selected) {
        template = selected;
        // Pictures are keyed by property index, so the previous template's pictures are dropped.
        pictures = new HashMap<>();
        lyProps.removeAllViews();
        List<Property> props = template.getProps();
        for (int i = 0; i < props.size(); i++) {
            final Property property = props.get(i);
            if (property instanceof TextProperty) {
                final TextProperty textProperty = (TextProperty) property;
                // Values live in the TextProperty objects of the category, so switching back to a
                // template starts with empty texts.
                textProperty.setValue("");
                MaterialEditText editText = new MaterialEditText(context);
                // A non-zero hint is a string resource id; 0 means none, and hintText is used
                // instead.
                if (textProperty.getHint() != 0) editText.setHint(textProperty.getHint());
                else editText.setHint(textProperty.getHintText());
                editText.setFloatingLabel(MaterialEditText.FLOATING_LABEL_NORMAL);
                editText.setSingleLine(Boolean.TRUE.equals(textProperty.getSingleLine()));
                editText.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        textProperty.setValue(s.toString());
                        // Each keystroke stores the text and redraws the full preview.
                        ivPreview.setImageBitmap(drawTemplate());
                    }
                });
                lyProps.addView(editText);
            } else if (property instanceof ImageProperty) {
                // The property's index is the request code, so onActivityResult knows which box
                // the picture fills.
                final int requestCode = i;
                Button button = new Button(context);
                button.setText(R.string.pick_picture);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
                        startActivityForResult(intent, requestCode);
                    }
                });
                lyProps.addView(button);
            }
        }
        ivPreview.setImageBitmap(drawTemplate());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled picks and results without a URI are ignored.
        if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) return;
        try (InputStream in = context.getContentResolver().openInputStream(data.getData())) {
            Bitmap picture = BitmapFactory.decodeStream(in);
            if (picture != null) {
                Property box = template.getProps().get(requestCode);
                // Scaled with filtering to exactly the box's width and height, whatever the
                // picture's aspect ratio: a 400x300 photo in a 100x100 box is squeezed.
                Bitmap scaled = Bitmap.createScaledBitmap(picture, box.getWidth(), box.getHeight(), true);
                pictures.put(requestCode, Utils.floydSteinbergDithering(scaled));
                ivPreview.setImageBitmap(drawTemplate());
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Draws the template image, then each text in its box with its size, colour, typeface style
     * and Gravity align (single line centred in the box's height, or wrapped over lines), then
     * each picked picture.
     */
    Bitmap drawTemplate() {
        Bitmap bmp = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        // The background drawable is stretched over the whole 296x128 canvas.
        Drawable background = getResources().getDrawable(template.getImage());
        background.setBounds(0, 0, WIDTH, HEIGHT);
        background.draw(canvas);

        List<Property> props = template.getProps();
        // Properties are drawn in list order, so a later one covers an earlier one; a non-text
        // property without a picked picture, such as a QR code or barcode, draws nothing.
        for (int i = 0; i < props.size(); i++) {
            Property property = props.get(i);
            if (property instanceof TextProperty) {
                drawText(canvas, (TextProperty) property);
            } else if (pictures.containsKey(i)) {
                canvas.drawBitmap(pictures.get(i), property.getX(), property.getY(), null);
            }
        }
        return bmp;
    }

    private void drawText(Canvas canvas, TextProperty property) {
        String text = property.getValue();
        // Empty or unset text draws nothing.
        if (text == null || text.isEmpty()) return;
        TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(property.getSize());
        paint.setColor(property.getColor());
        paint.setTypeface(Typeface.create(Typeface.DEFAULT, property.getTextTypeFace()));

        // Only the horizontal part of align counts; CENTER, which covers both axes, masks to
        // CENTER_HORIZONTAL.
        int gravity = property.getAlign() & Gravity.HORIZONTAL_GRAVITY_MASK;
        if (Boolean.TRUE.equals(property.getSingleLine())) {
            float x = property.getX();
            float textWidth = paint.measureText(text);
            // Example: for a box at x 10 with width 100 and text 40 wide, centred text starts at
            // 40, RIGHT text at 70 and anything else at 10; text wider than the box starts left of
            // it.
            if (gravity == Gravity.CENTER_HORIZONTAL) x += (property.getWidth() - textWidth) / 2;
            else if (gravity == Gravity.RIGHT) x += property.getWidth() - textWidth;
            // Centres the glyphs vertically. Ascent is negative, so with ascent -20 and descent 5
            // in a box at y 0 with height 40, the baseline is 20 + 7.5 = 27.5.
            float baseline = property.getY() + property.getHeight() / 2f - (paint.ascent() + paint.descent()) / 2;
            canvas.drawText(text, x, baseline, paint);
        } else {
            Layout.Alignment alignment = Layout.Alignment.ALIGN_NORMAL;
            if (gravity == Gravity.CENTER_HORIZONTAL) alignment = Layout.Alignment.ALIGN_CENTER;
            else if (gravity == Gravity.RIGHT) alignment = Layout.Alignment.ALIGN_OPPOSITE;
            // Wraps at the box width; the box height does not limit the lines drawn.
            StaticLayout layout = StaticLayout.Builder.obtain(text, 0, text.length(), paint, property.getWidth())
                    .setAlignment(alignment).build();
            // The translate sits inside save and restore, so the layout draws at the box corner
            // and the canvas is back at the origin for the next property.
            canvas.save();
            canvas.translate(property.getX(), property.getY());
            layout.draw(canvas);
            canvas.restore();
        }
    }

    /**
     * Writes the bitmap PNG-encoded as <external Pictures>/<userDir>/<time>.bmp and returns the
     * file name, or null with a toast when it cannot.
     */
    private String saveBMP(String userDir, Bitmap bitmap) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            showToast(R.string.external_storage_not_found);
            return null;
        }
        File folder = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), userDir);
        // Uses the existing folder or creates it now; a failed mkdirs stops the save.
        if (!folder.exists() && !folder.mkdirs()) {
            showToast(R.string.external_storage_directory_not_created);
            return null;
        }
        // Milliseconds since the epoch as the name, so saves made at different moments get
        // different files.
        String filename = System.currentTimeMillis() + ".bmp";
        try (FileOutputStream out = new FileOutputStream(new File(folder, filename))) {
            // PNG ignores the quality value.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
            showToast(R.string.save_failure);
            return null;
        }
        return filename;
    }

    private void showToast(int messageid) {
        Toast.makeText(context, messageid, Toast.LENGTH_SHORT).show();
    }
}
