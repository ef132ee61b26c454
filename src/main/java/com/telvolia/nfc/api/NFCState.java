/*
 * Runs tag I/O for a state machine held in NFCStateContext, which is given this object so it can
 * call the action, timer and logging methods here. Taps, resets and the outcomes of tag actions
 * become events posted to the context. The tag actions build frames through command(), and
 * failed() turns any IOException into an Exception event. Outgoing messages wait in txQueue until
 * CheckMBCtrl finds communication enabled and the mailbox free; incoming ones are read by
 * HandleRxMessage and handed to the listener. Three wait timers come back as Wait events, and
 * getWaitIndex names the one that fired.
 */
package com.telvolia.nfc.api;

import android.nfc.Tag;
import android.nfc.tech.NfcV;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Queue;

/**
 * Owner of NFCStateContext: runs its actions on an NfcV tag with a dynamic mailbox (ST25DV type)
 * between the phone and the e-paper host. Timers and the events that actions raise are posted to
 * the main looper, since an event fired inside a transition finds no state.
 */
public class NFCState {
    private static final String TAG = "NFCState";
    /**
     * Unit for SetWaitTimer: a wait of 50 ticks is posted 500 ms later.
     */
    private static final long TICK_MS = 10;

    /**
     * First and third bytes of every frame command() builds; the command code sits between them.
     */
    private static final byte FLAGS = 0x02;
    private static final byte MANUFACTURER = 0x02;
    private static final byte WRITE_MESSAGE = (byte) 0xAA;
    private static final byte READ_MESSAGE_LENGTH = (byte) 0xAB;
    private static final byte READ_MESSAGE = (byte) 0xAC;
    private static final byte READ_DYN_CONFIG = (byte) 0xAD;
    private static final byte WRITE_DYN_CONFIG = (byte) 0xAE;

    /**
     * Dynamic register addresses read or written with READ_DYN_CONFIG and WRITE_DYN_CONFIG; the
     * int constants below are bit masks tested on the byte a read returns.
     */
    private static final byte EH_CTRL_DYN = 0x02;
    private static final int FIELD_ON = 0x04;
    private static final int VCC_ON = 0x08;
    private static final byte MB_CTRL_DYN = 0x0D;
    private static final int MB_EN = 0x01;
    private static final int HOST_PUT_MSG = 0x02;
    private static final int RF_PUT_MSG = 0x04;
    private static final byte TEST_MESSAGE = 0x01;

    public enum NFCSTATE {
        NFCSTATE_NONE,
        NFCSTATE_INIT,
        NFCSTATE_TEST,
        NFCSTATE_BUSY,
        NFCSTATE_READY
    }

    public interface NFCStateListener {
        void onNFCStateChanged(NFCSTATE state);

        void onCommEnable(boolean enable);

        void onMessage(byte[] message);
    }

    private final NFCStateListener listener;
    private final NFCStateContext context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable[] timers = new Runnable[3];
    /**
     * Messages waiting for the host, oldest first; an entry leaves only after its write succeeded.
     */
    private final Queue<byte[]> txQueue = new ArrayDeque<>();
    private Tag tag;
    private NfcV nfcV;
    private int waitIndex;
    private boolean commEnable;

    public NFCState(NFCStateListener listener) {
        this.listener = listener;
        context = new NFCStateContext(this);
        for (int i = 0; i < timers.length; i++) {
            final int index = i;
            timers[i] = () -> {
                waitIndex = index;
                context.Wait();
            };
        }
        context.enterStartState();
    }

    /** A tag was tapped: the machine connects to it from Init, or starts over from Ready. */
    public void TagFound(Tag tag) {
        this.tag = tag;
        handler.post(context::TagFound);
    }

    public void Reset() {
        handler.post(context::Reset);
    }

    /** Queues a message for the host; it is written once communication is enabled. */
    public void sendMessage(byte[] message) {
        // Nothing is posted here; the message waits until CheckMBCtrl next finds the mailbox free.
        txQueue.add(message);
    }

    // ---- logging ----

    public void S(int id, String name) {
        Log.i(TAG, "State " + id + " " + name);
    }

    public void T(int id, String text) {
        Log.i(TAG, "Transition " + id + " " + text);
    }

    public void C(String text) {
        Log.w(TAG, text);
    }

    public void E(int code, String text) {
        Log.e(TAG, "Error " + code + " " + text);
    }

    // ---- state ----

    public void SetNFCState(NFCSTATE state) {
        listener.onNFCStateChanged(state);
    }

    public void setCommEnable(boolean enable) {
        commEnable = enable;
        listener.onCommEnable(enable);
    }

    public void SetWaitTimer(int index, int ticks) {
        // Removing first restarts a running timer instead of adding a second run; ticks times
        // TICK_MS is a long, so 100 ticks waits 1000 ms.
        handler.removeCallbacks(timers[index]);
        handler.postDelayed(timers[index], ticks * TICK_MS);
    }

