/*
 * Plays sounds one at a time through the MMAPI Player. The constructor copies 13 clips from a
 * resource file into in-memory streams, each tagged by its first byte, which typeToMime maps to a
 * MIME type. play releases any current player and builds a new one from the rewound stream, unless
 * the last successful start was less than minReplayInterval milliseconds ago. Looping uses
 * setLoopCount(-1), or, when useListener is set, playerUpdate starts the player again at
 * END_OF_MEDIA. Failures fall back to closePlayer, which closes the player without stepping
 * through its states.
 */
package unnamed;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer extends SpriteHelper implements PlayerListener {

    /**
     * When set, looping is handled in playerUpdate instead of by setLoopCount.
     */
    public static boolean useListener = false;
   public static int tickTotal;

    public boolean prepared = false;

    public boolean looping = true;
    public boolean loopEnabled;

    /**
     * -32768 means no clip is active.
     */
    public int currentIndex = -32768;
    public Player player;

    public ByteArrayInputStream[] clips;
    public byte[] clipTypes;


    /**
     * Milliseconds that must pass between successful starts; a lastPlayTime of -1 means no start
     * yet.
     */
    public int minReplayInterval = 1000;
    public long lastPlayTime = -1L;

    public static void addTicks(int ticks) {
        tickTotal += ticks;
    }

    public SoundPlayer() {
        loadClips();
    }


    /**
     * Unknown codes give null, which play passes to createPlayer as the content type.
     */
    private static String typeToMime(byte type) {
        String mime = null;
        switch (type) {
            case 35:
                mime = "audio/amr";
                break;
            case 77:
                mime = "audio/midi";
                break;
            case 82:
                mime = "audio/x-wav";
                break;
        }
        return mime;
    }

    private void loadClips() {
        try {
            GameMain.loadResourceFile("/sounds.bin", true);


            clips = new ByteArrayInputStream[13];
            clipTypes = new byte[13];

            for (int i = 0; i < 13; ++i) {
                byte[] data = GameMain.getResourceData(i);

                // the first byte of each clip tells its format
                clipTypes[i] = data[0];
                // The stream holds the whole clip, including its format byte.
                clips[i] = new ByteArrayInputStream(data);
                GameMain.releaseResource(i);
            }
            GameMain.releaseResources();
        } catch (Exception e) {
        }
    }


    public final void resume() {
        try {
            // 300 is PREFETCHED, the state a stopped player returns to, so only a paused player is
            // restarted.
            if (player != null && player.getState() == 300) {
                player.start();
            }
        } catch (MediaException e) {
            closePlayer();
        }
    }

    public final void pause() {
        try {
            // 400 is STARTED; a player in any other state is released instead.
            if (player != null && player.getState() == 400) {
                player.stop();
            } else {
                stopAndRelease();
            }
        } catch (MediaException e) {
            closePlayer();
        }
    }

    public final void playerUpdate(Player player, String event, Object eventData) {
        if (event == PlayerListener.END_OF_MEDIA) {

            if (!loopEnabled) {

                try {
                    stopAndRelease();
                } catch (MediaException e) {
                    closePlayer();
                }
            } else
                restart(true);
        }
    }

    public final void play(int index, boolean loop) {
        try {
            if (prepared && index >= 0) {
                if (lastPlayTime != -1L) {

                    if (DataLoader.getTimeMillis() - lastPlayTime < minReplayInterval) {


                        System.gc();
                        return;
                    }
                }
                stopAndRelease();

                loopEnabled = loop;

                currentIndex = index;

                // reset rewinds the stored stream so the same clip can feed a new player.
                clips[index].reset();
                player = Manager.createPlayer(clips[index], typeToMime(clipTypes[index]));

                if (useListener) {
                    player.addPlayerListener(this);
                } else if (loop) {
                    player.setLoopCount(-1);
                }

                player.realize();
                ((VolumeControl) ((Controllable) player).getControl("VolumeControl")).setLevel(50);

                player.prefetch();
                player.start();


                System.gc();
                // The timestamp is set only after a successful start.
                lastPlayTime = DataLoader.getTimeMillis();
            } else
                System.gc();
        } catch (Throwable e) {

            closePlayer();
        }
    }


    private void restart(boolean loop) {
        try {
            if (!prepared || currentIndex < 0) {
                return;
            }
            loopEnabled = loop;
            player.start();
        } catch (Throwable e) {
        	closePlayer();
        }
    }

    /**
     * Steps the player down one state at a time: stop takes STARTED to PREFETCHED, deallocate
     * takes PREFETCHED to REALIZED, then REALIZED (200) or UNREALIZED (100) is closed; each check
     * rereads the state, so one call can pass every step.
     */
    private void stopAndRelease() throws MediaException {
        loopEnabled = false;
        currentIndex = -32768;
        if (player != null) {
            if (player.getState() == 400) {
                player.stop();
            }

            if (player.getState() == 300) {
                player.deallocate();
            }

            if (player.getState() == 200 || player.getState() == 100) {
                player.close();
            }
        }
        player = null;
    }

    /**
     * Used after failures, when the state is unknown, so it closes the player directly.
     */
    private void closePlayer() {
        loopEnabled = false;
        currentIndex = -32768;
        if (player != null) {
            player.close();
        }
        player = null;
    }

    public final void stop() {
        try {
            stopAndRelease();
        } catch (MediaException e) {
            closePlayer();
        }
    }

}
