/*
 * Plays background music through one MIDI Player loaded from the /0.mid resource, and drives
 * vibration through the display. loadMusic must run before play, because play and stop both use
 * players[0]. Each media and vibration error is caught and ignored, so sound problems never stop
 * the game.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class Music {

    private static Player[] players = new Player[1];
    private static int currentPlayer = 0;

    public static void loadMusic() {
        for (int i = 0; i <= 0; i++) {
            try {
                // The resource is looked up through the class of Mid.ins, with a path from the jar
                // root.
                InputStream is = Mid.ins.getClass().getResourceAsStream("/" + 0 + ".mid");
                players[0] = Manager.createPlayer(is, "audio/midi");
                // Realizing and prefetching at load time gets the player's resources ready before
                // the first start.
                players[0].realize();
                players[0].prefetch();
            } catch (Exception ignored) {
            }
        }
    }

    public static void play(int track) {
        // Stopping first makes each call restart the track from the beginning.
        stop();
        if (Options.soundEnabled) {
            try {
                players[0].setMediaTime(0);
                // A loop count of -1 makes the player repeat until it is stopped.
                players[0].setLoopCount(-1);
                players[0].start();
            } catch (Exception ignored) {
            }
            currentPlayer = 0;
        }
    }

    public static final void vibrate(int ms) {
        if (Options.musicEnabled) {
            try {
                Mid.dis.vibrate(ms);
            } catch (Exception ignored) {
            }
        }
    }

    public static void stop() {
        try {
            // If no player was created, the resulting exception is caught here as well.
            players[currentPlayer].stop();
        } catch (Exception ignored) {
        }
    }

}
