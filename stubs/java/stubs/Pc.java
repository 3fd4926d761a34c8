package stubs;

import android.os.SystemClock;

import com.galsario.video.Decoder;
import com.galsario.xdisplay.AppJNI;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jcodec.codecs.h264.H264Utils;
import org.jcodec.common.model.Size;

/**
 * Stand-in for the PC: the program on the computer that connects to the app's native server
 * (library xdisplay_jni, see ShadowAppJNI) and streams its screen, as the files of a folder of
 * JPEG pictures (type 0) or the access units of an H.264 Annex-B file (type 1). It connects once
 * the app's server runs and a stream is set, paces its frames on the phone's clock (JPEG one a
 * second, H.264 30 a second), ends the session when its frames run out or on stop, and prints the
 * mouse events the app sends it. The app's decoder threads read the frames through
 * ShadowDecoderInputImplNative. Messages reach the app through AppJNI.sendMessage, as the native
 * library calls it.
 */
public final class Pc {
    private static final int WHAT_VIDEO = 2;
    private static final int VIDEO_START = 1;
    private static final int VIDEO_STOP = 2;
    private static final int VIDEO_PAUSE = 3;

    private static final Object lock = new Object();
    private static PrintStream out = System.out;

    private static Source source;
    private static Stream stream;
    private static boolean serverStarted;
    private static int wantedType = AppJNI.TYPE_UNKNOWN;
    private static final Map<Integer, Reader> readers = new HashMap<>();
    private static final List<int[]> mouseEvents = new ArrayList<>();

    /** The frames of one stream source, in the order they are sent. */
    private static final class Source {
        final String name;
        final int type;
        final List<byte[]> units = new ArrayList<>();
        final List<Integer> flags = new ArrayList<>();
        int width;
        int height;

        Source(String name, int type) {
            this.name = name;
            this.type = type;
        }

        void add(byte[] unit, int flag) {
            units.add(unit);
            flags.add(flag);
        }
    }

    /** One connection to the app: where in the source it is, and its pause state. */
    private static final class Stream {
        final Source source;
        final long interval;
        final long start;
        int next;
        long nextDue;
        long pausedAt;
        boolean paused;
        boolean ended;

        Stream(Source source) {
            this.source = source;
            this.interval = source.type == AppJNI.TYPE_JPEG ? 1000 : 1000 / 30;
            this.start = SystemClock.uptimeMillis();
            this.nextDue = start;
        }
    }

    /** One decoder input of the app (an instance id), bound to the stream it opened on. */
    private static final class Reader {
        final Stream stream;
        boolean closed;
        boolean endSent;

        Reader(Stream stream) {
            this.stream = stream;
        }
    }

    private Pc() {
    }

    /** Where the PC prints (mouse events, connection notes). */
    public static void setOutput(PrintStream printStream) {
        out = printStream;
    }

    /** Sets the stream source: a folder of JPEG files or an H.264 Annex-B file; connects if it can. */
    public static void stream(File file) throws IOException {
        Source s = file.isDirectory() ? readJpegFolder(file) : readH264File(file);
        if (s.units.isEmpty()) {
            throw new IOException("no frames in " + file);
        }
        synchronized (lock) {
            endStream();
            source = s;
            out.println("pc: stream " + s.name + ", " + s.units.size() + " frames, "
                    + AppJNI.videoTypeName(s.type) + " " + s.width + "x" + s.height);
            connectIfReady();
        }
    }

    public static void pause() {
        synchronized (lock) {
            if (stream != null && !stream.paused && !stream.ended) {
                stream.paused = true;
                stream.pausedAt = SystemClock.uptimeMillis();
                AppJNI.sendMessage(WHAT_VIDEO, VIDEO_PAUSE, 1);
            }
        }
    }

    public static void resume() {
        synchronized (lock) {
            if (stream != null && stream.paused) {
                stream.paused = false;
                stream.nextDue += SystemClock.uptimeMillis() - stream.pausedAt;
                AppJNI.sendMessage(WHAT_VIDEO, VIDEO_PAUSE, 0);
                lock.notifyAll();
            }
        }
    }

    /** Ends the session, as closing the stream on the PC does. */
    public static void stop() {
        synchronized (lock) {
            endStream();
            source = null;
        }
    }

    /** The mouse events received so far, each {button, x, y}. */
    public static List<int[]> mouseEvents() {
        synchronized (lock) {
            return new ArrayList<>(mouseEvents);
        }
    }

