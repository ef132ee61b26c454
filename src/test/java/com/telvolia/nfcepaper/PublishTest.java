/*
 * Robolectric tests for sending a saved picture to an e-paper tag over NFC, checked at three
 * levels. The screen tests go from Home to the publish screen and press Send. They then hand an
 * EpaperTag to the activity as a new intent and check the toast or success dialog, the messages
 * the tag read and the picture it ended with. Other tests drive NFCState directly through a
 * Recorder listener, and one checks how EinkImage packs pixels into bytes. State sequences are
 * read back from log lines tagged NFCState, and the screen tests must call openPublishScreen first
 * because it creates the AppDriver that tearDown closes.
 */
package com.telvolia.nfcepaper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.telvolia.nfc.EinkImage;
import com.telvolia.nfc.api.NFCState;
import com.telvolia.stubs.EpaperTag;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PublishTest {
    /**
     * Created by openPublishScreen; tests that build NFCState themselves leave it null, which is
     * why tearDown checks it before closing.
     */
    private AppDriver app;

    @After
    public void tearDown() {
        if (app != null) app.close();
    }

    /** A picture with black, white and grey stripes, saved and opened from Home for publishing. */
    private Bitmap openPublishScreen() throws Exception {
        app = new AppDriver();
        Bitmap picture = Bitmap.createBitmap(296, 128, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.WHITE);
        for (int y = 0; y < 128; y++) {
            for (int x = 0; x < 296; x++) {
                // (x / 7 + y / 5) % 3 picks the stripe: 0 is black, 1 is grey 100 and 2 stays
                // white. For y = 0, x 0 to 6 give 0, x 7 to 13 give 1 and x 14 to 20 give 2, so
                // the stripes are 7 pixels wide and shift every 5 rows.
                if ((x / 7 + y / 5) % 3 == 0) picture.setPixel(x, y, Color.BLACK);
                else if ((x / 7 + y / 5) % 3 == 1) picture.setPixel(x, y, Color.rgb(100, 100, 100));
            }
        }
        // Written before Home opens, so Home's list can include it; the next lines expect item 0
        // to lead to TemplatePublishFragment.
        AppDriver.write(picture, new File(app.pictures("Default"), "stripes.bmp"));
        app.open(R.id.nav_home);
        app.click(app.item(R.id.rvMain, 0, R.id.ivMainImage));
        assertTrue(app.fragment() instanceof TemplatePublishFragment);
        return picture;
    }

    /** The states NFCState logged, in order. */
    private static List<String> states() {
        List<String> states = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("NFCState")) {
            // indexOf(' ', 6) finds the first space past the "State " prefix, so the word right
            // after the prefix is dropped and the rest, spaces included, is kept as the state
            // name. If there is no such space, indexOf gives -1 and the whole message is kept.
            if (item.msg.startsWith("State ")) states.add(item.msg.substring(item.msg.indexOf(' ', 6) + 1));
        }
        return states;
    }

    /** Send, then a new e-paper tag is held to the phone until the success dialog shows. */
    private EpaperTag publish() throws InterruptedException {
        // Send must come before the tag intent; cancelStopsWaitingForTheTag shows that a tag
        // arriving after the wait is cancelled is ignored.
        app.click(R.id.btnSend);
        EpaperTag tag = new EpaperTag(1024, true, true);
        app.controller.newIntent(tag.intent(tag.tag()));
        AppDriver.waitFor(() -> AppDriver.successMessage() != null);
        return tag;
    }

    @Test
    public void sendsTheImageOverTheMailboxAndShowsSuccess() throws Exception {
        Bitmap picture = openPublishScreen();
        EpaperTag tag = publish();

        assertEquals(app.string(R.string.write_tag_success), AppDriver.successMessage().toString());
        assertEquals("android.nfc.tech.NfcV", ((android.widget.EditText) app.activity.findViewById(R.id.etCardType)).getText().toString());
        // subList(0, 4) throws if fewer than four states were logged, so this also proves that
        // Ready was reached.
        assertEquals(List.of("Init", "Setup", "Test Communication", "Ready"), states().subList(0, 4));
        // the test message, 19 parts and the show command
        assertEquals(21, tag.messagesRead());
        Bitmap shown = tag.picture();
        for (int y = 0; y < 128; y++) {
            for (int x = 0; x < 296; x++) {
                // Only pure white source pixels are expected to stay white; the grey 100 stripes
                // must come out black, the same as the black ones.
                int expected = picture.getPixel(x, y) == Color.WHITE ? Color.WHITE : Color.BLACK;
                assertEquals("pixel " + x + "," + y, expected, shown.getPixel(x, y));
            }
        }
    }

    @Test
    public void publishingWorksAgainAfterComingBackFromTheBackStack() throws Exception {
        openPublishScreen();
        // Covering the publish screen with an empty fragment on the back stack and popping it
        // brings the publish fragment back with a new view; sending must still work after that.
        app.activity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, new androidx.fragment.app.Fragment()).addToBackStack(null).commit();
        AppDriver.idle();
        app.activity.getSupportFragmentManager().popBackStack();
        AppDriver.idle();
        assertEquals(21, publish().messagesRead());
    }

    @Test
    public void aTagThatIsNotNfcVIsRefused() throws Exception {
        openPublishScreen();
        app.click(R.id.btnSend);
        EpaperTag tag = new EpaperTag(1024, true, true);
        // ndefOnlyTag gives a tag without NfcV, which must be refused with a toast before NFCState
        // logs any state or the tag reads any message.
        app.controller.newIntent(tag.intent(tag.ndefOnlyTag()));
        AppDriver.idle();
        assertEquals(app.string(R.string.nfc_card_scan_wrong), AppDriver.toast());
        assertTrue(states().isEmpty());
        assertEquals(0, tag.messagesRead());
    }

    @Test
    public void aHostThatNeverAnswersEndsBackInInitAfterTheTestTimer() throws Exception {
        openPublishScreen();
        app.click(R.id.btnSend);
        // The only change from publish() is false as the third EpaperTag argument. With it, the
        // test expects Test Communication to fall back to Init, with no picture and no success
        // dialog.
        EpaperTag tag = new EpaperTag(1024, true, false);
        app.controller.newIntent(tag.intent(tag.tag()));
        // Waiting for at least four states and then comparing the whole list also proves that
        // nothing was logged after the fall back to Init.
        AppDriver.waitFor(() -> states().size() >= 4);
        assertEquals(List.of("Init", "Setup", "Test Communication", "Init"), states());
        assertTrue("the test message was sent", tag.messagesRead() > 0);
        assertNull(tag.picture());
        assertNull(AppDriver.successMessage());
    }

    @Test
    public void cancelStopsWaitingForTheTag() throws Exception {
        openPublishScreen();
        app.click(R.id.btnSend);
        AppDriver.answer(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(AppDriver.dialog().isShowing());
        EpaperTag tag = new EpaperTag(1024, true, true);
        app.controller.newIntent(tag.intent(tag.tag()));
        AppDriver.idle();
        assertTrue(states().isEmpty());
        assertEquals(0, tag.messagesRead());
    }

    /** Records what NFCState tells its listener. */
    private static class Recorder implements NFCState.NFCStateListener {
        final List<NFCState.NFCSTATE> states = new ArrayList<>();
        final List<Boolean> comm = new ArrayList<>();
        final List<String> messages = new ArrayList<>();
        /**
         * Stays -1 until communication is enabled while tag is set. From then on it holds how many
         * messages the tag had read at that moment.
         */
        int readWhenEnabled = -1;
        EpaperTag tag;

        @Override
        public void onNFCStateChanged(NFCState.NFCSTATE state) {
            states.add(state);
        }

        @Override
        public void onCommEnable(boolean enable) {
            comm.add(enable);
            if (enable && tag != null) readWhenEnabled = tag.messagesRead();
        }

        @Override
        public void onMessage(byte[] message) {
            // Keeps only the first two bytes as hex, so {0x81, 0x00, ...} becomes "81 00"; a
            // message shorter than two bytes would throw here.
            messages.add(String.format("%02X %02X", message[0], message[1]));
        }
    }

    @Test
    public void queuedMessagesWaitForReadyAndTheHostAnswersArrive() throws Exception {
        Recorder recorder = new Recorder();
        recorder.tag = new EpaperTag(1024, true, true);
        NFCState nfc = new NFCState(recorder);
        nfc.TagFound(recorder.tag.tag());
        // Queued right after TagFound, before Ready; readWhenEnabled = 1 below shows that only the
        // test message reached the tag before communication was enabled.
        nfc.sendMessage(new byte[]{0x03});
        AppDriver.waitFor(() -> recorder.messages.size() == 2);

        assertEquals(List.of("81 00", "83 00"), recorder.messages);
        assertEquals("only the test message went before Ready", 1, recorder.readWhenEnabled);
        // READY is reported twice in a row. subList(0, 6) checks only the start of the sequence
        // and throws if fewer than six states were reported.
        assertEquals(List.of(NFCState.NFCSTATE.NFCSTATE_NONE, NFCState.NFCSTATE.NFCSTATE_INIT, NFCState.NFCSTATE.NFCSTATE_TEST,
                NFCState.NFCSTATE.NFCSTATE_BUSY, NFCState.NFCSTATE.NFCSTATE_READY, NFCState.NFCSTATE.NFCSTATE_READY),
                recorder.states.subList(0, 6));
        assertEquals(List.of(false, true), recorder.comm);
    }

    @Test
    public void readyStartsOverOnANewTagAndResetReturnsToInit() throws Exception {
        Recorder recorder = new Recorder();
        EpaperTag tag = new EpaperTag(1024, true, true);
        NFCState nfc = new NFCState(recorder);
        nfc.TagFound(tag.tag());
        // Enabling communication is the listener's sign that Ready was reached, so the second
        // TagFound arrives at Ready.
        AppDriver.waitFor(() -> recorder.comm.contains(true));

        // A TagFound at Ready starts over at Setup, not Init, so the log reaches seven states: the
        // first four, then Setup, Test Communication and Ready again.
        nfc.TagFound(tag.tag());
        AppDriver.waitFor(() -> states().size() == 7);
        assertEquals(List.of("Init", "Setup", "Test Communication", "Ready", "Setup", "Test Communication", "Ready"),
                states());

        nfc.Reset();
        AppDriver.idle();
        assertEquals("Init", states().get(states().size() - 1));
        assertEquals(Boolean.FALSE, recorder.comm.get(recorder.comm.size() - 1));
    }

    @Test
    public void aNewTagDuringSetupFallsBackToInit() {
        Recorder recorder = new Recorder();
        EpaperTag tag = new EpaperTag(1024, true, true);
        NFCState nfc = new NFCState(recorder);
        nfc.TagFound(tag.tag());
        AppDriver.idle();
        // This TagFound comes after a single idle, while the machine is still in Setup; unlike one
        // at Ready, it sends the machine back to Init.
        nfc.TagFound(tag.tag());
        AppDriver.idle();
        assertEquals(List.of("Init", "Setup", "Init"), states());
    }

    @Test
    public void einkImagePacksEightPixelsAByteMostSignificantFirst() {
        Bitmap bitmap = Bitmap.createBitmap(16, 2, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(128, 128, 128));
        bitmap.setPixel(0, 0, Color.BLACK);
        bitmap.setPixel(9, 0, Color.BLACK);
        bitmap.setPixel(15, 1, Color.rgb(127, 127, 127));
        // A pixel is set when it is darker than grey 128: grey 128 gives 0 bits and grey 127 gives
        // 1. Each 16-pixel row takes two bytes, high bit first. Pixel (0,0) gives 0x80 in byte 0,
        // pixel (9,0) is the second bit of byte 1 and gives 0x40, and pixel (15,1) is the last bit
        // of byte 3 and gives 0x01.
        assertArrayEquals(new byte[]{(byte) 0x80, 0x40, 0x00, 0x01}, new EinkImage(16, 2, 1, bitmap).getData());

        Bitmap black = Bitmap.createBitmap(592, 256, Bitmap.Config.ARGB_8888);
        black.eraseColor(Color.BLACK);
        // The bitmap is twice the size asked for, yet the length follows the given 296 by 128: 296
        // * 128 = 37888 pixels, / 8 = 4736 bytes. All black sets every bit of the last byte.
        byte[] data = new EinkImage(296, 128, 1, black).getData();
        assertEquals(4736, data.length);
        assertEquals((byte) 0xFF, data[4735]);
    }
}
