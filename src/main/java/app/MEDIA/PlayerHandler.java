/*
 * Wraps the MIDP media Player API for AudioPlayer in two stages. createPlayer builds, realizes and
 * prefetches a player from the owner's nextStream into a pending slot, and startPending makes it
 * the active player, applies the owner's volume and starts it. When the active player reports end
 * of media or an error, it is closed and the owner is told playback finished.
 */
package app.MEDIA;

import app.DeviceInfo;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

final class PlayerHandler implements PlayerListener {
    private Player player;
    private Player pendingPlayer;
    private final AudioPlayer owner;

    PlayerHandler(AudioPlayer owner) {
        this.owner = owner;
    }

    public static String[] getContentTypes() {
        return Manager.getSupportedContentTypes(null);
    }

    /**
     * Returns false unless createPlayer succeeded first. Clearing pendingPlayer frees the slot, so
     * the next sample can be prefetched while this one plays.
     */
    public final boolean startPending() {
        try {
            if (pendingPlayer == null) {
                return false;
            }
            this.player = pendingPlayer;
            pendingPlayer = null;
            setVolume(this.player, owner.volume);
            this.player.start();
            return true;
        } catch (Throwable ex) {
            if (this.player != null) {
                this.player.close();
            }
            this.player = null;
            owner.log("Exc2: " + ex);
            return false;
        }
    }

    public final void playerUpdate(Player p, String event, Object extra) {
        owner.log("playerupdate: " + event);
        // Events from any other player, such as the pending one, are only logged.
        if (p == this.player) {
            owner.log("updatePlayer: " + event);
            if (event == PlayerListener.END_OF_MEDIA || event == PlayerListener.ERROR) {
                this.player.close();
                this.player = null;
                owner.onMediaFinished();
            }
        }
    }

    public final boolean createPlayer(String contentType) {
        try {
            owner.log("A-1 " + contentType);
            // On failure AudioPlayer closes nextStream itself; only the half-built player is
            // closed here.
            this.pendingPlayer = Manager.createPlayer(owner.nextStream, contentType);
            this.pendingPlayer.addPlayerListener(this);
            this.pendingPlayer.realize();
            this.pendingPlayer.prefetch();
            return true;
        } catch (Throwable ex) {
            if (this.pendingPlayer != null) {
                this.pendingPlayer.close();
            }
            this.pendingPlayer = null;
            owner.log("Exc1: " + ex);
            return false;
        }
    }

    private boolean setVolume(Player player, int v) {
        boolean success;
        // On these devices the volume is never set, so the device default stays in effect.
        if (DeviceInfo.isS60SecondOrUiq2) {
            return false;
        }
        if (player == null) {
            return false;
        }
        try {
            // A player without a VolumeControl still counts as success.
            VolumeControl vc = (VolumeControl) player.getControl("VolumeControl");
            if (vc != null) {
                vc.setLevel(v);
            }
            return true;
        } catch (Throwable e) {
            owner.log("volume EXC: " + e.getMessage());
            success = false;
        }
        return success;
    }

    /**
     * Runs after a mute change and updates only the active player; a pending player gets the
     * volume when it starts.
     */
    public final void reapplyVolume() {
        try {
            if (this.player != null) {
                setVolume(this.player, owner.volume);
            }
        } catch (Exception e) {
        }
    }
}
