/*
 * Shows a stored bitmap as a preview and writes it to an NFC tag through a publish dialog.
 * onCreate reads the file name from the arguments. onCreateView registers the fragment with the
 * shared NFC manager, loads the file from the app's external pictures folder into both the preview
 * and an EinkImage, and wires the Send button to open the dialog. While that dialog is open,
 * onNewIntent passes each scanned NfcV tag to it. onDestroyView unregisters the fragment and
 * closes a dialog that is still open.
 */
package com.telvolia.nfcepaper;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.telvolia.nfc.EinkImage;
import com.telvolia.nfcepaper.model.TempOpt;
import com.telvolia.nfcepaper.util.NFCFragmentListener;
import com.telvolia.nfcepaper.util.NFCFragmentManager;
import com.telvolia.nfcepaper.util.NFCPublishDialog;
import com.telvolia.nfcepaper.util.NFCPublishDialogCallback;
import com.telvolia.nfcepaper.util.SuccessDialog;
import com.telvolia.nfcepaper.util.SystemConfig;

import java.io.File;

public class TemplatePublishFragment extends Fragment implements NFCFragmentListener {
    private final static String TAG = "TemplatePublishFragment";
    private Context context;
    private String filename = null;
    private TempOpt tempOpt = null;
    /**
     * Set by openBMP when the bitmap decodes, and handed to the dialog on Send; it stays null if
     * loading failed.
     */
    private EinkImage currentImage = null;
    // NFC
    private NFCPublishDialog nfcPublishDialog;
    private Tag myTag;
    private NFCFragmentManager nfcFragmentManager = NFCFragmentManager.getInstance();
    /**
     * True from a Send click until the dialog reports success or cancel. onNewIntent forwards tags
     * only while it is set, and onDestroyView uses it to decide whether the dialog needs closing.
     */
    private boolean isNFCScanned = false;
    private String userDir;
    private EditText etCardType;

