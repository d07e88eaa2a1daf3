/*
 * Holds one MIDI player at a time, loaded from a class resource, and tracks whether it is playing
 * so that start and stop are not repeated. playTrack chains stop, loadTrack and start. The path is
 * kept in track even when music is disabled, so the caller can replay it later. Every media
 * exception is swallowed.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class MusicPlayer {
    public Player player = null;
    public boolean enabled = true;
    public String track = null;
    public int volume = 33;
    public boolean playing = false;

    public void playTrack(String path, int loops) {
        this.setVolume(this.volume);
        this.stop();
        this.loadTrack(path, loops);
        this.start();
        this.setVolume(this.volume);
    }

    public void loadTrack(String path, int loops) {
        try {
            if (this.enabled) {
                // The previous player is closed before the new one is created, so only one player
                // holds resources.
                if (this.player != null) {
                    this.player.close();
                }

                this.player = Manager.createPlayer(this.getClass().getResourceAsStream(path), "audio/midi");
                this.player.prefetch();
                this.player.setLoopCount(loops);
                this.setVolume(this.volume);
            }

            this.track = path;
        } catch (Exception e) {
        }

    }

    public void start() {
        try {
            // playing blocks a second start until stop clears it.
            if (this.enabled && !this.playing && this.player != null) {
                this.player.start();
                this.playing = true;
            }
        } catch (Exception e) {
        }

    }

    public void stop() {
        try {
            if (this.player != null && this.playing) {
                this.player.stop();
            }

            // Cleared even when there is no player, so a later start is allowed.
            this.playing = false;
        } catch (Exception e) {
        }

    }

    public void close() {
        this.stop();
        if (this.player != null) {
            this.player.close();
            this.player = null;
        }
    }

    public void setVolume(int level) {
        try {
            if (this.player != null) {
                ((VolumeControl)this.player.getControl("VolumeControl")).setLevel(level);
            }

            // Stored only if setting the level did not throw. With no player, the level is simply
            // remembered and applied at the next load.
            this.volume = level;
        } catch (Exception e) {
        }

    }
}
