/*
 * Shows the waiting dialog, hands every tag it is given to a single NFCState, and reacts to that
 * state machine's callbacks. Each state change is appended to the dialog's message. Enabling
 * communication triggers the upload, and the host's confirmation closes everything and reports
 * success. showNFCDialog must run first, because onCommEnable reads the image it stores.
 * closeDialog resets and drops the NFCState, so the next tag starts with a fresh one.
 */
package com.telvolia.nfcepaper.util;

import android.content.Context;
import android.nfc.Tag;

import androidx.appcompat.app.AlertDialog;

import com.telvolia.nfc.EinkImage;
import com.telvolia.nfc.api.NFCState;
import com.telvolia.nfcepaper.R;

/**
 * Waits for an e-paper tag, then runs NFCState on it. Once the mailbox is Ready it sends the
 * image in parts (02 i data...) and the show command (03); the host's answer 83 00 means the
 * panel is drawn.
 */
public class NFCPublishDialog implements NFCState.NFCStateListener {
    /**
     * Image bytes per part; with the two header bytes, each message is at most 252 bytes.
     */
    private static final int PART_SIZE = 250;
    private static final byte PART = 0x02;
    private static final byte SHOW = 0x03;
    private static final byte SHOWN = (byte) 0x83;

    private final Context context;
    private final NFCPublishDialogCallback callback;
    private AlertDialog dialog;
    private NFCState nfcState;
    private EinkImage image;

    public NFCPublishDialog(Context context, NFCPublishDialogCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    public void showNFCDialog(EinkImage image) {
        this.image = image;
        dialog = new NFCEncodeDialog(context, new NFCEncodeDialogCallback() {
            @Override
            public void onNegativeButtonClicked() {
                closeDialog();
                callback.onNegativeButtonClicked();
            }
        }).showNFCDialog();
    }

    /**
     * The NFCState is created on the first tag and kept until closeDialog, so later taps reuse its
     * state.
     */
    public void notifyNewTag(Tag tag) {
        if (nfcState == null) nfcState = new NFCState(this);
        nfcState.TagFound(tag);
    }

    public void closeDialog() {
        if (nfcState != null) nfcState.Reset();
        nfcState = null;
        if (dialog != null) dialog.dismiss();
    }

    @Override
    public void onNFCStateChanged(NFCState.NFCSTATE state) {
        if (dialog != null) dialog.setMessage(context.getString(R.string.nfc_dialog_message) + "\n" + state);
    }

    @Override
    public void onCommEnable(boolean enable) {
        if (!enable) return;
        byte[] data = image.getData();
        // Example: 600 bytes give parts 0, 1 and 2 at offsets 0, 250 and 500, the last carrying
        // 100 bytes. The part index is cast to a byte, so it fits only up to part 255.
        for (int part = 0; part * PART_SIZE < data.length; part++) {
            int offset = part * PART_SIZE;
            int length = Math.min(PART_SIZE, data.length - offset);
            byte[] message = new byte[length + 2];
            message[0] = PART;
            message[1] = (byte) part;
            System.arraycopy(data, offset, message, 2, length);
            nfcState.sendMessage(message);
        }
        // The show command is sent only after every part has been sent.
        nfcState.sendMessage(new byte[]{SHOW});
    }

    @Override
    public void onMessage(byte[] message) {
        // Only the exact two-byte answer 83 00 counts; any other message is ignored.
        if (message.length == 2 && message[0] == SHOWN && message[1] == 0) {
            closeDialog();
            callback.onSuccessCallback();
        }
    }
}
