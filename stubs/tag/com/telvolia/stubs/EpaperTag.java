/*
 * Stand-in for the NFC e-paper tag (a device, not rebuilt): an INfcTag that keeps the ST25DV-type
 * mailbox registers, plays the e-paper host, and keeps an NDEF message. Tests and runs hand its
 * tag to MainActivity as an ACTION_TECH_DISCOVERED intent.
 */
package com.telvolia.stubs;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.nfc.ErrorCodes;
import android.nfc.INfcTag;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.TransceiveResult;
import android.nfc.tech.Ndef;
import android.nfc.tech.NfcV;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import java.util.Arrays;

/**
 * Imitates an NFC-V e-paper tag behind the framework's INfcTag binder. transceive passes each
 * frame to handle, which keeps the mailbox control bits; a phone message goes straight to
 * hostRead, acting as the host. That host copies 250-byte parts into a 296 by 128 one-bit image or
 * renders them to a Bitmap, queuing replies through hostPut unless hostAnswers is false. NDEF data
 * is only kept in memory.
 */
public class EpaperTag extends INfcTag.Stub {
    private static final int WIDTH = 296, HEIGHT = 128, ROW_BYTES = WIDTH / 8;
    private static final int PART_SIZE = 250, IMAGE_SIZE = ROW_BYTES * HEIGHT; // 4736
    private static final int REG_EH_CTRL = 0x02, REG_MB_CTRL = 0x0D;
    private static final int MB_EN = 0x01, HOST_PUT_MSG = 0x02, RF_PUT_MSG = 0x04;
    private static final byte[] ID = {(byte) 0xE0, 0x02, 0x08, 0x01, 0x02, 0x03, 0x04, 0x05};
    private static final byte[] ERROR = {0x01, 0x0F};
    private static final int DEFAULT_TIMEOUT = 1000;

    private final int ndefMaxSize;
    private final boolean ndefWritable;
    private final boolean hostAnswers;
    private final byte[] image = new byte[IMAGE_SIZE];
    private int mbCtrl;
    private byte[] hostMessage;
    private NdefMessage ndefMessage;
    private Bitmap picture;
    private int messagesRead;
    private int timeout = DEFAULT_TIMEOUT;

    public EpaperTag(int ndefMaxSize, boolean ndefWritable, boolean hostAnswers) {
        this.ndefMaxSize = ndefMaxSize;
        this.ndefWritable = ndefWritable;
        this.hostAnswers = hostAnswers;
    }

    public Tag tag() {
        Bundle nfcV = new Bundle();
        nfcV.putByte(NfcV.EXTRA_RESP_FLAGS, (byte) 0);
        nfcV.putByte(NfcV.EXTRA_DSFID, (byte) 0);
        return new Tag(ID, new int[] {TagTechnology.NFC_V, TagTechnology.NDEF},
                new Bundle[] {nfcV, ndefExtras()}, 1, 1L, this);
    }

    public Tag ndefOnlyTag() {
        return new Tag(ID, new int[] {TagTechnology.NDEF}, new Bundle[] {ndefExtras()}, 1, 1L, this);
    }

