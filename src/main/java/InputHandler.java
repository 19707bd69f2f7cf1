/*
 * Turns platform key events into game codes, queues the presses for polling and keeps flags for
 * keys that are down. It also plays one in-memory WAV at a time through MMAPI, and reads and
 * writes byte records in a single record store. Every key method is synchronized on the class, so
 * event calls and polling never see the queue or the flags half updated. playSound plays nothing
 * until loadSounds has filled the table. Records use a zero-based id laid over the store's own
 * ids.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Keys, sounds and saved records for GameCanvas. Raw key codes become game codes: digits 0..9,
 * 10 up, 11 down, 12 left, 13 right, 14 left soft key, 15 right soft key, 18 select.
 */
public final class InputHandler {
    /**
     * Both record methods open this store, creating it if it is missing.
     */
    private static final String storeName = "save";

    /**
     * Pressed keys wait here in press order until pollKey takes them.
     */
    private static int[] keyQueue = new int[16];
    /**
     * Index of the oldest queued key. The free slot after the newest is (queueHead + queueSize) %
     * 16.
     */
    private static int queueHead;
    private static int queueSize;

    /**
     * held is true while a key is down; tapped stays true from a press until isKeyDown has seen
     * it, so a key pressed and released between two ticks still reads as down once.
     */
    private static boolean[] held = new boolean[19];
    /**
     * Sized 19 so that the highest game code, 18, is a valid index.
     */
    private static boolean[] tapped = new boolean[19];

    private static byte[][] sounds;
    private static Player player;

    //--------------------------------------------------------------------------------

    private static int gameKey(int keyCode) {
        // Digits map by character code, so '0' (48) gives 0 and '9' gives 9.
        if (keyCode >= '0' && keyCode <= '9') {
            return keyCode - '0';
        }
        // The negative codes are the ones GameHarness sends for arrows, soft keys and select. This
        // mapping never produces 16 or 17.
        switch (keyCode) {
            case -1:
                return 10;
            case -2:
                return 11;
            case -3:
                return 12;
            case -4:
                return 13;
            case -6:
                return 14;
            case -7:
                return 15;
            case -5:
                return 18;
            default:
                return -1;
        }
    }

    public static synchronized void keyPressed(int keyCode) {
        int key = gameKey(keyCode);
        // Unmapped codes are ignored: they are neither flagged nor queued.
        if (key < 0) {
            return;
        }
        held[key] = true;
        tapped[key] = true;
        // A full queue drops the newest key rather than an older one.
        if (queueSize < keyQueue.length) {
            // Example: with queueHead 14 and queueSize 3, the new key goes to slot (14 + 3) % 16 =
            // 1.
            keyQueue[(queueHead + queueSize++) % keyQueue.length] = key;
        }
    }

    public static synchronized void keyReleased(int keyCode) {
        int key = gameKey(keyCode);
        if (key >= 0) {
            // Clears only held, so tapped can still report a short press once.
            held[key] = false;
        }
    }

    public static synchronized int pollKey() {
        // -66 means the queue is empty.
        if (queueSize == 0) {
            return -66;
        }
        int key = keyQueue[queueHead];
        // The head wraps from 15 back to 0.
        queueHead = (queueHead + 1) % keyQueue.length;
        queueSize--;
        return key;
    }

    public static synchronized boolean isKeyDown(int key) {
        // A key pressed and released within one tick has held false and tapped true: it reads true
        // on the first call and false after that.
        boolean down = held[key] || tapped[key];
        tapped[key] = false;
        return down;
    }

    public static synchronized void clearHeldKeys() {
        for (int i = held.length; --i >= 0; ) {
            held[i] = false;
            tapped[i] = false;
        }
    }

    public static synchronized void clearKeys() {
        clearHeldKeys();
        // Only the size marks the content, so the head can stay where it is.
        queueSize = 0;
    }

    //--------------------------------------------------------------------------------

    /**
     * Reads an int count, then each sound as an int length and its WAV bytes.
     */
    public static void loadSounds(DataInputStream in) throws IOException {
        // Replaces the whole table; a count of 0 leaves no sounds.
        sounds = new byte[in.readInt()][];
        for (int i = 0; i < sounds.length; i++) {
            sounds[i] = new byte[in.readInt()];
            in.readFully(sounds[i]);
        }
    }

    public static void playSound(int id, int loops) {
        // One sound at a time: a new one stops the one before.
        stopSound();
        try {
            player = Manager.createPlayer(new ByteArrayInputStream(sounds[id]), "audio/x-wav");
            // loops goes straight to Player.setLoopCount, where -1 repeats without end.
            player.setLoopCount(loops);
            player.start();
        } catch (Throwable e) {
            // No audio device, or the sound is missing: the game goes on silently.
            player = null;
        }
    }

    public static void stopSound() {
        if (player != null) {
            try {
                // Any close error is ignored, because the reference is dropped either way.
                player.close();
            } catch (Throwable e) {
            }
            player = null;
        }
    }

    //--------------------------------------------------------------------------------

    /**
     * Record id is stored as record store record id + 1, since record store ids start at 1.
     */
    public static byte[] loadRecord(int id) {
        try {
            RecordStore store = RecordStore.openRecordStore(storeName, true);
            byte[] data = null;
            // The next ID is past id + 1 only if record id + 1 was ever added. For id 0 on an
            // empty store, the next ID is 1, so null comes back without a read.
            if (store.getNextRecordID() > id + 1) {
                data = store.getRecord(id + 1);
            }
            store.closeRecordStore();
            return data;
        } catch (Exception e) {
            // Any store failure reads as no record.
            return null;
        }
    }

    public static boolean saveRecord(int id, byte[] data) {
        try {
            RecordStore store = RecordStore.openRecordStore(storeName, true);
            // Records up to id are added first, so that the record's own id is id + 1.
            while (store.getNextRecordID() <= id + 1) {
                store.addRecord(null, 0, 0);
            }
            store.setRecord(id + 1, data, 0, data.length);
            store.closeRecordStore();
            return true;
        } catch (Exception e) {
            // Any failure, including a null data array, returns false without saving.
            return false;
        }
    }
}
