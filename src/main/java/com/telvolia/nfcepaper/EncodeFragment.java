/*
 * Lets the user choose a payload kind from a spinner, fill in its values by typing or by picking a
 * contact, and write them as an NDEF message to a scanned NFC tag. changeEncodeType rebuilds the
 * form inside lyEncode and records the kind in nfcDataTypeSelected, and the encode button shows a
 * waiting dialog and arms isNFCScanned. When a tag intent reaches onNewIntent, its first
 * technology must be NfcV; if writing is armed, decideNFCDataType reads the form by child position
 * and builds URI, text, vCard or Wi-Fi records, and writeNFCTag writes them or formats the tag
 * with them. The contact button runs askPermissions, the contacts picker, onActivityResult and
 * queryFromUri, and loadDataFromPickResult puts the found values back into the same positions. The
 * child order that changeEncodeType produces is therefore shared by the form builder, the reader
 * and the filler.
 */
package com.telvolia.nfcepaper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.telvolia.nfcepaper.model.WifiAuthType;
import com.telvolia.nfcepaper.model.WifiNetwork;
import com.telvolia.nfcepaper.util.NFCEncodeDialog;
import com.telvolia.nfcepaper.util.NFCEncodeDialogCallback;
import com.telvolia.nfcepaper.util.NFCFragmentListener;
import com.telvolia.nfcepaper.util.NFCFragmentManager;
import com.telvolia.nfcepaper.util.PermissionFragmentListener;
import com.telvolia.nfcepaper.util.PermissionFragmentManager;
import com.telvolia.nfcepaper.util.SuccessDialog;
import com.rengwuxian.materialedittext.MaterialEditText;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static android.Manifest.permission.READ_CONTACTS;

/**
 * Acts both as an NFC listener and as a permission listener of the two singleton managers; both
 * registrations are made in onCreateView and undone in onDestroyView.
 */
public class EncodeFragment extends Fragment implements NFCFragmentListener, PermissionFragmentListener {

    private final String TAG = EncodeFragment.class.getSimpleName();
    /**
     * Shows the first technology name reported by the most recently scanned tag; onNewIntent sets
     * it before deciding whether to write.
     */
    private EditText etCardType;
    /**
     * Holds the last tag delivered to onNewIntent, which passes it straight to writeNFCTag.
     */
    private Tag myTag;

    private static final int REQ_CAMERA_PERMISSIONS = 1;
    private static final int REQ_CONTACT_PERMISSIONS = 2;
    /**
     * Request code that onActivityResult matches to send a picked contact to queryFromUri.
     */
    private static final int CONTACT_PICK_CODE = 1;

    private View encodeView;

    /**
     * The host activity, assigned in onViewCreated; the Toasts, new views and content queries in
     * this class all use it, so they need the view to have been created first.
     */
    private Context context;
    private NFCFragmentManager nfcFragmentManager = NFCFragmentManager.getInstance();
    private PermissionFragmentManager permissionManager = PermissionFragmentManager.getInstance();
    /**
     * Arms writing: true from the moment the waiting dialog is shown until a write succeeds or the
     * dialog's negative button is pressed. While it is false, onNewIntent only shows the tag's
     * technology and writes nothing.
     */
    private boolean isNFCScanned = false;
    /**
     * Replaced on every press of the encode button and cancelled by writeNFCTag after a successful
     * write or format.
     */
    private AlertDialog dialog; // waiting-for-tag dialog

    /**
     * Auth type of the Wi-Fi form. It is reset to OPEN each time that form is built, updated by
     * the radio group's listener, and read when decideNFCDataType builds the credential.
     */
    private WifiAuthType wifiAuthTypeChosen;

    /**
     * Payload kinds; decideNFCDataType has one branch per constant that turns the form into NDEF
     * records.
     */
    public enum NFCDataType {
        TEXT,
        URL,
        PHONE,
        EMAIL,
        SMS,
        VCARD,
        LINE,
        WIFI
    }
    /**
     * Set by changeEncodeType on each spinner change. decideNFCDataType and loadDataFromPickResult
     * both branch on it, so it must match the fields currently in lyEncode.
     */
    private NFCDataType nfcDataTypeSelected;

    public EncodeFragment() {
    }