    /** True while a stream runs and a frame that is due now has not been read yet. */
    public static boolean hasDueFrames() {
        synchronized (lock) {
            return stream != null && !stream.ended && !stream.paused
                    && stream.nextDue <= SystemClock.uptimeMillis();
        }
    }

    /** Ends everything and unblocks the readers: between tests, and when the phone is shut down. */
    public static void reset() {
        synchronized (lock) {
            source = null;
            stream = null;
            serverStarted = false;
            wantedType = AppJNI.TYPE_UNKNOWN;
            for (Reader reader : readers.values()) {
                reader.closed = true;
            }
            readers.clear();
            mouseEvents.clear();
            out = System.out;
            lock.notifyAll();
        }
    }

    // The native server's side (ShadowAppJNI)

    static void serverStart() {
        synchronized (lock) {
            serverStarted = true;
            connectIfReady();
        }
    }

    static void serverStop() {
        synchronized (lock) {
            serverStarted = false;
            // The PC keeps its source and connects again when a server starts.
            Source keep = source;
            endStream();
            source = keep;
        }
    }

    static void sessionStop() {
        stop();
    }

    static void setVideoType(int type) {
        synchronized (lock) {
            wantedType = type;
            connectIfReady();
        }
    }

    static void mouse(int button, int x, int y) {
        synchronized (lock) {
            mouseEvents.add(new int[]{button, x, y});
            out.println("pc: mouse " + button + " " + x + " " + y);
        }
    }

    // The decoder input's side (ShadowDecoderInputImplNative)

    static void open(int iid) {
        synchronized (lock) {
            readers.put(iid, new Reader(stream));
        }
    }

    static boolean readFormat(int iid, Decoder.VideoFormat format) {
        synchronized (lock) {
            Reader reader = readers.get(iid);
            if (reader == null || reader.closed || reader.stream == null || reader.stream.ended) {
                return false;
            }
            format.width = reader.stream.source.width;
            format.height = reader.stream.source.height;
            format.rotate = 0;
            return true;
        }
    }

    /**
     * Blocks until the next frame is due, then copies it to the start of the buffer. A size of 0
     * is the end of the stream; it comes once, and further reads wait until the input is closed.
     */
    static void readBuffer(int iid, Decoder.VideoBufferInfo info, ByteBuffer buffer) {
        synchronized (lock) {
            while (true) {
                Reader reader = readers.get(iid);
                if (reader == null || reader.closed) {
                    info.size = 0;
                    return;
                }
                Stream s = reader.stream;
                if (s == null || s.ended) {
                    if (!reader.endSent) {
                        reader.endSent = true;
                        info.size = 0;
                        return;
                    }
                } else if (!s.paused && s.nextDue <= SystemClock.uptimeMillis()) {
                    if (s.next == s.source.units.size()) {
                        out.println("pc: end of stream " + s.source.name);
                        source = null;
                        endStream();
                        continue;
                    }
                    byte[] unit = s.source.units.get(s.next);
                    int size = Math.min(unit.length, buffer.capacity());
                    // Written where the buffer starts, leaving its position and limit, as native code does.
                    ByteBuffer target = buffer.duplicate();
                    target.clear();
                    target.put(unit, 0, size);
                    info.flags = s.source.flags.get(s.next);
                    info.offset = 0;
                    info.size = size;
                    info.pts = (s.nextDue - s.start) * 1000;
                    s.next++;
                    // SPS and PPS go out with the frame that follows them.
                    if (info.flags != Decoder.FLAG_END_OF_STREAM) {
                        s.nextDue += s.interval;
                    }
                    return;
                }
                try {
                    // The phone's clock moves on in other threads: look again shortly.
                    lock.wait(5);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    info.size = 0;
                    return;
                }
            }
        }
    }

    static void close(int iid) {
        synchronized (lock) {
            Reader reader = readers.get(iid);
            if (reader != null) {
                reader.closed = true;
            }
            lock.notifyAll();
        }
    }

    private static void connectIfReady() {
        if (!serverStarted || source == null || stream != null) {
            return;
        }
        if (wantedType != AppJNI.TYPE_UNKNOWN && wantedType != source.type) {
            out.println("pc: the app asks for " + AppJNI.videoTypeName(wantedType) + " video, the stream is "
                    + AppJNI.videoTypeName(source.type) + ": not connecting");
            return;
        }
        stream = new Stream(source);
        out.println("pc: connected");
        AppJNI.sendMessage(WHAT_VIDEO, VIDEO_START, 0);
    }

