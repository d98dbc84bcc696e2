/*
 * Stand-in for the phone's sound device, for runs and tests only (not in the game's jar).
 * MicroEmulator's MIDI player gives no controls and these machines have no sound device, so
 * this Manager, put before MicroEmulator on the classpath, hands out a player that goes
 * through its states and has a VolumeControl, and plays nothing.
 */
package javax.microedition.media;

import java.io.InputStream;

import javax.microedition.media.control.VolumeControl;

public final class Manager {

    public static Player createPlayer(InputStream stream, String type) throws MediaException {
        if (stream == null) {
            throw new MediaException("no data");
        }
        return new SilentPlayer(type);
    }

    private static final class SilentPlayer implements Player, VolumeControl {
        private final String type;
        private int state = UNREALIZED;
        private int level = 100;
        private boolean muted;

        SilentPlayer(String type) {
            this.type = type;
        }

        public void realize() {
            if (state == UNREALIZED) {
                state = REALIZED;
            }
        }

        public void prefetch() {
            realize();
            if (state == REALIZED) {
                state = PREFETCHED;
            }
        }

        public void start() {
            prefetch();
            state = STARTED;
        }

        public void stop() {
            if (state == STARTED) {
                state = PREFETCHED;
            }
        }

        public void deallocate() {
            if (state > REALIZED) {
                state = REALIZED;
            }
        }

        public void close() {
            state = CLOSED;
        }

        public long setMediaTime(long time) {
            return 0;
        }

        public long getMediaTime() {
            return 0;
        }

        public int getState() {
            return state;
        }

        public long getDuration() {
            return TIME_UNKNOWN;
        }

        public String getContentType() {
            return type;
        }

        public void setLoopCount(int count) {
        }

        public void addPlayerListener(PlayerListener listener) {
        }

        public void removePlayerListener(PlayerListener listener) {
        }

        public Control[] getControls() {
            return new Control[]{this};
        }

        public Control getControl(String name) {
            return name.endsWith("VolumeControl") ? this : null;
        }

        public void setMute(boolean mute) {
            muted = mute;
        }

        public boolean isMuted() {
            return muted;
        }

        public int setLevel(int level) {
            this.level = Math.max(0, Math.min(100, level));
            return this.level;
        }

        public int getLevel() {
            return level;
        }
    }
}