    public int getWaitIndex() {
        return waitIndex;
    }

    public void ClearAllWaitTimers() {
        for (Runnable timer : timers) handler.removeCallbacks(timer);
    }

    // ---- tag ----

    public void CreateCommander() {
        try {
            nfcV = NfcV.get(tag);
            nfcV.connect();
        } catch (IOException e) {
            failed(e);
        }
    }

    /** Closes the tag and drops it, with the messages still queued for it. */
    public void ClearTag() {
        try {
            if (nfcV != null) nfcV.close();
        } catch (IOException e) {
            // A failed close is only logged as error 2; the fields below are cleared anyway, so
            // the next tag starts fresh.
            E(2, e.toString());
        }
        nfcV = null;
        tag = null;
        txQueue.clear();
    }

    public void SetupFTM() {
        try {
            // Writes MB_EN as the whole register byte, so every other bit is written as zero.
            command(WRITE_DYN_CONFIG, MB_CTRL_DYN, (byte) MB_EN);
        } catch (IOException e) {
            failed(e);
        }
    }

    public void CheckMBCtrl() {
        try {
            // reply[0] is the status byte that command() already checked, so reply[1] holds the
            // register value.
            int ctrl = command(READ_DYN_CONFIG, MB_CTRL_DYN)[1];
            // An incoming message wins over sending; a send is posted only while comm is enabled,
            // the queue holds a message and RF_PUT_MSG is clear.
            if ((ctrl & HOST_PUT_MSG) != 0) {
                handler.post(context::RxMessage);
            } else if (commEnable && !txQueue.isEmpty() && (ctrl & RF_PUT_MSG) == 0) {
                handler.post(context::TxMessage);
            }
        } catch (IOException e) {
            failed(e);
        }
    }

    public void TestAPI() {
        try {
            int ctrl = command(READ_DYN_CONFIG, MB_CTRL_DYN)[1];
            // The probe is written only when neither put bit is set; otherwise nothing happens and
            // no error is raised.
            if ((ctrl & (HOST_PUT_MSG | RF_PUT_MSG)) == 0) writeMessage(new byte[]{TEST_MESSAGE});
        } catch (IOException e) {
            failed(e);
        }
    }

    public void CheckEH() {
        try {
            int eh = command(READ_DYN_CONFIG, EH_CTRL_DYN)[1];
            Log.i(TAG, "FIELD_ON " + ((eh & FIELD_ON) != 0) + ", VCC_ON " + ((eh & VCC_ON) != 0));
        } catch (IOException e) {
            failed(e);
        }
    }

    public void HandleRxMessage() {
        try {
            // The data byte of the length reply is passed straight back as the last index to read,
            // starting at offset 0.
            byte lastIndex = command(READ_MESSAGE_LENGTH)[1];
            byte[] reply = command(READ_MESSAGE, (byte) 0, lastIndex);
            listener.onMessage(Arrays.copyOfRange(reply, 1, reply.length));
        } catch (IOException e) {
            failed(e);
        }
    }

    public void HandleTxMessage() {
        try {
            // Peek before poll: if the write throws, the message stays at the head of the queue
            // for the next TxMessage.
            writeMessage(txQueue.peek());
            txQueue.poll();
        } catch (IOException e) {
            failed(e);
        }
    }

    private void writeMessage(byte[] message) throws IOException {
        byte[] args = new byte[message.length + 1];
        // The first argument is the payload length minus one: the one-byte probe gives 0, a
        // 20-byte message gives 19.
        args[0] = (byte) (message.length - 1);
        System.arraycopy(message, 0, args, 1, message.length);
        command(WRITE_MESSAGE, args);
    }

    /** Sends one NfcV frame and returns the reply, whose first byte is 0x00 on success. */
    private byte[] command(byte code, byte... args) throws IOException {
        if (nfcV == null) throw new IOException("no tag");
        // Frame layout is FLAGS, the command code, MANUFACTURER, then the arguments; reading
        // MB_CTRL_DYN makes a 4-byte frame.
        byte[] frame = new byte[3 + args.length];
        frame[0] = FLAGS;
        frame[1] = code;
        frame[2] = MANUFACTURER;
        System.arraycopy(args, 0, frame, 3, args.length);
        byte[] reply = nfcV.transceive(frame);
        // An empty reply and a non-zero status byte both become IOException, which callers pass to
        // failed().
        if (reply.length < 1 || reply[0] != 0) throw new IOException("NfcV command " + code + " failed");
        return reply;
    }

    /**
     * Each tag action except ClearTag sends its IOException here: it is logged as error 1, then an
     * Exception event is posted rather than fired inside the running transition.
     */
    private void failed(IOException e) {
        E(1, e.toString());
        handler.post(context::Exception);
    }
}