    private static void endStream() {
        if (stream != null) {
            stream.ended = true;
            stream = null;
            AppJNI.sendMessage(WHAT_VIDEO, VIDEO_STOP, 0);
            lock.notifyAll();
        }
    }

    private static Source readJpegFolder(File folder) throws IOException {
        File[] files = folder.listFiles((dir, name) -> name.toLowerCase().matches(".*\\.jpe?g"));
        Source s = new Source(folder.getPath(), AppJNI.TYPE_JPEG);
        if (files == null) {
            return s;
        }
        Arrays.sort(files);
        for (File f : files) {
            byte[] data = Files.readAllBytes(f.toPath());
            if (s.units.isEmpty()) {
                int[] size = jpegSize(data);
                s.width = size[0];
                s.height = size[1];
            }
            s.add(data, Decoder.FLAG_KEY_FRAME);
        }
        return s;
    }

    /** Width and height from the first start-of-frame marker of a JPEG file. */
    private static int[] jpegSize(byte[] d) throws IOException {
        int i = 2;
        while (i + 9 < d.length) {
            int marker = d[i + 1] & 0xff;
            int length = ((d[i + 2] & 0xff) << 8) | (d[i + 3] & 0xff);
            if (marker >= 0xc0 && marker <= 0xcf && marker != 0xc4 && marker != 0xc8 && marker != 0xcc) {
                return new int[]{((d[i + 7] & 0xff) << 8) | (d[i + 8] & 0xff), ((d[i + 5] & 0xff) << 8) | (d[i + 6] & 0xff)};
            }
            i += 2 + length;
        }
        throw new IOException("not a JPEG file");
    }

    /**
     * Splits an Annex-B file into what the PC sends: each run of SPS/PPS as one unit flagged 2
     * (codec config), each picture with the NAL units before it as one unit, flagged 1 if it is an
     * IDR picture.
     */
    private static Source readH264File(File file) throws IOException {
        Source s = new Source(file.getPath(), AppJNI.TYPE_H264);
        ByteBuffer data = ByteBuffer.wrap(Files.readAllBytes(file.toPath()));
        List<ByteBuffer> pending = new ArrayList<>();
        boolean config = false;
        boolean picture = false;
        boolean key = false;
        ByteBuffer nal;
        while ((nal = H264Utils.nextNALUnit(data)) != null) {
            if (!nal.hasRemaining()) {
                continue;
            }
            int type = nal.get(nal.position()) & 0x1f;
            boolean isConfig = type == 7 || type == 8;
            boolean isSlice = type == 1 || type == 5;
            // A new unit starts at a config NAL after other NALs, at a non-slice NAL after a
            // picture, and at the first slice of a picture (first_mb_in_slice 0: its first bit set).
            boolean firstSlice = isSlice && nal.remaining() > 1 && (nal.get(nal.position() + 1) & 0x80) != 0;
            if (!pending.isEmpty() && ((isConfig && !config) || (!isConfig && config)
                    || (picture && (!isSlice || firstSlice)))) {
                addUnit(s, pending, config, key);
                picture = false;
                key = false;
            }
            if (type == 7 && s.width == 0) {
                ByteBuffer sps = nal.duplicate();
                sps.get();
                Size size = H264Utils.getPicSize(H264Utils.readSPS(sps));
                s.width = size.getWidth();
                s.height = size.getHeight();
            }
            config = isConfig;
            picture |= isSlice;
            key |= type == 5;
            pending.add(nal);
        }
        if (!pending.isEmpty()) {
            addUnit(s, pending, config, key);
        }
        return s;
    }

    private static void addUnit(Source s, List<ByteBuffer> nals, boolean config, boolean key) {
        ByteArrayOutputStream unit = new ByteArrayOutputStream();
        for (ByteBuffer nal : nals) {
            unit.write(0);
            unit.write(0);
            unit.write(0);
            unit.write(1);
            unit.write(nal.array(), nal.arrayOffset() + nal.position(), nal.remaining());
        }
        nals.clear();
        s.add(unit.toByteArray(), config ? Decoder.FLAG_END_OF_STREAM : key ? Decoder.FLAG_KEY_FRAME : Decoder.FLAG_NONE);
    }
}
