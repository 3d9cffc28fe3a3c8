// Stand-in for a sound card, which this machine lacks (Java Sound lists no mixer here): one mixer with one
// source line for 44100 Hz 16-bit stereo big-endian PCM. Each write blocks for as long as its audio lasts,
// as a device does, and every byte written is appended to sound-device.pcm in the working folder, which
// the line empties when it opens, so a run can measure what was heard.
package sounddevice;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

/**
 * The provider hands out one shared mixer for INFO or a null info, and each getLine call on that
 * mixer makes a new source line with its own file stream and playback clock.
 */
public class DeviceMixerProvider extends MixerProvider {
    static final String FILE = "sound-device.pcm";
    static final AudioFormat FORMAT = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, 44100, 16, 2, 4, 44100, true);
    static final DataLine.Info SOURCE = new DataLine.Info(SourceDataLine.class, FORMAT);
    static final Mixer.Info INFO = new Mixer.Info("Sound device stand-in", "stubs", "Writes what it plays to " + FILE, "1") {};

    private final DeviceMixer mixer = new DeviceMixer();

    @Override
    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] {INFO};
    }

    @Override
    public Mixer getMixer(Mixer.Info info) {
        if (info == null || info == INFO) return mixer;
        throw new IllegalArgumentException("No such mixer: " + info);
    }

    /** Base of the mixer and the line: no controls, no listeners. */
    abstract static class DeviceLine implements Line {
        volatile boolean open;

        @Override public void open() { open = true; }
        @Override public void close() { open = false; }
        @Override public boolean isOpen() { return open; }
        @Override public Control[] getControls() { return new Control[0]; }
        @Override public boolean isControlSupported(Control.Type control) { return false; }
        @Override public Control getControl(Control.Type control) { throw new IllegalArgumentException("No controls"); }
        /**
         * Listeners are dropped here, whereas Java Sound lines send OPEN, CLOSE, START and STOP
         * events to them, so nothing is ever notified.
         */
        @Override public void addLineListener(LineListener listener) {}
        @Override public void removeLineListener(LineListener listener) {}
    }

    static class DeviceMixer extends DeviceLine implements Mixer {
        @Override public Mixer.Info getMixerInfo() { return INFO; }
        @Override public Line.Info getLineInfo() { return new Line.Info(Mixer.class); }
        @Override public Line.Info[] getSourceLineInfo() { return new Line.Info[] {SOURCE}; }
        @Override public Line.Info[] getTargetLineInfo() { return new Line.Info[0]; }
        @Override public Line.Info[] getSourceLineInfo(Line.Info info) { return isLineSupported(info) ? getSourceLineInfo() : new Line.Info[0]; }
        @Override public Line.Info[] getTargetLineInfo(Line.Info info) { return new Line.Info[0]; }
        @Override public boolean isLineSupported(Line.Info info) { return info.matches(SOURCE); }
        @Override public int getMaxLines(Line.Info info) { return isLineSupported(info) ? AudioSystem.NOT_SPECIFIED : 0; }
        @Override public Line[] getSourceLines() { return new Line[0]; }
        @Override public Line[] getTargetLines() { return new Line[0]; }
        @Override public void synchronize(Line[] lines, boolean maintainSync) { throw new IllegalArgumentException("No synchronization"); }
        @Override public void unsynchronize(Line[] lines) {}
        @Override public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) { return false; }

        @Override
        public Line getLine(Line.Info info) {
            if (!isLineSupported(info)) throw new IllegalArgumentException("Not supported: " + info);
            return new DeviceSourceLine();
        }
    }

    static class DeviceSourceLine extends DeviceLine implements SourceDataLine {
        private FileOutputStream out;
        private int bufferSize = 14112;
        private volatile boolean running;
        private long framesWritten;
        /** When the audio written so far will have been heard, in System.nanoTime. */
        private long playedUntil;

        @Override
        public synchronized void open(AudioFormat format, int bufferSize) {
            if (!format.matches(FORMAT)) throw new IllegalArgumentException("Not supported: " + format);
            try {
                out = new FileOutputStream(FILE);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            this.bufferSize = bufferSize;
            open = true;
        }

        @Override public void open(AudioFormat format) { open(format, bufferSize); }
        @Override public void open() { open(FORMAT, bufferSize); }

        @Override
        public int write(byte[] data, int offset, int length) {
            synchronized (this) {
                try {
                    out.write(data, offset, length);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
                framesWritten += length / 4;
                playedUntil = Math.max(playedUntil, System.nanoTime()) + length * 1_000_000_000L / (44100 * 4);
            }
            try {
                long wait = playedUntil - System.nanoTime();
                if (wait > 0) Thread.sleep(wait / 1_000_000, (int) (wait % 1_000_000));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return length;
        }

        @Override
        public synchronized void close() {
            try {
                if (out != null) out.close();
            } catch (IOException ignored) {
            }
            open = false;
            running = false;
        }

        @Override public void start() { running = true; }
        @Override public void stop() { running = false; }
        /**
         * drain returns at once, unlike Java Sound's, which blocks until queued data has played;
         * write here already waits out its own audio.
         */
        @Override public void drain() {}
        @Override public void flush() {}
        @Override public boolean isRunning() { return running; }
        @Override public boolean isActive() { return running; }
        @Override public AudioFormat getFormat() { return FORMAT; }
        @Override public int getBufferSize() { return bufferSize; }
        /**
         * available always reports the whole buffer, where a real line reports only its free part,
         * so callers never see a full buffer.
         */
        @Override public int available() { return bufferSize; }
        @Override public int getFramePosition() { return (int) framesWritten; }
        @Override public long getLongFramePosition() { return framesWritten; }
        @Override public long getMicrosecondPosition() { return framesWritten * 1_000_000L / 44100; }
        @Override public float getLevel() { return AudioSystem.NOT_SPECIFIED; }
        @Override public Line.Info getLineInfo() { return SOURCE; }
    }
}
