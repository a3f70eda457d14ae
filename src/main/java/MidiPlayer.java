/*
 * Plays MIDI resources through the MMAPI with at most one Player held at a time. play stops any
 * current playback, then builds a player from the resource bytes, prefetches it, sets volume to
 * 100 and the loop count, and starts it. setEnabled(false) stops and releases the player, and
 * later play calls return early until it is enabled again. Exceptions while creating or closing a
 * player are caught and ignored.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class MidiPlayer implements PlayerListener {
    private Player player;
    private boolean enabled = true;
    private boolean playing;

    public final void setEnabled(boolean v) {
        this.enabled = v;
        if (!this.enabled) {
            stopAndRelease();
        }
    }

    public final void play(int resID, int loops) {
        // A resource ID of -1 plays nothing and leaves current playback running.
        if (!this.enabled || resID == -1) {
            return;
        }
        stop();
        this.playing = true;
        startPlayer(resID, loops);
    }

    public final void release() {
        // Closes only a player that is not marked playing; stop handles the playing case.
        if (this.player != null && !this.playing) {
            closePlayer();
        }
    }

    public final void stop() {
        if (this.player != null && this.playing) {
            closePlayer();
        }
        this.playing = false;
    }

    public final void stopAndRelease() {
        stop();
        release();
    }

    public final void playerUpdate(Player arg0, String arg1, Object arg2) {
    }

    private void startPlayer(int resID, int loops) {
        try {
            this.player = Manager.createPlayer(new ByteArrayInputStream(ResourceLoader.loadBytes(resID)), "audio/midi");
            this.player.addPlayerListener(this);
            this.player.prefetch();
            VolumeControl vc;
            if ((vc = (VolumeControl) this.player.getControl("VolumeControl")) != null) {
                vc.setLevel(100);
            }
            // MMAPI loop count: -1 repeats indefinitely, 1 plays once.
            this.player.setLoopCount(loops);
            this.player.start();
        } catch (Exception e) {
        }
    }

    private void closePlayer() {
        try {
            this.player.close();
        } catch (Exception e) {
        }
        this.player = null;
    }
}