    public Intent intent(Tag tag) {
        return new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag);
    }

    public synchronized NdefMessage ndefMessage() { return ndefMessage; }

    public synchronized Bitmap picture() { return picture; }

    public synchronized int messagesRead() { return messagesRead; }

    private synchronized Bundle ndefExtras() {
        Bundle b = new Bundle();
        b.putInt(Ndef.EXTRA_NDEF_MAXLENGTH, ndefMaxSize);
        b.putInt(Ndef.EXTRA_NDEF_CARDSTATE, ndefWritable ? Ndef.NDEF_MODE_READ_WRITE : Ndef.NDEF_MODE_READ_ONLY);
        b.putInt(Ndef.EXTRA_NDEF_TYPE, Ndef.TYPE_ICODE_SLI); // no TYPE_5 in API 35; ICODE_SLI is NfcV's
        if (ndefMessage != null) b.putParcelable(Ndef.EXTRA_NDEF_MSG, ndefMessage);
        return b;
    }

    /** One NfcV frame in, one reply out: 00 + data, or 01 0F. */
    private synchronized byte[] handle(byte[] f) {
        if (f == null || f.length < 3 || f[0] != 0x02 || f[2] != 0x02) return ERROR;
        int cmd = f[1] & 0xFF;
        if (cmd == 0xAD && f.length == 4) { // Read Dynamic Configuration
            if (f[3] == REG_EH_CTRL) return new byte[] {0x00, 0x0C};
            if (f[3] == REG_MB_CTRL) return new byte[] {0x00, (byte) mbCtrl};
        } else if (cmd == 0xAE && f.length == 5 && f[3] == REG_MB_CTRL) { // Write Dynamic Configuration
            if ((f[4] & MB_EN) != 0) {
                mbCtrl |= MB_EN;
            } else {
                mbCtrl = 0;
                hostMessage = null;
            }
            return new byte[] {0x00};
        } else if (cmd == 0xAA && f.length >= 5 && f.length == 5 + (f[3] & 0xFF)) { // Write Message
            if ((mbCtrl & MB_EN) == 0 || (mbCtrl & (HOST_PUT_MSG | RF_PUT_MSG)) != 0) return ERROR;
            mbCtrl |= RF_PUT_MSG;
            hostRead(Arrays.copyOfRange(f, 4, f.length));
            return new byte[] {0x00};
        } else if (cmd == 0xAB && f.length == 3) { // Read Message Length
            if ((mbCtrl & HOST_PUT_MSG) != 0) return new byte[] {0x00, (byte) (hostMessage.length - 1)};
        } else if (cmd == 0xAC && f.length == 5) { // Read Message
            int from = f[3] & 0xFF, n = (f[4] & 0xFF) + 1;
            if ((mbCtrl & HOST_PUT_MSG) == 0 || from + n > hostMessage.length) return ERROR;
            byte[] reply = new byte[n + 1];
            System.arraycopy(hostMessage, from, reply, 1, n);
            mbCtrl &= ~HOST_PUT_MSG;
            return reply;
        }
        return ERROR;
    }

    /** The host reads the phone's message at once and acts on it. */
    private void hostRead(byte[] msg) {
        mbCtrl &= ~RF_PUT_MSG;
        messagesRead++;
        if (msg[0] == 0x01) {
            hostPut(new byte[] {(byte) 0x81, 0x00});
        } else if (msg[0] == 0x02 && msg.length >= 2) {
            int offset = (msg[1] & 0xFF) * PART_SIZE;
            int n = Math.min(Math.min(msg.length - 2, PART_SIZE), IMAGE_SIZE - offset);
            if (n > 0) System.arraycopy(msg, 2, image, offset, n);
        } else if (msg[0] == 0x03) {
            Bitmap b = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
            for (int y = 0; y < HEIGHT; y++) {
                for (int x = 0; x < WIDTH; x++) {
                    boolean black = (image[y * ROW_BYTES + x / 8] & (0x80 >> (x % 8))) != 0;
                    b.setPixel(x, y, black ? Color.BLACK : Color.WHITE);
                }
            }
            picture = b;
            hostPut(new byte[] {(byte) 0x83, 0x00});
        }
    }

    private void hostPut(byte[] answer) {
        if (!hostAnswers) return;
        hostMessage = answer;
        mbCtrl |= HOST_PUT_MSG;
    }

    // INfcTag

    @Override public int connect(int handle, int tech) { return ErrorCodes.SUCCESS; }
    @Override public int reconnect(int handle) { return ErrorCodes.SUCCESS; }
    @Override public int[] getTechList(int handle) { return new int[] {TagTechnology.NFC_V, TagTechnology.NDEF}; }
    @Override public boolean isNdef(int handle) { return true; }
    /**
     * Every call reports the tag present, so unlike a real tag it never leaves the field.
     */
    @Override public boolean isPresent(int handle) { return true; }

    /**
     * Always reports RESULT_SUCCESS and ignores raw; a rejected frame comes back only as the 01 0F
     * reply.
     */
    @Override public TransceiveResult transceive(int handle, byte[] data, boolean raw) {
        return new TransceiveResult(TransceiveResult.RESULT_SUCCESS, handle(data));
    }

    @Override public synchronized NdefMessage ndefRead(int handle) { return ndefMessage; }

    @Override public synchronized int ndefWrite(int handle, NdefMessage msg) {
        if (!ndefWritable || msg == null || msg.toByteArray().length > ndefMaxSize) return ErrorCodes.ERROR_IO;
        ndefMessage = msg;
        return ErrorCodes.SUCCESS;
    }

    @Override public int ndefMakeReadOnly(int handle) { return ErrorCodes.ERROR_INVALID_PARAM; }
    @Override public boolean ndefIsWritable(int handle) { return ndefWritable; }
    @Override public int formatNdef(int handle, byte[] key) { return ErrorCodes.ERROR_IO; }
    @Override public Tag rediscover(int handle) { return tag(); }
    /**
     * The tech argument is ignored, so one timeout serves all technologies, unlike the framework's
     * per-technology timeouts.
     */
    @Override public synchronized int setTimeout(int tech, int t) { timeout = t; return ErrorCodes.SUCCESS; }
    @Override public synchronized int getTimeout(int tech) { return timeout; }
    @Override public synchronized void resetTimeouts() { timeout = DEFAULT_TIMEOUT; }
    @Override public boolean canMakeReadOnly(int ndefType) { return false; }
    @Override public int getMaxTransceiveLength(int tech) { return 256; }
    @Override public boolean getExtendedLengthApdusSupported() { return false; }
    @Override public boolean isTagUpToDate(long cookie) { return true; }
}
