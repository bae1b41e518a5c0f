import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * Plays one MIDI track from the resources at a time.
 */
final class SoundPlayer {
    private Player player;

    SoundPlayer() {
    }

    // Replaces the current track with the MIDI resource at path. A new track loops until stopped;
    // setLoopCount after load changes that (1 for the win and defeat tunes).
    void load(String path) {
        if (player != null) {
            player.close();
            player = null;
        }
        try {
            InputStream in = getClass().getResourceAsStream(path);
            player = Manager.createPlayer(in, "audio/midi");
            player.realize();
            player.setLoopCount(-1);
        } catch (Exception e) {
            e.printStackTrace();
            player = null;
        }
    }

    void play() {
        if (player != null) {
            try {
                player.start();
            } catch (MediaException e) {
                e.printStackTrace();
            }
        }
    }

    void stop() {
        if (player != null) {
            try {
                player.stop();
            } catch (MediaException e) {
                e.printStackTrace();
            }
        }
    }

    // -1 loops forever; must be called before play.
    void setLoopCount(int count) {
        if (player != null) {
            player.setLoopCount(count);
        }
    }
}
