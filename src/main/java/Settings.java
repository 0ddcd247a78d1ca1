import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Sound and vibration, switched on and off in the options and kept in the record store. Track n
 * plays the resource /n.mid (a silent placeholder) when it exists; a missing track plays nothing,
 * yet counts as the track last started.
 */
public final class Settings {
    static Display display;
    private static boolean soundOn = true;
    private static boolean vibrationOn = true;
    private static byte track = -1;
    private static Player player;

    static {
        // Any failure here, such as no store yet, leaves sound and vibration both on.
        try {
            byte[] stored = RecordStore.read("Settings", 1);
            // Byte 0 is sound and byte 1 vibration, with 1 meaning on.
            soundOn = stored[0] == 1;
            vibrationOn = stored[1] == 1;
        } catch (Exception e) {
        }
    }

    public static void playSound(byte tone, boolean loop) {
        // Only one Player exists at a time.
        stopSound();
        // The track is stored before the sound and resource checks, so a silent or missing track
        // still counts as started.
        track = tone;
        InputStream music = Settings.class.getResourceAsStream("/" + tone + ".mid");
        if (soundOn && music != null) {
            try {
                player = Manager.createPlayer(music, "audio/midi");
                // A loop count of -1 repeats without end.
                player.setLoopCount(loop ? -1 : 1);
                player.start();
            } catch (Exception e) {
                player = null;
            }
        }
    }

    public static void stopSound() {
        if (player != null) {
            player.close();
            player = null;
        }
    }

    /**
     * The track last started.
     */
    public static byte currentTrack() {
        return track;
    }

    public static boolean isSoundOn() {
        return soundOn;
    }

    public static void setSoundOn(boolean on) {
        soundOn = on;
        // Turning sound on does not restart the track.
        if (!on) {
            stopSound();
        }
        save();
    }

    public static boolean isVibrationOn() {
        return vibrationOn;
    }

    public static void setVibrationOn(boolean on) {
        vibrationOn = on;
        save();
    }

    public static void vibrate() {
        if (vibrationOn) {
            // display is set by the GameView constructor.
            display.vibrate(300);
        }
    }

    /**
     * The first save creates the record.
     */
    private static void save() {
        byte[] stored = { (byte) (soundOn ? 1 : 0), (byte) (vibrationOn ? 1 : 0) };
        try {
            // The record is rewritten in place. On a new store, the first add becomes record 1,
            // the one the static block reads.
            if (RecordStore.exists("Settings")) {
                RecordStore.write("Settings", 1, stored);
            } else {
                RecordStore.create("Settings");
                RecordStore.add("Settings", stored);
            }
        } catch (Exception e) {
        }
    }
}
