/*
 * Plays short sounds from one packed resource through a single MMAPI Player at a time. loadData
 * must run first: it fills the sound data and MIME indices that play uses to build a player from
 * memory. play stops whatever is sounding, applies the mode filter and the stored volume, and
 * records the new player and sound index. stop, setVolume and the listener share those static
 * fields. The single listener instance starts one of the first two sounds at random when a player
 * reaches PREFETCHED again on screen state 7.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer implements PlayerListener {
    /**
     * mimeIndex values index this list, and play prefixes the chosen entry with "audio/", so index
     * 1 gives "audio/x-wav".
     */
    private static String[] mimeTypes = {"midi", "x-wav", "mpeg", "amr", "x-tone-seq", "x-smaf", "x-mid"};
    private static VolumeControl volumeControl;
    /**
     * Raw data per sound, indexed by sound number; loadData fills it and play reads it.
     */
    private static byte[][] sounds;
    private static byte[] mimeIndex;
    private static Player player;
    /**
     * -1 means nothing is playing; both play and stop test for it.
     */
    private static int currentSound = -1;
    /**
     * Volume level kept across players: play gives it to each new player and setVolume changes it.
     */
    private static byte volume = 50;
    /**
     * 0 lets only sounds 0 to 2 play, 1 only sounds from 3 on; any other value filters nothing.
     */
    public static byte mode = 0;
    /**
     * The one listener registered on every player, so playerUpdate always runs on this object.
     */
    private static SoundPlayer instance = new SoundPlayer();
    private Random random = new Random();

    /**
     * Reads an unsigned count byte, then for each sound a MIME index byte, an unsigned short
     * length and that many bytes. Any read error is swallowed, and the arrays stay filled only as
     * far as reading got.
     */
    public static void loadData() {
        DataInputStream stream = null;
        try {
            stream = new DataInputStream(Main.openResource("/s"));
            sounds = new byte[stream.readUnsignedByte()][];
            mimeIndex = new byte[sounds.length];
            for (int i = 0; i < sounds.length; i++) {
                mimeIndex[i] = stream.readByte();
                sounds[i] = new byte[stream.readUnsignedShort()];
                stream.readFully(sounds[i]);
            }
            stream.close();
        } catch (Exception e) {
        }
    }

    public static void play(int sound, int loops) {
        if (!GameCanvas.soundOn) return;
        // -1 only asks for a stop, so with nothing playing there is nothing to do.
        if (sound == -1 && currentSound == -1) return;

        // Filter by mode
        if (mode == 0 && sound >= 3) return; // only sounds below 3
        // -1 counts as below 3, so in mode 1 a stop request returns here and the current sound
        // goes on.
        if (mode == 1 && sound < 3) return;  // only sounds from 3 on

        // Only one player is kept, so the old one is released before a new one is built; index -1
        // only stops it.
        stop();
        if (sound == -1) return;
        byte[] soundData = sounds[sound];
        String mimeType = "audio/" + mimeTypes[mimeIndex[sound]];
        ByteArrayInputStream inputStream = new ByteArrayInputStream(soundData, 0, soundData.length);
        Player player = null;
        try {
            player = Manager.createPlayer(inputStream, mimeType);
            player.realize();
            player.prefetch();
            player.addPlayerListener(instance);
            // Spins until the player reports PREFETCHED; the loop count and volume are set only
            // after that.
            while (player.getState() != Player.PREFETCHED) {
            }
            // In MMAPI, -1 loops without end and 1 plays once.
            player.setLoopCount(loops);
            volumeControl = (VolumeControl) ((Controllable) player).getControl("VolumeControl");
            volumeControl.setLevel(volume);
            player.start();
            // The player becomes the shared one only after start succeeds, which lets the catch
            // below tell a half-built player from it.
            SoundPlayer.player = player;
            currentSound = sound;
            volumeControl.setLevel(volume);
        } catch (Exception e) {
            // A player that never became the shared one is closed here, since nothing else holds it.
            if (player != null && player != SoundPlayer.player) {
                player.close();
            }
        }
    }

    /**
     * Removes the listener before stopping, so this stop does not feed playerUpdate. Stop errors
     * are ignored, and the player is still deallocated and closed. currentSound is reset even when
     * no player was held.
     */
    public static void stop() {
        if (currentSound >= 0 && player != null) {
            try {
                player.removePlayerListener(instance);
                player.stop();
            } catch (Exception e) {
            }
            player.deallocate();
            player.close();
            player = null;
        }
        currentSound = -1;
    }

    /**
     * The value is kept for later players and also applied to the current one; VolumeControl takes
     * levels 0 to 100.
     */
    public static void setVolume(int vol) {
        volume = (byte) vol;
        if (player != null && volumeControl != null) {
            volumeControl.setLevel(vol);
        }
    }

    public static byte getVolume() {
        return SoundPlayer.volume;
    }

    /**
     * The event kind is not checked. Any event that arrives while the reporting player is
     * PREFETCHED, such as after playback ends, starts a new sound, provided a shared player exists
     * and the screen state is 7.
     */
    public final void playerUpdate(Player player, String event, Object eventData) {
        if (SoundPlayer.player == null || player.getState() != Player.PREFETCHED || GameCanvas.screenState != 7) return;
        // An event from a player other than the shared one stops the shared one first.
        if (SoundPlayer.player != player) {
            SoundPlayer.player.removePlayerListener(this);
            try {
                SoundPlayer.player.stop();
            } catch (MediaException e) {
            }
        }
        // nextInt(2) picks sound 0 or 1 to play once; in mode 1 play filters both out.
        play(random.nextInt(2), 1);
    }
}