    /**
     * Opens the same contact picker as pickContactIntent when PermissionFragmentManager calls this
     * listener, which covers the case where askPermissions had to request READ_CONTACTS and
     * returned false.
     */
    @Override
    public void onPermissionReturnResult() {
        Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
        startActivityForResult(intent, CONTACT_PICK_CODE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Pairs with the removal in onDestroyView, so the managers hold this fragment only while
        // its view exists.
        nfcFragmentManager.addFragmentListener(this);
        permissionManager.addFragmentListener(this);
        return inflater.inflate(R.layout.fragment_encode, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        nfcFragmentManager.removeFragmentListener(this);
        permissionManager.removeFragmentListener(this);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        encodeView = view;
        etCardType = view.findViewById(R.id.etCardType);
        // The title call below needs the host to be an AppCompatActivity that has a support action
        // bar.
        context = getActivity();
        ((AppCompatActivity) context).getSupportActionBar().setTitle(R.string.title_nfc_encoding);

        final Spinner spEncodeType = view.findViewById(R.id.spEncodeType);
        // The selection is set before the listener is attached, and the form for position 0 is
        // then built explicitly below.
        spEncodeType.setSelection(0, true);
        spEncodeType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The spinner position selects a case in changeEncodeType, so the spinner's entry
                // order must match cases 0 to 6 there.
                changeEncodeType(encodeView, position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                Toast.makeText(getActivity(), "Not thing selected.", Toast.LENGTH_SHORT).show();
            }
        });
        changeEncodeType(encodeView, 0); // first set default to URL
        Button btnEncode = view.findViewById(R.id.btnEncode);
        btnEncode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the keyboard for the view's window before the waiting dialog opens.
                EncodeFragment.hideKeyboard(view);

                // lead user to scan card
                dialog = new NFCEncodeDialog(context, new NFCEncodeDialogCallback() {
                    @Override
                    public void onNegativeButtonClicked() {
                        // Cancelling the dialog disarms writing, so later tags are only
                        // identified.
                        isNFCScanned = false;
                    }
                }).showNFCDialog();
                // Arming happens after the dialog is shown. The form is read when a tag arrives,
                // not here, so edits made while the dialog is open still reach the tag.
                isNFCScanned = true;
            }
        });
    }

    /**
     * Hides the soft keyboard only if the input method manager reports itself active. It uses the
     * view's application window token, so any view attached to the window works.
     */
    public static void hideKeyboard( View view ) {
        InputMethodManager inputMethodManager=(InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager.isActive()) {
            inputMethodManager.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
        }
    }

    /**
     * Kinds of form element; changeEncodeType builds fields from MyContent entries of these kinds.
     */
    enum MyContentType { EditText, Spinner, RadioButton}; // some other types could be added
    /**
     * One form element: hint is the string resource for the in-field hint, hint_above the resource
     * for the floating label or for the label above a radio group, and edit_type the InputType
     * flags, 0 for the radio group.
     */
    class MyContent {
        public MyContentType type;
        public int hint, hint_above, edit_type;

        public MyContent(MyContentType type, int hint, int hint_above, int edit_type) {
            this.type = type;
            this.hint = hint;
            this.hint_above = hint_above;
            this.edit_type = edit_type;
        }
    }

    /**
     * Returns false as soon as a direct EditText child of lyEncode is blank after trimming.
     * EditTexts nested inside contact rows are not inspected. An empty layout gives true, and any
     * exception is printed and gives false.
     */
    public boolean checkAllEditTextHaveFilled(View view) {
        boolean filled = false;
        try{
            LinearLayout encodeLayout = view.findViewById(R.id.lyEncode);
            for (int i = 0; i<encodeLayout.getChildCount(); i++) {
                if (encodeLayout.getChildAt(i) instanceof EditText) {
                    if ( "".equals( ((EditText)encodeLayout.getChildAt(i)).getText().toString().trim() ) ) return false;
                }
            }
            filled = true;
        }catch(Exception e) {
            e.printStackTrace();
        }
        return filled;
    }

    /**
     * Reads the values for the given kind out of lyEncode by child position and wraps them in NDEF
     * records. For Phone, SMS, Email and vCard the first field sits inside a horizontal row beside
     * the contact button, so it is found by descending into a LinearLayout child. Returns null
     * after a Toast on invalid Wi-Fi input, and the caller then skips the write.
     */
    public NdefRecord[] decideNFCDataType(View encodeView, NFCDataType nfcDataType)
    {
        NdefRecord[] ndefRecords = null;
        String fieldValue = "";

        try{
            LinearLayout encodeLayout = encodeView.findViewById(R.id.lyEncode);

            if (nfcDataType == NFCDataType.URL) {
                for (int i = 0; i<encodeLayout.getChildCount(); i++) {
                    if (encodeLayout.getChildAt(i) instanceof EditText) {
                        fieldValue = ( ((EditText)encodeLayout.getChildAt(i)).getText().toString().trim() );
                        break;
                    }
                }
                ndefRecords = new NdefRecord[] { NdefRecord.createUri(Uri.parse(fieldValue)) };
            }
            else if (nfcDataType == NFCDataType.TEXT) {
                for (int i = 0; i<encodeLayout.getChildCount(); i++) {
                    if (encodeLayout.getChildAt(i) instanceof EditText) {
                        fieldValue = ( ((EditText)encodeLayout.getChildAt(i)).getText().toString().trim() );
                        break;
                    }
                }
                // The text is wrapped by createRecord as a Text record with language "en".
                ndefRecords = new NdefRecord[] { createRecord(fieldValue) } ;
            }
            else if (nfcDataType == NFCDataType.PHONE) {
                for (int i = 0; i<encodeLayout.getChildCount(); i++) {
                    // Child 0 of the phone form is the row holding the number field and the
                    // contact button.
                    if (encodeLayout.getChildAt(i) instanceof LinearLayout) {
                        LinearLayout row = (LinearLayout)encodeLayout.getChildAt(i);
                        for (int j=0 ; j<row.getChildCount(); j++) {
                            if (row.getChildAt(j) instanceof EditText) {
                                fieldValue = ( ((EditText)row.getChildAt(j)).getText().toString().trim() );
                                break;
                            }
                        }
                        // Stops after the first row; the phone form has only one.
                        break;
                    }
                }
                // "886212345678" becomes "tel:+886212345678"; see withPlus.
                ndefRecords = new NdefRecord[] { NdefRecord.createUri("tel:" + withPlus(fieldValue)) } ;
            }
            else if (nfcDataType == NFCDataType.EMAIL) {
                for (int i = 0; i<encodeLayout.getChildCount(); i++) {
                    if (encodeLayout.getChildAt(i) instanceof LinearLayout) {
                        LinearLayout row = (LinearLayout)encodeLayout.getChildAt(i);
                        for (int j=0 ; j<row.getChildCount(); j++) {
                            if (row.getChildAt(j) instanceof EditText) {
                                fieldValue = ( ((EditText)row.getChildAt(j)).getText().toString().trim() );
                                break;
                            }
                        }
                    }
                }
                ndefRecords = new NdefRecord[] { NdefRecord.createUri("mailto:" + fieldValue) } ;
            }
            else if (nfcDataType == NFCDataType.SMS) {
                String smsBody = "";

                for (int i = 0; i<encodeLayout.getChildCount(); i++) {
                    // Only child 0 is read as the number row. The else branch casts every other
                    // child to EditText, which holds for the two-child SMS form (the row, then the
                    // body field); any other child type would throw ClassCastException and end in
                    // the catch below.
                    if (encodeLayout.getChildAt(i) instanceof LinearLayout && i == 0) {
                        LinearLayout row = (LinearLayout)encodeLayout.getChildAt(i);
                        for (int j=0 ; j<row.getChildCount(); j++) {
                            if (row.getChildAt(j) instanceof EditText) {
                                fieldValue = ( ((EditText)row.getChildAt(j)).getText().toString().trim() );
                                break;
                            }
                        }
                    }
                    else {
                        smsBody = ( ((EditText)encodeLayout.getChildAt(i)).getText().toString().trim() );
                    }
                }
                // Number "15551234" and body "hi" give "sms:+15551234?body=hi"; the number goes
                // through withPlus, and the body is appended as typed.
                ndefRecords = new NdefRecord[] { NdefRecord.createUri("sms:" + withPlus(fieldValue) + "?body=" + smsBody) } ;
            }
            else if (nfcDataType == NFCDataType.VCARD) {
                // Each value starts empty, so a blank field still produces its vCard line with an
                // empty value.
                String LastName = new String(), FirstName = new String(), Website = new String(), Mail = new String(), CellPhone = new String(), Company = new String();

                for (int i = 0; i<encodeLayout.getChildCount(); i++) {
                    if (encodeLayout.getChildAt(i) instanceof EditText) {
                        EditText et = (EditText)encodeLayout.getChildAt(i);
                        // The child index selects the vCard field. Index 0 is the last-name row,
                        // and 1 to 5 follow the order in changeEncodeType: first name, cellphone,
                        // email, website, company. Reordering those entries means changing this
                        // switch and the one in loadDataFromPickResult.
                        switch (i) {
                            case 1:
                                FirstName = (et.getText().toString().trim());
                                break;
                            case 2:
                                CellPhone = (et.getText().toString().trim());
                                break;
                            case 3:
                                Mail = (et.getText().toString().trim());
                                break;
                            case 4:
                                Website = (et.getText().toString().trim());
                                break;
                            case 5:
                                Company = (et.getText().toString().trim());
                                break;
                            default:
                                break;
                        }
                    }
                    else if (encodeLayout.getChildAt(i) instanceof LinearLayout) { // FamilyName always is at the first one
                        LinearLayout row = (LinearLayout)encodeLayout.getChildAt(i);
                        for (int j=0 ; j<row.getChildCount(); j++) {
                            if (row.getChildAt(j) instanceof EditText) {
                                LastName = ( ((EditText)row.getChildAt(j)).getText().toString().trim() );
                                break;
                            }
                        }
                    }
                }
                ndefRecords = new NdefRecord[] { createRecordForVCard(LastName, FirstName, CellPhone, Mail, Website, Company) };
            }
            else if (nfcDataType == NFCDataType.LINE) {
                for (int i = 0; i<encodeLayout.getChildCount(); i++) {
                    if (encodeLayout.getChildAt(i) instanceof EditText) {
                        fieldValue = ( ((EditText)encodeLayout.getChildAt(i)).getText().toString().trim() );
                        break;
                    }
                }
                ndefRecords = new NdefRecord[] { NdefRecord.createUri(Uri.parse("https://line.me/R/ti/p/@" + fieldValue)) };
            }
            else if (nfcDataType == NFCDataType.WIFI) {
                String networkName = "", password = "";
                for (int i = 0; i<encodeLayout.getChildCount(); i++) {
                    if (encodeLayout.getChildAt(i) instanceof EditText) {
                        // Children 0 and 1 are the SSID and password fields. Child 2 is the label
                        // TextView and child 3 the RadioGroup, and neither is an EditText.
                        if (i == 0) networkName = ( ((EditText)encodeLayout.getChildAt(i)).getText().toString().trim() ); // 1st edittext
                        else if (i == 1) password = ( ((EditText)encodeLayout.getChildAt(i)).getText().toString().trim() ); // 2nd edittext
                        else continue;
                    }
                }
                // Both SSID and password are required even when OPEN is chosen; returning null
                // here means no write happens.
                if ( "".equals(networkName) || "".equals(password) ) {
                    Toast.makeText(context, R.string.text_data_is_not_valid, Toast.LENGTH_SHORT).show();
                    return null;
                }
                // Uses the auth type last set by the radio group, or OPEN if it was never changed.
                ndefRecords = generateWifiNdefRecords( new WifiNetwork(networkName, wifiAuthTypeChosen, password, false) );
            }
            // fieldValue is only set by the single-value branches, so for vCard and Wi-Fi this
            // Toast shows an empty string.
            Toast.makeText(context, fieldValue, Toast.LENGTH_SHORT).show();
        }
        catch (Exception e)
        {
            // The error is shown and printed; the method still returns ndefRecords, and the caller
            // checks it for null.
            Toast.makeText(context, R.string.error_during_write_tag, Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
        return ndefRecords;
    }

    /** This method write the data to NFC tags, after press write button **/
    public void writeNFCTag(Tag tag, NdefRecord[] records) {
        // Both handles are declared outside the try so that the finally block can close whichever
        // one was connected.
        Ndef ndef = null;
        NdefFormatable ndef_format = null;
        // A null tag returns without a Toast and leaves the waiting dialog open.
        if (tag == null) return;
        try {
            NdefMessage message = new NdefMessage(records);
            // Serialized size of the whole message, compared below with the tag's capacity; for
            // example, a 40-byte message is refused by a tag whose getMaxSize() is 32.
            int size = message.toByteArray().length;
            ndef = Ndef.get(tag);
            if (ndef != null) {
                ndef.connect();
                // On a read-only or too-small tag, the dialog stays open and isNFCScanned stays
                // true, so tapping another tag retries the write.
                if (!ndef.isWritable()) {
                    Toast.makeText(context, R.string.tag_is_readonly, Toast.LENGTH_SHORT).show();
                }
                else if(ndef.getMaxSize() < size) {
                    Toast.makeText(context, R.string.write_data_too_big, Toast.LENGTH_SHORT).show();
                }
                else {
                    ndef.writeNdefMessage(message); // set content to tag
                    if (dialog != null) dialog.cancel(); // cancel waiting dialog
                    // Disarms writing, so holding the same tag to the phone again does not write a
                    // second time.
                    isNFCScanned = false;
                    // The success dialog is attached to the activity's content root, so the
                    // fragment must still be attached at this point.
                    ViewGroup rootView = getActivity().findViewById(android.R.id.content);
                    SuccessDialog.getInstance().showSuccessDialog(context, rootView, R.string.write_tag_success);

                }
            }
            else { // init tag
                // A tag without NDEF yet is formatted. format(message) writes the message as part
                // of formatting, and no capacity check runs on this path.
                ndef_format = NdefFormatable.get(tag);
                if (ndef_format != null) {
                    ndef_format.connect();
                    ndef_format.format(message);
                    if (dialog != null) dialog.cancel(); // cancel waiting dialog
                    isNFCScanned = false;
                    ViewGroup rootView = getActivity().findViewById(android.R.id.content);
                    SuccessDialog.getInstance().showSuccessDialog(context, rootView, R.string.write_tag_success);
                }
                else{
                    // The tag offers neither Ndef nor NdefFormatable, so it cannot take an NDEF
                    // message.
                    Toast.makeText(context, R.string.write_tag_failure, Toast.LENGTH_SHORT).show();
                }
            }
        } catch (Exception e) {
            // Connection, write and format failures all end here, including a tag removed
            // mid-write. The dialog stays open and writing stays armed.
            Toast.makeText(context, R.string.error_during_write_tag, Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }finally {
            // Each technology is closed on its own, and a failing close is printed without
            // preventing the other close.
            if(ndef != null){
                try {
                    ndef.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if(ndef_format != null){
                try {
                    ndef_format.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * The number with a leading plus sign, unless it already starts with "+" or with a local
     * prefix "0": a picked "+886212345678" or "0912345678" is kept as it is.
     */
    private static String withPlus(String number) {
        // An empty string gives "+" alone, so an empty phone field produces "tel:+".
        return (number.startsWith("+") || number.startsWith("0") ? "" : "+") + number;
    }

    // For vCard
    private NdefRecord createRecordForVCard(String lastName, String firstName, String cellPhone, String mail, String website, String company) throws UnsupportedEncodingException {
        // vCard 3.0 text with '\n' line breaks. N holds family name, then given name, then three
        // empty parts: "Lee" and "Ann" give "N:Lee;Ann;;;". Every property line is emitted, even
        // when its value is empty.
        String str = ("BEGIN:VCARD" + '\n' +
                "VERSION:3.0" + '\n' +
                "N:" + lastName + ";" + firstName + ";;;" + '\n' +
                "EMAIL;TYPE=INTERNET:" + mail + '\n' +
                "ORG:" + company + '\n' +
                "TEL;CELL:" + cellPhone + '\n' +
                "URL;WORK:" + website + '\n' +
                "END:VCARD");

        // The record data is the vCard text itself.
        byte[] payload = str.getBytes(Charset.forName("UTF-8"));
        // what is the const for VCARD (is it text ?)
        return new NdefRecord(NdefRecord.TNF_MIME_MEDIA, "text/vcard".getBytes(), new byte[0], payload);
    }

    /**
     * Builds an NFC Forum Text record whose payload is one status byte, then the language code,
     * then the text. The status byte holds the language length, 2 for "en"; its high bit stays
     * clear, which the Text record type reads as UTF-8. For "Hi" the payload is the 5 bytes 2,
     * 'e', 'n', 'H', 'i'.
     */
    @NonNull
    private NdefRecord createRecord(String text) throws UnsupportedEncodingException {
        String lang       = "en";
        // Encodes with the platform default charset, which is UTF-8 on Android.
        byte[] textBytes  = text.getBytes();
        byte[] langBytes  = lang.getBytes("UTF-8");
        int    langLength = langBytes.length;
        int    textLength = textBytes.length;
        // Size is 1 status byte + language length + text length.
        byte[] payload    = new byte[1 + langLength + textLength];
        // set status byte (see NDEF spec for actual bits)
        payload[0] = (byte) langLength;
        // copy language bytes and text bytes following status byte
        System.arraycopy(langBytes, 0, payload, 1, langLength);
        System.arraycopy(textBytes, 0, payload, 1 + langLength, textLength);
        return new NdefRecord(NdefRecord.TNF_WELL_KNOWN, NdefRecord.RTD_TEXT, new byte[0], payload);
    }

    /**
     * Returns two records, the Wi-Fi credential first and the application record second. The
     * fragment must be attached, because getActivity() supplies the package name.
     */
    public NdefRecord[] generateWifiNdefRecords(WifiNetwork wifiNetwork) {
        byte[] payload = generateNdefPayload(wifiNetwork);
        // The credential goes into a MIME record of the Wi-Fi Simple Config type, followed by an
        // Android application record naming this app; both are written in one NDEF message.
        NdefRecord credential = new NdefRecord(NdefRecord.TNF_MIME_MEDIA, "application/vnd.wfa.wsc".getBytes(Charset.forName("US-ASCII")), new byte[0], payload);
        // Android reads an Android Application Record to start the named package when the tag is
        // scanned.
        NdefRecord androidAppRecord = NdefRecord.createApplicationRecord(getActivity().getPackageName());
        return new NdefRecord[]{credential, androidAppRecord};
    }

    // WPS credential TLV payload
    private byte[] generateNdefPayload(WifiNetwork wifiNetwork) {

        // WPS attribute type codes; each is written as a two-byte value followed by a two-byte
        // length and then the value bytes.
        final short WPS_FIELD_SSID = 0x1045;
        final short WPS_FIELD_NETWORK_KEY = 0x1027;
        final short WPS_FIELD_AUTH_TYPE = 0x1003;
        final short WPS_FIELD_CREDENTIAL = 0x100E;

        String ssid = wifiNetwork.getSsid();
        // Byte length in the default charset, the same encoding used when the SSID bytes are
        // written below, so the length field matches the bytes that follow.
        short ssidLength = (short)ssid.getBytes().length;
        int authType;
        // Maps the chosen type to the two-byte auth-type value; WEP and any unlisted type get the
        // same value as OPEN.
        switch (wifiNetwork.getAuthType()) {
            case OPEN:
                authType = 0x0001;
                break;
            case WPA_PSK:
                authType = 0x0002;
                break;
            case WPA2_PSK:
                authType = 0x0020;
                break;
            case WPA_EAP:
                authType = 0x0008;
                break;
            case WPA2_EAP:
                authType = 0x0010;
                break;
            case WEP:
                authType = 0x0001; // Set to OPEN
                break;
            default:
                authType =  0x0001; // Set to OPEN
        }
        String networkKey = wifiNetwork.getKey();
        // Computed the same way as the SSID length, so it matches the key bytes written at the
        // end.
        short networkKeyLength = (short)(networkKey.getBytes().length);
        // Set to FF:FF:FF:FF:FF:FF is network not secure.
        // Otherwise, specify a MAC Address.
        byte[] macAddress = new byte[6];
        for (int i = 0; i < 6; i++) {
            macAddress[i] = (byte)0xFF;
        }

        // 18 = 4 bytes of credential type and length + 4 bytes of SSID type and length + 6 bytes
        // for the auth-type attribute with its 2-byte value + 4 bytes of key type and length. SSID
        // "Home" (4 bytes) with key "secret12" (8 bytes) gives 30 bytes.
        int tlvCredentialLength = 18 + ssidLength + networkKeyLength;

        // ByteBuffer is big-endian by default, which is the byte order WPS attributes use.
        ByteBuffer buffer = ByteBuffer.allocate( tlvCredentialLength );

        buffer.putShort( WPS_FIELD_CREDENTIAL ); // tlv type credential
        // The credential length excludes its own 4-byte header: 26 for the 30-byte example.
        buffer.putShort( (short)(tlvCredentialLength - 4) ); // length

        buffer.putShort( WPS_FIELD_SSID );
        buffer.putShort( ssidLength );
        buffer.put( ssid.getBytes() );

        buffer.putShort( WPS_FIELD_AUTH_TYPE );
        buffer.putShort( (short)0x0002 ); // length
        buffer.putShort( (short)authType ); // value

        buffer.putShort( WPS_FIELD_NETWORK_KEY );
        buffer.putShort( networkKeyLength );
        buffer.put( networkKey.getBytes() );

        // The buffer was sized exactly, so every byte of the backing array has been written.
        return buffer.array();
    }

    /**
     * Rebuilds lyEncode for the given spinner position and sets nfcDataTypeSelected. A position
     * outside 0 to 6 leaves the list empty, so the layout is cleared and the previous kind is
     * kept.
     */
    private void changeEncodeType(View view, int selectedId) {
        List<MyContent> mList = new ArrayList<MyContent>();

        switch (selectedId) {
            case 0: // Web site
                mList.add(new MyContent(MyContentType.EditText, R.string.hint_website, R.string.hint_website_above, InputType.TYPE_CLASS_TEXT));
                nfcDataTypeSelected = NFCDataType.URL;
                break;
            case 1: // Phone
                mList.add(new MyContent(MyContentType.EditText, R.string.hint_phone, R.string.hint_phone_above, InputType.TYPE_CLASS_PHONE));
                nfcDataTypeSelected = NFCDataType.PHONE;
                break;
            case 2: // SMS
                mList.add(new MyContent(MyContentType.EditText, R.string.hint_phone, R.string.hint_phone_above, InputType.TYPE_CLASS_PHONE));
                mList.add(new MyContent(MyContentType.EditText, R.string.hint_sms_body, R.string.hint_sms_body_above, InputType.TYPE_CLASS_TEXT));
                nfcDataTypeSelected = NFCDataType.SMS;
                break;
            case 3: // Email
                mList.add(new MyContent(MyContentType.EditText, R.string.hint_email, R.string.hint_email_above, InputType.TYPE_CLASS_TEXT));
                nfcDataTypeSelected = NFCDataType.EMAIL;
                break;
            case 4: // Vcard
                mList.add(new MyContent(MyContentType.EditText, R.string.hint_busi_family_name, R.string.hint_busi_family_name, InputType.TYPE_CLASS_TEXT));
                mList.add(new MyContent(MyContentType.EditText, R.string.hint_busi_first_name, R.string.hint_busi_first_name, InputType.TYPE_CLASS_TEXT));
                mList.add(new MyContent(MyContentType.EditText, R.string.hint_busi_cellphone_num, R.string.hint_busi_cellphone_num, InputType.TYPE_CLASS_NUMBER));
                mList.add(new MyContent(MyContentType.EditText, R.string.hint_busi_email, R.string.hint_busi_email, InputType.TYPE_CLASS_TEXT));
                mList.add(new MyContent(MyContentType.EditText, R.string.hint_busi_website, R.string.hint_busi_website, InputType.TYPE_CLASS_TEXT));
                mList.add(new MyContent(MyContentType.EditText, R.string.hint_busi_company, R.string.hint_busi_company, InputType.TYPE_CLASS_TEXT));
                nfcDataTypeSelected = NFCDataType.VCARD;
                break;
            case 5: // Line
                mList.add(new MyContent(MyContentType.EditText, R.string.hint_line_id, R.string.hint_line_id, InputType.TYPE_CLASS_TEXT));
                nfcDataTypeSelected = NFCDataType.LINE;
                break;
            case 6: // Wifi
                mList.add(new MyContent(MyContentType.EditText, R.string.hint_wifi_ssid, R.string.hint_wifi_ssid, InputType.TYPE_CLASS_TEXT));
                mList.add(new MyContent(MyContentType.EditText, R.string.hint_wifi_password, R.string.hint_wifi_password, InputType.TYPE_CLASS_TEXT));
                mList.add(new MyContent(MyContentType.RadioButton, R.string.hint_wifi_encrypt_type, R.string.hint_wifi_encrypt_type, 0));
                nfcDataTypeSelected = NFCDataType.WIFI;
                break;
        }

        LinearLayout encodeLayout = view.findViewById( R.id.lyEncode );
        // Clearing first means values typed for the previous kind are discarded.
        encodeLayout.removeAllViews(); // remove views first

        for (int i=0; i< mList.size(); i++) {
            MyContent mc = mList.get(i);
            if (mc.type == MyContentType.EditText) {

                MaterialEditText editText = new MaterialEditText(context);

                editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
                editText.setInputType(mc.edit_type);
                editText.setBaseColor(ContextCompat.getColor(context, R.color.black));
                editText.setPrimaryColor(Color.rgb(77,182,172));
                editText.setErrorColor(Color.rgb(221,170,0));

                editText.setHint(mc.hint);
                editText.setFloatingLabel(2);
                editText.setFloatingLabelText(getResources().getString(mc.hint_above));


                // For positions 1 to 4, the first field is placed in a horizontal row with a
                // contact-picker button, weighted 3 to 1. Child 0 is then that row rather than the
                // EditText, which is why decideNFCDataType and loadDataFromPickResult descend into
                // it.
                if ( (selectedId == 1 || selectedId == 2 || selectedId == 3 || selectedId == 4) && i == 0) { // For (1)Phone (2)SMS (3)Email (4)vCard to show contact
                    LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 3f);
                    editText.setLayoutParams(parms);

                    LinearLayout.LayoutParams ll_parms = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    LinearLayout ll = new LinearLayout(context);
                    ll.setLayoutParams(ll_parms);
                    ll.setOrientation(LinearLayout.HORIZONTAL);

                    Button btn = new Button(context);
                    LinearLayout.LayoutParams btn_parms = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
                    btn.setLayoutParams(btn_parms);
                    btn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_people,0, R.drawable.ic_arrow_forward,0);
                    btn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            pickContactIntent();
                        }
                    });

                    ll.addView(editText);
                    ll.addView(btn);
                    encodeLayout.addView(ll);

                } else {
                    LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    editText.setLayoutParams(parms);
                    encodeLayout.addView(editText);
                }

            }
            else if (mc.type == MyContentType.RadioButton) {
                // The display order fixes the ids 100 to 105 given below, which the change
                // listener maps back to WifiAuthType.
                String[] strs = {
                        "Open",
                        "WEP",
                        "WPA PSK",
                        "WPA EAP",
                        "WPA2 PSK",
                        "WPA2 EAP",
                };
                TextView tv = new TextView(context);
                LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                parms.setMargins(0, 10, 0, 5);
                tv.setLayoutParams(parms);
                tv.setText(mc.hint_above);
                tv.setTextColor(Color.rgb(76,76,76));
                encodeLayout.addView(tv);

                List<String> authTypeDataSet = new ArrayList<String>();
                for (String str: strs) authTypeDataSet.add(str);

                int radioButtonSize = authTypeDataSet.size();
                RadioButton[] rb = new RadioButton[radioButtonSize];

                RadioGroup rg = new RadioGroup(context);
                rg.setOrientation(RadioGroup.VERTICAL);

                for(int j=0; j<authTypeDataSet.size(); j++){
                    rb[j]  = new RadioButton(context);
                    rb[j].setText(authTypeDataSet.get(j));
                    // The id is j+100: 100 Open, 101 WEP, 102 WPA PSK, 103 WPA EAP, 104 WPA2 PSK,
                    // 105 WPA2 EAP. Reordering strs requires changing the listener's switch.
                    rb[j].setId(j+100);
                    rb[j].setTextColor(Color.BLACK);
                    // The buttons are checked before the listener is attached, so no change
                    // callback fires; that is why wifiAuthTypeChosen is set explicitly after the
                    // group is added.
                    if (j==0) rb[j].setChecked(true);
                    else rb[j].setChecked(false);
                    rg.addView(rb[j]);
                }
                encodeLayout.addView(rg);
                wifiAuthTypeChosen = WifiAuthType.OPEN; // first default
                rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup radioGroup, int i) {
                        switch (i) {
                            case 100:
                                wifiAuthTypeChosen =  WifiAuthType.OPEN;
                                break;
                            case 101:
                                wifiAuthTypeChosen =  WifiAuthType.WEP;
                                break;
                            case 102:
                                wifiAuthTypeChosen =  WifiAuthType.WPA_PSK;
                                break;
                            case 103:
                                wifiAuthTypeChosen =  WifiAuthType.WPA_EAP;
                                break;
                            case 104:
                                wifiAuthTypeChosen =  WifiAuthType.WPA2_PSK;
                                break;
                            case 105:
                                wifiAuthTypeChosen =  WifiAuthType.WPA2_EAP;
                                break;
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        String action = intent.getAction();
        // Handles only the tag-discovered and tech-discovered actions; other actions are ignored.
        if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(action) || NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)) {
            myTag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);

            // Only entry 0 of the tech list matters. It is shown in etCardType and must be NfcV: a
            // list starting with "android.nfc.tech.NfcV" continues, while one starting with
            // "android.nfc.tech.NfcA" returns after a warning.
            String[] techList = myTag.getTechList();
            for (int i = 0; i < techList.length; i++) {

                if (i == 0) {
                    etCardType.setText(techList[i]);
                    Toast.makeText(getActivity(), "NFC detected: " + techList[i], Toast.LENGTH_SHORT).show();

                    if (!"android.nfc.tech.NfcV".equals(techList[i])) {
                        Toast.makeText(getActivity(), R.string.nfc_card_scan_wrong, Toast.LENGTH_LONG).show();
                        return; // if not NfcV, do nothing
                    }
                }
            }

            // Writes only while the waiting dialog's session is armed; the form is read now, at
            // scan time.
            if (isNFCScanned) { // for write card
                if (myTag == null) {
                    Toast.makeText(context, R.string.no_tag_detected, Toast.LENGTH_LONG).show();
                } else {
                    NdefRecord[] ndefRecords = decideNFCDataType(encodeView, nfcDataTypeSelected);
                    if (ndefRecords != null) writeNFCTag(myTag, ndefRecords);
                }
            }
        }
    }

    /**
     * If the permission is already granted, the picker opens at once; otherwise askPermissions
     * starts a request and this method does nothing more.
     */
    private void pickContactIntent() {
        boolean isReadGiven = askPermissions(); // Check for permissions
        if (isReadGiven) {
            Intent pickContact = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
            startActivityForResult(pickContact, CONTACT_PICK_CODE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK is handled, so a cancelled picker is ignored; the inner switch sends
        // CONTACT_PICK_CODE results to queryFromUri.
        switch(resultCode){
            case Activity.RESULT_OK:
                switch (requestCode){
                    case CONTACT_PICK_CODE:
                        Uri uriFromContact = data.getData();
                        queryFromUri(uriFromContact);
                }
                break;

        }
    }

    /**
     * Gathers the given and family name, first phone number, first email, website and company of
     * the picked contact through several content queries keyed by its _ID. Any value that is not
     * found stays "". The result is handed to loadDataFromPickResult.
     */
    private void queryFromUri(Uri uriFromContact){
        Cursor c = context.getContentResolver().query(uriFromContact,null,null,null,null);
        String contactId = "";
        String displayName = "";
        String photoURI = "";
        String firstName = "";
        String lastName = "";
        String phone = "";
        String email = "";
        String website = "";
        String company = "";

        if (c != null && c.moveToFirst()) {
            contactId = c.getString(c.getColumnIndex(ContactsContract.Contacts._ID));
            displayName = c.getString(c.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
            photoURI = c.getString(c.getColumnIndex(ContactsContract.Contacts.PHOTO_THUMBNAIL_URI));

            // firstname, lastname
            String[] vcardData = new String[] { ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, contactId };
            // Selects this contact's StructuredName row. Its DATA2 and DATA3 columns hold the
            // given and family name, read through the Phone constants that share those column
            // names.
            Cursor name_cur = context.getContentResolver().query( ContactsContract.Data.CONTENT_URI, null, ContactsContract.Data.MIMETYPE + " = ? AND " + ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", vcardData, "data2" );
            if (name_cur != null && name_cur.moveToNext()){
                firstName = name_cur.getString( name_cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA2) ); // get first name
                lastName = name_cur.getString( name_cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA3) ); // get last name
                name_cur.getString( name_cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA1) );
            }
            name_cur.close();

            // phone
            String hasPhone = c.getString( c.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
            // HAS_PHONE_NUMBER is stored as "0" or "1"; the phone query runs only when it is
            // positive, and only its first row is used.
            if (Integer.parseInt(hasPhone) > 0) {
                Cursor phones = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + contactId, null, null);
                if (phones != null && phones.moveToNext()) {
                    phone = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                }
                phones.close();
            }

            // email
            Cursor cursorEmail = context.getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null,
                    ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", new String[]{contactId}, null);
            if (cursorEmail != null && cursorEmail.moveToNext()) {
                // Email.DATA holds the address; only the first row is used.
                email = cursorEmail.getString(cursorEmail.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA)); // get first email
            }
            cursorEmail.close();

            //website
            String[] projection = new String[]{
                    ContactsContract.CommonDataKinds.Website.URL,
                    ContactsContract.CommonDataKinds.Website.DATA2}; // can use the Website.TYPE to identify type
            // Restricts Data rows to this contact and to the website MIME type, with the contact
            // id inserted directly into the clause.
            String websiteWhere = ContactsContract.Data.CONTACT_ID + " = "+ contactId + " AND " + ContactsContract.Data.MIMETYPE + " = '" + ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE + "'";
            Cursor cursorWebsite = context.getContentResolver().query( ContactsContract.Data.CONTENT_URI, projection, websiteWhere, null, null);
            if (cursorWebsite != null && cursorWebsite.moveToNext()) {
                website = cursorWebsite.getString(cursorWebsite.getColumnIndex(ContactsContract.CommonDataKinds.Website.URL));
            }
            cursorWebsite.close();

            // company
            //However, unlike every other column, organization doesn’t have a column in ContactsContract.Contacts because one contact could have multiple organization entries.
            // So, to query for company info, you must query the ContactsContract.RawContacts table. But, the ContactsContract.Contacts row has a column RawContacts._ID, so you can query RawContact for the id based on the contact’s id and for the organization name based on the raw contact id.
            // 先用contactId去找RawContacts._ID
            String[] projection2 = new String[]{ ContactsContract.RawContacts._ID };
            String[] selectionArgs = { contactId };
            // Only the first raw contact of the contact is used to look up the company.
            Cursor cursorCompanies = context.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI, projection2, ContactsContract.RawContacts.CONTACT_ID + "=?", selectionArgs, null);
            int rawContactId = -1;
            if (cursorCompanies != null && cursorCompanies.moveToFirst()) {
                rawContactId = cursorCompanies.getInt( cursorCompanies.getColumnIndex(ContactsContract.RawContacts._ID) );
            }
            cursorCompanies.close();
            // -1 means no raw contact was found, so the company stays "".
            if (rawContactId != -1) {
                String[] projection3 = new String[]{ String.valueOf(rawContactId), ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE };
                String where = ContactsContract.Data.RAW_CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?";
                Cursor cursorCompany = context.getContentResolver().query( ContactsContract.Data.CONTENT_URI, null, where, projection3, null);
                if (cursorCompany != null && cursorCompany.moveToFirst()) {
                    // Organization.DATA holds the company name.
                    company = cursorCompany.getString(cursorCompany.getColumnIndex(ContactsContract.CommonDataKinds.Organization.DATA));
                }
                cursorCompany.close();
            }
        }
        c.close();
        System.out.println("firstName: " + firstName + " , lastName: " + lastName + " , phone: " + phone + " , email: " + email + " , website: " + website + ", company: " + company);

        loadDataFromPickResult(firstName, lastName, phone, email, website, company);
    }

    /**
     * Puts picked values into the current form at the positions changeEncodeType created. Phone
     * and SMS get the phone number and Email gets the address, each in the first row. vCard fills
     * all six fields, and other kinds are left untouched.
     */
    private void loadDataFromPickResult(String firstName, String lastName, String phone, String email, String website, String company) {
        LinearLayout encodeLayout = encodeView.findViewById(R.id.lyEncode);

        if (nfcDataTypeSelected == NFCDataType.PHONE || nfcDataTypeSelected == NFCDataType.SMS) {
            for (int i = 0; i<encodeLayout.getChildCount(); i++) {
                if (encodeLayout.getChildAt(i) instanceof LinearLayout) {
                    LinearLayout row = (LinearLayout)encodeLayout.getChildAt(i);
                    for (int j=0 ; j<row.getChildCount(); j++) {
                        if (row.getChildAt(j) instanceof EditText) {
                            ((EditText)row.getChildAt(j)).setText(phone);
                            break;
                        }
                    }
                    // Stops after the first row; the SMS body field is not a row and is left
                    // unchanged.
                    break;
                }
            }
        }
        else if (nfcDataTypeSelected == NFCDataType.EMAIL) {
            for (int i = 0; i<encodeLayout.getChildCount(); i++) {
                if (encodeLayout.getChildAt(i) instanceof LinearLayout) {
                    LinearLayout row = (LinearLayout)encodeLayout.getChildAt(i);
                    for (int j=0 ; j<row.getChildCount(); j++) {
                        if (row.getChildAt(j) instanceof EditText) {
                            ((EditText)row.getChildAt(j)).setText(email);
                            break;
                        }
                    }
                    break;
                }
            }
        }
        else if (nfcDataTypeSelected == NFCDataType.VCARD) {
            // Uses the same index-to-field mapping as the vCard branch of decideNFCDataType.
            for (int i = 0; i<encodeLayout.getChildCount(); i++) {
                if (encodeLayout.getChildAt(i) instanceof EditText) {
                    EditText et = (EditText)encodeLayout.getChildAt(i);
                    switch (i) {
                        case 1:
                            et.setText(firstName);
                            break;
                        case 2:
                            et.setText(phone);
                            break;
                        case 3:
                            et.setText(email);
                            break;
                        case 4:
                            et.setText(website);
                            break;
                        case 5:
                            et.setText(company);
                            break;
                        default:
                            break;
                    }
                }
                else if (encodeLayout.getChildAt(i) instanceof LinearLayout) { // FamilyName always is at the first one
                    LinearLayout row = (LinearLayout)encodeLayout.getChildAt(i);
                    for (int j=0 ; j<row.getChildCount(); j++) {
                        if (row.getChildAt(j) instanceof EditText) {
                            ((EditText)row.getChildAt(j)).setText(lastName);
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Checks READ_CONTACTS. If it is missing, the method requests it with REQ_CONTACT_PERMISSIONS
     * and returns false, because the answer arrives later through a callback. It returns true only
     * when every listed permission is already granted.
     */
    private boolean askPermissions() {
        boolean isReadGiven = false;
        String[] permissionArrays = new String[]{READ_CONTACTS};
        Set<String> permissionNotGranted = new HashSet<>();

        for (int i = 0; i < permissionArrays.length; ++i) {
            String permissionString = permissionArrays[i];
            if(ContextCompat.checkSelfPermission(getActivity(), permissionString) != PackageManager.PERMISSION_GRANTED) {
                permissionNotGranted.add(permissionString);
            }
        }
        if (!permissionNotGranted.isEmpty()) {
            // The request goes through the activity, so its result reaches the activity's
            // permission callback rather than this fragment's.
            ActivityCompat.requestPermissions(getActivity(), permissionNotGranted.toArray(new String[permissionNotGranted.size()]), REQ_CONTACT_PERMISSIONS);
            // always return false

            isReadGiven = false;
        } else {
            isReadGiven = true;
        }
        return isReadGiven;
    }
}
