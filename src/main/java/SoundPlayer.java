import java.io.ByteArrayInputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Plays one clip at a time through a single MMAPI Player. request() only marks a sound pending,
 * and run() starts it.
 */
public final class SoundPlayer implements Runnable {

    private GameEngine owner; // holds the audio enabled state
    private int slotCount;
    private int currentIndex; // sound the current player was created for
    private byte[][] clipData; // clip data for all the sounds
    private String[] mimeTypes;
    private int[] loopCounts;
    private int[] priorities; // per-sound rank compared in request()
    private Player player; // player associated with the current sound
    private int pendingIndex; // sound waiting to be started by run()
    private int playingIndex;
    private volatile boolean stopped;
    /**
     * Read once when the object is created, and applied to each newly created Player.
     */
    private int volumeLevel = KeyBinder.volume; // current gain

    private boolean hasData(int index) {
        if (this.clipData[index] != null) {
            return true;
        } else {
            return false;
        }
    }

    // isActive checks whether the audio subsystem is allowed to make sound
    // (the audio enabled flag is set and this object isn't closed)
    private boolean isActive() {
        this.owner.initAudio();

        if (!this.stopped && this.owner.audioEnabled)
            return true;

        return false;
    }

    // setEnabled applies the given audio enabled state, stopping any playback first
    public final void setEnabled(boolean set) {
        if (this.isActive() != set) {
            this.stopPlayback();
            this.owner.audioEnabled = set;

            this.owner.initAudio();
        }
    }

    // stop should be called when the object is no longer needed at all;
    // it ends playback and frees up the resources that MMAPI holds
    public final synchronized void stop() {
        if (!this.stopped) {
            this.stopped = true; // must be set before stopPlayback
            this.release(-1);
        }
    }

    // runs the game sound subsystem: start playing the pending sound if possible
    public final synchronized void run() {
        // bail if not active, or if we have no pending sound to play now
        if (!this.isActive() || (this.pendingIndex < 0))
            return;

        // Copied before stopPlayback, which clears pendingIndex and closes the player.
        int index = this.pendingIndex;

        // stop any other sound currently playing
        if (this.playingIndex >= 0)
            this.stopPlayback();

        // get rid of the player if it was created for another sound
        if ((this.currentIndex != index) && (this.player != null)) {
            // always close before dropping a player object reference
            this.player.close();
            this.player = null;
            this.currentIndex = -1;
        }

        // the sound is no longer pending
        this.pendingIndex = -1;

        // if we have an instantiated player, just rewind it before starting
        if ((this.player != null) && (this.player.getState() != Player.CLOSED)) {
            try {
                this.player.setMediaTime(0L);
            } catch (Throwable t) { }

        } else {
            // The reference is cleared first so a failed creation leaves no stale Player. The
            // sound is then dropped, since pendingIndex is already cleared.
            try {
                this.player = null;
                this.player = Manager.createPlayer(new ByteArrayInputStream(this.clipData[index]),
                        this.mimeTypes[index]);

                // save the current index for the current player
                this.currentIndex = index;

                // realize makes the player ready to start
                this.player.realize();

                // apply the volume level
                VolumeControl vc = (VolumeControl)((Controllable)this.player).getControl("VolumeControl");
                // A Player may lack a VolumeControl. MMAPI levels run from 0 to 100.
                if (vc != null)
                    vc.setLevel(this.volumeLevel);

            } catch (Throwable t) {
                // give up on this sound
                return;
            }
        }

        try {
            // A loop count of -1 plays until stopped. Failures here and in start are ignored, and
            // playingIndex is set only once start returns.
            this.player.setLoopCount(this.loopCounts[index]);
        } catch (Throwable t) {}

        try {
            this.player.start();
            this.playingIndex = index;
        } catch (Throwable t) { }
    }

