/*
 * Tests the NFC encoding screen end to end. Each test fills the form for one payload type, presses
 * Encode, then delivers a simulated e-paper tag as a new intent. It checks the NDEF records the
 * tag ends up holding, or the toast that explains why nothing was written. fill starts the app and
 * opens the screen once per test, then picks the type and types into the fields in order. A tag
 * that arrives before Encode is only identified. Picking a contact fills the vCard form from
 * ContactsProvider.
 */
package com.telvolia.nfcepaper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.provider.ContactsContract;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class EncodeTest {
    /**
     * Positions in the type spinner, in the order of its entries.
     */
    private static final int WEB = 0, PHONE = 1, SMS = 2, EMAIL = 3, VCARD = 4, LINE = 5, WIFI = 6;
    private AppDriver app;
    private ViewGroup form;

    @After
    public void tearDown() {
        // app is created by the first fill, which every test calls.
        app.close();
    }

    /** Drawer -> NFC encoding -> the type; the form's fields, each typed, row fields included. */
    private void fill(int type, String... texts) {
        if (app == null) {
            app = new AppDriver();
            app.open(R.id.nav_encode);
        }
        Spinner spinner = app.activity.findViewById(R.id.spEncodeType);
        spinner.setSelection(type);
        // Lays the window out and idles so the form built for the chosen type is in place before
        // its fields are looked up.
        app.list(R.id.rvMain);
        AppDriver.idle();
        form = app.activity.findViewById(R.id.lyEncode);
        for (int i = 0; i < texts.length; i++) field(i).setText(texts[i]);
    }

    private EditText field(int i) {
        // A field is either a direct EditText child of the form or the first child of a row, as in
        // the vCard form, whose first row also holds the contact button.
        return (EditText) (form.getChildAt(i) instanceof EditText ? form.getChildAt(i) : ((ViewGroup) form.getChildAt(i)).getChildAt(0));
    }

    /** Encode, then the tag is held to the phone; what it holds afterwards. */
    private NdefMessage encode(com.telvolia.stubs.EpaperTag tag) {
        app.click(R.id.btnEncode);
        // The tag arrives as a new intent after Encode has been pressed.
        app.controller.newIntent(tag.intent(tag.tag()));
        AppDriver.idle();
        // null when nothing was written to the tag.
        return tag.ndefMessage();
    }

    private NdefMessage encode() {
        // A 1024-byte writable tag, large enough for every payload in these tests.
        NdefMessage message = encode(new com.telvolia.stubs.EpaperTag(1024, true, true));
        // Success is confirmed by the success dialog's message as well as by the tag's contents.
        assertEquals(app.string(R.string.write_tag_success), AppDriver.successMessage().toString());
        return message;
    }

    private String uri(NdefMessage message) {
        assertEquals(1, message.getRecords().length);
        return message.getRecords()[0].toUri().toString();
    }

    @Test
    public void writesTheRecordOfEachType() {
        fill(WEB, "https://example.org/a");
        assertEquals(app.string(R.string.title_nfc_encoding), app.title());
        assertEquals("https://example.org/a", uri(encode()));
        fill(PHONE, "886212345678");
        // A number typed without a plus gains one: 886212345678 becomes tel:+886212345678.
        assertEquals("tel:+886212345678", uri(encode()));
        // numbers as a picked contact gives them: with their plus, or with a local prefix
        fill(PHONE, "+886212345678");
        assertEquals("tel:+886212345678", uri(encode()));
        fill(SMS, "886212345678", "hi");
        assertEquals("sms:+886212345678?body=hi", uri(encode()));
        // A number starting with 0 keeps its local form, with no plus added.
        fill(SMS, "0912345678", "hi");
        assertEquals("sms:0912345678?body=hi", uri(encode()));
        fill(EMAIL, "alice@example.org");
        assertEquals("mailto:alice@example.org", uri(encode()));
        fill(LINE, "telvolia");
        assertEquals("https://line.me/R/ti/p/@telvolia", uri(encode()));

        // Values in form order: family name, given name, phone, email, website, organisation.
        fill(VCARD, "Chen", "Alice", "0912345678", "alice@example.org", "https://alice.example.org", "Telvolia");
        NdefRecord vcard = encode().getRecords()[0];
        assertEquals("text/vcard", vcard.toMimeType());
        String text = new String(vcard.getPayload(), StandardCharsets.UTF_8);
        // The card orders EMAIL, ORG, TEL and URL differently from the form, and joins its lines
        // with bare newlines.
        assertEquals("BEGIN:VCARD\nVERSION:3.0\nN:Chen;Alice;;;\nEMAIL;TYPE=INTERNET:alice@example.org\nORG:Telvolia\n"
                + "TEL;CELL:0912345678\nURL;WORK:https://alice.example.org\nEND:VCARD", text);
    }

    @Test
    public void writesAWifiCredentialWithItsAuthType() {
        fill(WIFI, "HomeNet", "secret12");
        app.click(app.activity.findViewById(104)); // WPA2 PSK
        NdefRecord[] records = encode().getRecords();
        assertEquals("application/vnd.wfa.wsc", records[0].toMimeType());
        // The outer length 0x1D is 29: three inner attributes with 4 header bytes each, carrying
        // 7, 2 and 8 bytes of value (4+7 + 4+2 + 4+8).
        byte[] expected = {0x10, 0x0E, 0x00, 0x1D, 0x10, 0x45, 0x00, 0x07, 'H', 'o', 'm', 'e', 'N', 'e', 't',
                0x10, 0x03, 0x00, 0x02, 0x00, 0x20, 0x10, 0x27, 0x00, 0x08, 's', 'e', 'c', 'r', 'e', 't', '1', '2'};
        assertArrayEquals(expected, records[0].getPayload());
        // The second record is an external-type record whose payload is the app's package name.
        assertEquals(NdefRecord.TNF_EXTERNAL_TYPE, records[1].getTnf());
        assertEquals("com.telvolia.nfcepaper", new String(records[1].getPayload(), StandardCharsets.US_ASCII));
    }

    @Test
    public void refusesWhatCannotBeWritten() {
        // With an empty password encoding is refused: nothing is written, and the not-valid toast
        // appears.
        fill(WIFI, "HomeNet", "");
        com.telvolia.stubs.EpaperTag tag = new com.telvolia.stubs.EpaperTag(1024, true, true);
        assertNull(encode(tag));
        assertEquals(app.string(R.string.text_data_is_not_valid), AppDriver.toast());

        // "short" has five characters; with the auth type picked, the write fails with the
        // write-error toast.
        fill(WIFI, "HomeNet", "short");
        app.click(app.activity.findViewById(104));
        assertNull(encode(tag));
        assertEquals(app.string(R.string.error_during_write_tag), AppDriver.toast());

        fill(WEB, "https://example.org/a");
        // A false second argument makes the tag read-only.
        assertNull(encode(new com.telvolia.stubs.EpaperTag(1024, false, true)));
        assertEquals(app.string(R.string.tag_is_readonly), AppDriver.toast());
        // A 10-byte tag cannot hold the URI record.
        assertNull(encode(new com.telvolia.stubs.EpaperTag(10, true, true)));
        assertEquals(app.string(R.string.write_data_too_big), AppDriver.toast());
        // After the failed writes the waiting dialog is still showing.
        assertTrue(AppDriver.dialog().isShowing());
    }

    @Test
    public void aTagTappedBeforeEncodeOnlyShowsItsType() {
        fill(WEB, "https://example.org/a");
        com.telvolia.stubs.EpaperTag tag = new com.telvolia.stubs.EpaperTag(1024, true, true);
        // Delivered without pressing Encode first.
        app.controller.newIntent(tag.intent(tag.tag()));
        AppDriver.idle();
        // The tag's technology class is shown in the card type field.
        assertEquals("android.nfc.tech.NfcV", ((EditText) app.activity.findViewById(R.id.etCardType)).getText().toString());
        assertNull(tag.ndefMessage());
    }

    @Test
    public void theContactButtonAsksForPermissionThenFillsTheVcard() {
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        fill(VCARD);
        ShadowActivity activity = shadowOf(app.activity);
        // The first row's second child is the contact button; pressing it requests READ_CONTACTS,
        // which Robolectric records as a permission request activity.
        app.click(((ViewGroup) form.getChildAt(0)).getChildAt(1));
        assertEquals(Manifest.permission.READ_CONTACTS, activity.getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, activity.getNextStartedActivityForResult().intent.getAction());

        activity.grantPermissions(Manifest.permission.READ_CONTACTS);
        app.activity.onRequestPermissionsResult(activity.getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.READ_CONTACTS}, new int[]{PackageManager.PERMISSION_GRANTED});
        ShadowActivity.IntentForResult pick = activity.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // The picker answers with the URI of contact 7, which ContactsProvider serves.
        activity.receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7")));
        AppDriver.idle();

        // The phone is filled exactly as stored in the data row, without a plus.
        String[] expected = {"Chen", "Alice", "886212345678", "alice@example.org", "https://alice.example.org", "Telvolia"};
        for (int i = 0; i < expected.length; i++) assertEquals(expected[i], field(i).getText().toString());
    }
}