    public TemplatePublishFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no arguments, filename stays null, so no preview is loaded and currentImage stays
        // null.
        if (getArguments() != null) {
            this.filename = getArguments().getString("filename");
            tempOpt = (TempOpt) getArguments().getSerializable("tempOpt");
        }

    }
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unregistering here stops the manager from calling onNewIntent on a fragment whose views,
        // such as etCardType, are gone.
        this.nfcFragmentManager.removeFragmentListener(this);
        if (isNFCScanned){
            isNFCScanned = false;
            this.nfcPublishDialog.closeDialog();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_template_publish, container, false);
        // Registering here lets the manager deliver NFC intents to onNewIntent each time the view
        // is made again; the listener is removed in onDestroyView.
        this.nfcFragmentManager.addFragmentListener(this);
        // Any exception during setup is only printed, and the inflated view is still returned,
        // possibly with the button unwired.
        try {
            this.context = getActivity();
            this.userDir = SystemConfig.getInstance().getUserDir();
            this.etCardType = view.findViewById(R.id.etCardType);
            ((AppCompatActivity) context).getSupportActionBar().setTitle(R.string.title_template_publishing);
            ImageView iv = view.findViewById(R.id.ivPreview);
            Log.i(TAG, "" + this.filename);
            if(this.filename != null){
                openBMP(this.userDir, this.filename, iv);
            }
            Button btnSend = view.findViewById(R.id.btnSend);
            btnSend.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A new dialog and callback are built on every click, replacing the field that
                    // onNewIntent and onDestroyView use.
                    nfcPublishDialog = new NFCPublishDialog(context, new NFCPublishDialogCallback() {
                        @Override
                        public void onNegativeButtonClicked() {
                            isNFCScanned = false;
                        }

                        @Override
                        public void onSuccessCallback() {
                            ViewGroup contentViewGroup = getActivity().findViewById(android.R.id.content);
                            SuccessDialog.getInstance().showSuccessDialog(context, contentViewGroup, R.string.write_tag_success);
                            isNFCScanned = false;
                        }
                    });
                    nfcPublishDialog.showNFCDialog(currentImage);
                    // Set after the dialog is shown, so tags scanned before Send are shown in
                    // etCardType but not forwarded.
                    isNFCScanned = true;
                }
            });
        }catch(Exception e) {
            e.printStackTrace();
        }

        return view;
    }
    /**
     * Reads from <external files dir>/Pictures/<userDir>/<filename> and creates missing folders on
     * the way. It stops with a toast if storage is not mounted, a folder cannot be made, or the
     * file does not decode.
     */
    private void openBMP(String userDir, String filename, ImageView iv){
        if (!mediaMounted()) {
            showToast(R.string.external_storage_not_found);
            return;
        }
        try {
            // Get directory for the app's private pictures directory.
            File mediaStorageDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            if (!mediaStorageDir.exists()) {
                if (!mediaStorageDir.mkdirs()) {
                    showToast(R.string.external_storage_directory_not_created);
                    return;
                }
            }
            String dir = mediaStorageDir.getAbsolutePath() + File.separator + userDir;

            File file = new File(dir);
            if (!file.exists()) {
                if (!file.mkdirs()) {
                    showToast(R.string.external_storage_directory_not_created);
                    return;
                }
            }

            file = new File(file, filename);
            String filePath = file.toString();
            // decodeFile returns null both for a missing file and for data it cannot decode, and
            // both cases lead to the "file not found" toast.
            Bitmap bitmap = BitmapFactory.decodeFile(filePath);
            if (bitmap != null) {
                int maxwidth = 296;
                int maxheight = 128;
                // The original bitmap is passed on unscaled, with 296×128 given as the maximum
                // size, and the same bitmap is shown in the preview.
                this.currentImage = new EinkImage(maxwidth, maxheight, 1, bitmap);
                iv.setImageBitmap(bitmap);
            } else {
                showToast(R.string.file_not_found);
            }

        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }
    private boolean mediaMounted() {
        String state = Environment.getExternalStorageState();
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            return true;
        } else {
            return false;
        }
    }

    private void showToast(int resId) {
        Toast.makeText(getContext(), resId, Toast.LENGTH_SHORT).show();
    }
    /**
     * Only tag-discovery actions are handled. The first technology in the tag's list is shown and
     * checked, and any tag whose first technology is not NfcV stops here with a warning, even
     * while the dialog is open.
     */
    @Override
    public void onNewIntent(Intent intent) {
        String action = intent.getAction();
        if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)
                || NfcAdapter.ACTION_TAG_DISCOVERED.equals(action)) {
            this.myTag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            String[] tagTechList = this.myTag.getTechList();
            for (int i = 0; i < tagTechList.length; i++) {
                // Only index 0 is looked at, so later entries in the list have no effect.
                if (i ==  0) {
                    this.etCardType.setText(tagTechList[i]);
                    Toast.makeText(getActivity(), "NFC detected: " + tagTechList[i], Toast.LENGTH_SHORT).show();
                    if(!("android.nfc.tech.NfcV".equals(tagTechList[i]))){
                        Toast.makeText(getActivity(), R.string.nfc_card_scan_wrong, Toast.LENGTH_LONG).show();
                        return;
                    }
                }
            }
            // A tag is forwarded only while the publish dialog is open.
            if(isNFCScanned){
                if(this.myTag == null){
                    Toast.makeText(this.context, R.string.no_tag_detected, Toast.LENGTH_LONG).show();
                } else {
                    this.nfcPublishDialog.notifyNewTag(this.myTag);
                }
            }
        }
    }
    /**
     * Scales bm to exactly newWidth×newHeight, for example 592×256 to 296×128 with factors 0.5 and
     * 0.5, so the aspect ratio can change. The input is recycled, so the caller must not use bm
     * afterwards.
     */
    private Bitmap getResizedBitmap(Bitmap bm, int newWidth, int newHeight) {
        int width = bm.getWidth();
        int height = bm.getHeight();
        float scaleWidth = (float) newWidth / width;
        float scaleHeight = (float) newHeight / height;
        // CREATE A MATRIX FOR THE MANIPULATION
        Matrix matrix = new Matrix();
        // RESIZE THE BIT MAP
        matrix.postScale(scaleWidth, scaleHeight);

        // "RECREATE" THE NEW BITMAP
        Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0, 0, width, height, matrix, false);
        bm.recycle();
        return resizedBitmap;
    }
}