    // sets up the player object; MUST be used to set 'clipData[sound]'
    public final synchronized void load(int sound, int resource, int loopCount, int compressionType) { // ignore compressionType
        // bail if closed
        if (this.stopped)
            return;

        // Drops any earlier clip in this slot, stopping playback first if it is playing or
        // pending.
        if (this.hasData(sound))
            this.release(sound);

        // set up for new sound in the sound array
        byte[] bytes = ResourceLoader.getBytes(resource);

        // the media type of the resource picks the MIME type
        byte mediaType = ResourceLoader.tags[resource & 0x3ff];

        switch (mediaType) {
            case 1:
                this.mimeTypes[sound] = "audio/x-wav";
                break;

            case 2:
                this.mimeTypes[sound] = "audio/mpeg";
                break;

            case 3:
                this.mimeTypes[sound] = "audio/amr";
                break;

            case 9:
                this.mimeTypes[sound] = "audio/imelody";
                break;

            default:
                this.mimeTypes[sound] = "audio/midi";
                break;
        }

        this.clipData[sound] = bytes;
        this.loopCounts[sound] = loopCount;

        // Every load resets the rank to 0. request lets an equal rank replace the pending or
        // playing sound.
        this.priorities[sound] = 0;
    }

    // release frees up resources associated with one sound clip (if sound >= 0)
    // or with all sound clips (if sound == -1)

    public final synchronized void release(int sound) {
        if (sound == -1) {
            for (int i = 0; i < this.slotCount; ++i)
                this.release(i);
            return;
        }

        // Stops all playback when this sound is playing or pending, because stopPlayback clears
        // both and closes the shared Player.
        if ((this.playingIndex == sound) || (this.pendingIndex == sound)) {
            this.stopPlayback();

            if (this.player != null) {
                this.player.close();
                this.player = null;
                this.currentIndex = -1;
            }
        }

        this.clipData[sound] = null;
    }

    // marks a loaded sound as pending unless a higher ranked sound is pending or playing
    public final void request(int sound) {
        // Not synchronized, so the Player is read once into a local. A sound replaces the pending
        // one at an equal or higher rank. It preempts the playing one if that Player is not
        // started or ranks no higher.
        if (this.isActive() && this.hasData(sound)
                && ((this.pendingIndex < 0) || (this.priorities[this.pendingIndex] <= this.priorities[sound]))) {
            Player current = this.player;
            if ((this.playingIndex < 0) || (current == null) || (current.getState() != Player.STARTED)
                    || (this.priorities[sound] >= this.priorities[this.playingIndex]))
                this.pendingIndex = sound;
        }
    }

    // stops the playing sound, closes the player and clears the pending sound
    public final synchronized void stopPlayback() {
        // stop is sent only to a started Player. close always runs, so the next run() creates a
        // new one.
        if (this.playingIndex >= 0) {
            try {
                if (this.player.getState() == Player.STARTED)
                    this.player.stop();
            } catch (Throwable t) { }
        }

        if (this.player != null) {
            this.player.close();
            this.player = null;
            this.currentIndex = -1;
        }

        this.pendingIndex = -1;
        this.playingIndex = -1;
    }

    // returns true if a sound is currently playing (or, if sound == -1, any sound)

    public final synchronized boolean isPlaying(int sound) {
        // With -1, reports whether any slot is playing.
        if (sound == -1) {
            for (int i = 0; i < this.slotCount; ++i) {
                if (this.isPlaying(i))
                    return true;
            }
            return false;
        }

        if (this.stopped)
            return false;

        return (this.currentIndex == sound) && (this.player != null) && (this.player.getState() == Player.STARTED);
    }

    public SoundPlayer(GameEngine owner, int count) {
        this.owner = owner;

        this.playingIndex = -1;
        this.pendingIndex = -1;

        int clipCount = 7;

        // initialize resource buffers
        this.slotCount = clipCount;
        clipData = new byte[clipCount][];
        this.mimeTypes = new String[this.slotCount];

        this.loopCounts = new int[this.slotCount];
        this.priorities = new int[this.slotCount];

        this.currentIndex = -1;

        // register with the owner
        this.owner.soundPlayer = this;
    }
};
