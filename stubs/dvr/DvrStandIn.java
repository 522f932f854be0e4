// Stand-in for the networked video recorder (DVR) the app connects to: a loopback TCP server that
// answers the recorder's side of DvrProtocol (login, sub-connection registration, video request,
// PTZ, heartbeat) and streams synthetic H.264 (or a looped MPEG-4 Part 2 file) plus G.711 A-law or
// AMR-NB audio in the frame format of stubs/dhparser/DhStreamParser.c.
// Usage: java dvr.DvrStandIn port user password channels [--amr] [--mpeg4 FILE]
package dvr;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.common.VideoEncoder.EncodedFrame;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;

import java.io.*;
import java.net.*;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicInteger;

public class DvrStandIn implements Closeable {
    static final int HDR = 32, MAX_EXT = 8192 - HDR, FPS = 10, LOOP = 20, W = 352, H = 288;
    static final int H264 = 4, MPEG4 = 1, G711A = 0xe, AMR = 0x14;

    /** libopencore-amrnb's encoder (interf_enc.h). */
    public interface AmrNb extends Library {
        Pointer Encoder_Interface_init(int dtx);
        int Encoder_Interface_Encode(Pointer state, int mode, short[] speech, byte[] out, int forceSpeech);
        void Encoder_Interface_exit(Pointer state);
    }

    private static AmrNb amrLib;

    public static synchronized AmrNb amrNb() {
        if (amrLib == null) {
            try {
                amrLib = Native.load("opencore-amrnb", AmrNb.class);
            } catch (UnsatisfiedLinkError e) {
                amrLib = Native.load("libopencore-amrnb.so.0", AmrNb.class);
            }
        }
        return amrLib;
    }

    static class Session {
        final int id;
        volatile OutputStream video;
        volatile int channel = -1;
        volatile boolean closed;
        boolean streaming;
        Session(int id) { this.id = id; }
    }

    private final String user, password;
    private final int channels;
    private int port;
    /** Audio as AMR-NB (MR122) instead of G.711 A-law. */
    public volatile boolean amr;
    /** An MPEG-4 Part 2 elementary stream to loop instead of the drawn H.264 pictures. */
    public volatile String mpeg4;
    /** Every line printed, in order. */
    public final List<String> lines = Collections.synchronizedList(new ArrayList<>());

    private ServerSocket server;
    private final Set<Socket> sockets = ConcurrentHashMap.newKeySet();
    private final Map<Integer, Session> sessions = new ConcurrentHashMap<>();
    private final Map<Integer, List<byte[]>> h264Loops = new HashMap<>();
    private List<byte[]> mpeg4Frames;
    private final AtomicInteger ids = new AtomicInteger(ThreadLocalRandom.current().nextInt(1 << 24, 1 << 30));

    public DvrStandIn(int port, String user, String password, int channels) {
        this.port = port;
        this.user = user;
        this.password = password;
        this.channels = channels;
    }

    public static void main(String[] a) throws Exception {
        if (a.length < 4) {
            System.err.println("usage: DvrStandIn port user password channels [--amr] [--mpeg4 FILE]");
            System.exit(2);
        }
        DvrStandIn d = new DvrStandIn(Integer.parseInt(a[0]), a[1], a[2], Integer.parseInt(a[3]));
        for (int i = 4; i < a.length; i++) {
            if (a[i].equals("--amr")) d.amr = true;
            else if (a[i].equals("--mpeg4") && i + 1 < a.length) d.mpeg4 = a[++i];
        }
        d.start();
        Thread.currentThread().join();
    }

    /** Binds 127.0.0.1 and serves on daemon threads; returns the bound port. */
    public synchronized int start() throws IOException {
        if (mpeg4 != null) mpeg4Frames = loadMpeg4(mpeg4);
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
        port = server.getLocalPort();
        if (mpeg4Frames == null) daemon(() -> h264Loop(0)); // the channel clients ask for first
        daemon(() -> {
            try {
                while (true) {
                    Socket s = server.accept();
                    s.setTcpNoDelay(true);
                    sockets.add(s);
                    daemon(() -> serve(s));
                }
            } catch (IOException e) { /* closed */ }
        });
        log("listening on 127.0.0.1:" + port + " channels=" + channels + " video=" + (mpeg4 != null ? "mpeg4" : "h264")
                + " audio=" + (amr ? "amr" : "g711a"));
        return port;
    }

    @Override
    public void close() {
        try {
            if (server != null) server.close();
        } catch (IOException ignored) { }
        for (Socket s : sockets) try { s.close(); } catch (IOException ignored) { }
        for (Session x : sessions.values()) x.closed = true;
    }

    void log(String s) {
        lines.add(s);
        System.out.println(s);
    }

    static void daemon(Runnable r) {
        Thread t = new Thread(r, "dvr");
        t.setDaemon(true);
        t.start();
    }

    static int le(byte[] b, int o) {
        return (b[o] & 0xff) | (b[o + 1] & 0xff) << 8 | (b[o + 2] & 0xff) << 16 | (b[o + 3] & 0xff) << 24;
    }

    static void putLe(byte[] b, int o, int v) {
        for (int i = 0; i < 4; i++) b[o + i] = (byte) (v >> 8 * i);
    }

    static byte[] header(int cmd, int extLen) {
        byte[] h = new byte[HDR + extLen];
        h[0] = (byte) cmd;
        putLe(h, 4, extLen);
        return h;
    }

    private void serve(Socket s) {
        Session sess = null;
        try (s) {
            DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
            OutputStream out = s.getOutputStream();
            byte[] h = new byte[HDR];
            while (true) {
                in.readFully(h);
                int n = le(h, 4);
                if (n < 0 || n > 1 << 20) {
                    log("bad packet: command " + (h[0] & 0xff) + " extension " + n);
                    break;
                }
                byte[] ext = new byte[n];
                in.readFully(ext);
                switch (h[0] & 0xff) {
                    case 160: sess = login(h, ext, out); break;
                    case 241: sess = register(h, out); break;
                    case 17: request(sess, h, ext); break;
                    case 18:
                        log("ptz channel=" + (h[9] & 0xff) + " command=" + (h[10] & 0xff) + (h[8] == 1 ? " stop" : " start"));
                        break;
                    case 161:
                        log("heartbeat");
                        out.write(header(177, 0));
                        break;
                    default: log("unknown command " + (h[0] & 0xff));
                }
            }
        } catch (IOException e) { /* peer closed */ }
        finally {
            sockets.remove(s);
            if (sess != null) {
                sess.closed = true;
                sessions.remove(sess.id);
            }
        }
    }

    private Session login(byte[] h, byte[] ext, OutputStream out) throws IOException {
        byte[] u = user.getBytes(), pw = password.getBytes();
        boolean userOk = false, pwOk = false;
        if (ext.length > 0) { // "user&&password", first byte raised by 3 in the second form
            for (int k = 0; k < 2 && !pwOk; k++) {
                byte[] e = ext.clone();
                e[0] -= (byte) (3 * k);
                int i = 0;
                while (i + 1 < e.length && !(e[i] == '&' && e[i + 1] == '&')) i++;
                if (i + 1 >= e.length) continue;
                if (Arrays.equals(Arrays.copyOf(e, i), u)) {
                    userOk = true;
                    pwOk = Arrays.equals(Arrays.copyOfRange(e, i + 2, e.length), pw);
                }
            }
        } else { // user at 8..15 (each byte raised by 3 in the second form), password at 16..23
            int n = 0;
            while (n < 8 && h[8 + n] != 0) n++;
            for (int k = 0; k < 2 && !userOk; k++) {
                byte[] f = Arrays.copyOfRange(h, 8, 8 + n);
                for (int i = 0; i < n; i++) f[i] -= (byte) (3 * k);
                userOk = Arrays.equals(f, u);
            }
            byte[] want = new byte[8]; // as the client lays it out: byte 18 is 3 unless the password covers it
            want[2] = 3;
            System.arraycopy(pw, 0, want, 0, Math.min(pw.length, 8));
            pwOk = userOk && pw.length <= 8 && Arrays.equals(want, Arrays.copyOfRange(h, 16, 24));
        }
        byte[] r = header(176, 0);
        Session x = null;
        if (!userOk) {
            r[8] = 1;
            r[9] = 1;
            log("login refused: unknown user");
        } else if (!pwOk) {
            r[8] = 1;
            log("login refused: wrong password");
        } else {
            x = new Session(ids.incrementAndGet());
            sessions.put(x.id, x);
            r[10] = (byte) channels;
            r[11] = (byte) (mpeg4Frames != null ? 9 : 8);
            putLe(r, 16, x.id);
            log("login ok session=" + x.id + (ext.length > 0 ? " long form" : " short form"));
        }
        out.write(r);
        return x;
    }

    private Session register(byte[] h, OutputStream out) {
        int id = le(h, 8), ch = (h[13] & 0xff) - 1;
        Session x = sessions.get(id);
        if (x == null) {
            log("registration refused: unknown session " + id);
            return null;
        }
        x.video = out;
        log("registration session=" + id + " channel=" + ch);
        maybeStream(x);
        return x;
    }

    private void request(Session x, byte[] h, byte[] ext) {
        String t = new String(ext, StandardCharsets.ISO_8859_1);
        int ch = -1;
        if (t.startsWith("ChannelName:")) {
            try {
                ch = Integer.parseInt(t.substring(12, t.indexOf('\r') < 0 ? t.length() : t.indexOf('\r')).trim());
            } catch (NumberFormatException ignored) { }
        } else {
            for (int i = 0; i < 16 && ch < 0; i++) if (h[8 + i] == 1) ch = i;
        }
        if (x == null) log("request refused: not logged in");
        else if (ch < 0 || ch >= channels) log("request refused: channel " + ch);
        else {
            log("request session=" + x.id + " channel=" + ch + (t.startsWith("ChannelName:") ? " text form" : " flag form"));
            x.channel = ch;
            maybeStream(x);
        }
    }

    private void maybeStream(Session x) {
        synchronized (x) {
            if (x.streaming || x.video == null || x.channel < 0) return;
            x.streaming = true;
        }
        daemon(() -> stream(x));
    }

    /** About FPS video frames a second, audio frames as their duration falls due, in 188 packets. */
    private void stream(Session x) {
        OutputStream o = x.video;
        boolean useAmr = amr;
        int aMs = useAmr ? 20 : 40, cur = -1, i = 0;
        long t0 = 0, tick = 0, audio = 0;
        Pointer amrState = null;
        String why = "session closed";
        ByteArrayOutputStream batch = new ByteArrayOutputStream();
        try {
            if (useAmr) amrState = amrNb().Encoder_Interface_init(0);
            while (!x.closed) {
                int ch = x.channel;
                List<byte[]> v = mpeg4Frames != null ? mpeg4Frames : h264Loop(ch);
                if (ch != cur) { // (re)start the clock after any encoding wait
                    log("stream start channel=" + ch);
                    cur = ch;
                    i = 0;
                    tick = audio = 0;
                    t0 = System.nanoTime();
                }
                batch.reset();
                batch.write(v.get(i++ % v.size()));
                for (long due = (tick + 1) * 1000 / FPS / aMs; audio < due; audio++)
                    batch.write(audioFrame(ch, audio, aMs * 8, amrState));
                byte[] b = batch.toByteArray();
                for (int off = 0; off < b.length; off += MAX_EXT) {
                    int n = Math.min(MAX_EXT, b.length - off);
                    byte[] p = header(188, n);
                    System.arraycopy(b, off, p, HDR, n);
                    o.write(p);
                }
                o.flush();
                long wait = t0 + ++tick * 1_000_000_000L / FPS - System.nanoTime();
                if (wait > 0) Thread.sleep(wait / 1_000_000, (int) (wait % 1_000_000));
            }
        } catch (Exception | Error e) {
            why = e.toString();
        } finally {
            if (amrState != null) amrNb().Encoder_Interface_exit(amrState);
            x.closed = true;
            log("stream end channel=" + cur + " (" + why + ")");
        }
    }

    /** One audio frame of a channel-dependent tone: G.711 A-law bytes, or AMR-NB MR122 with its mode byte. */
    private byte[] audioFrame(int ch, long index, int samples, Pointer amrState) {
        short[] pcm = new short[samples];
        double f = 300 + 100 * (ch % 30);
        for (int k = 0; k < samples; k++)
            pcm[k] = (short) (6000 * Math.sin(2 * Math.PI * f * (index * samples + k) / 8000));
        if (amrState != null) {
            byte[] out = new byte[64];
            int n = amrNb().Encoder_Interface_Encode(amrState, 7 /* MR122 */, pcm, out, 0);
            return frame(AMR, false, 50, out, Math.max(n, 0));
        }
        byte[] a = new byte[samples];
        for (int k = 0; k < samples; k++) a[k] = alaw(pcm[k]);
        return frame(G711A, false, 25, a, samples);
    }

    /** G.711 A-law of a 16-bit sample. */
    static byte alaw(int pcm) {
        int mask = 0xD5, v = pcm >> 3;
        if (v < 0) {
            mask = 0x55;
            v = -v - 1;
        }
        int seg = 0;
        while (seg < 8 && v > (0x20 << seg) - 1) seg++;
        if (seg >= 8) return (byte) (0x7F ^ mask);
        int a = seg << 4 | (seg < 2 ? v >> 1 : v >> seg) & 0xF;
        return (byte) (a ^ mask);
    }

    /** A payload in the shared frame format (see DhStreamParser.c). */
    public static byte[] frame(int type, boolean key, int rate, byte[] p, int n) {
        byte[] f = new byte[12 + n];
        f[0] = 'S'; f[1] = 'T'; f[2] = 'F'; f[3] = 'R';
        f[4] = (byte) type;
        f[5] = (byte) (key ? 1 : 0);
        f[6] = (byte) rate;
        putLe(f, 8, n);
        int c = 0xA5;
        for (int i = 4; i < 12; i++) if (i != 7) c ^= f[i] & 0xff;
        f[7] = (byte) c;
        System.arraycopy(p, 0, f, 12, n);
        return f;
    }

    /** LOOP frames of the channel's moving picture, the first a key frame with SPS and PPS; encoded once. */
    private List<byte[]> h264Loop(int ch) {
        synchronized (h264Loops) {
            List<byte[]> l = h264Loops.get(ch);
            if (l != null) return l;
            H264Encoder enc = H264Encoder.createH264Encoder();
            enc.setKeyInterval(LOOP);
            Picture pic = Picture.create(W, H, ColorSpace.YUV420J);
            ByteBuffer buf = ByteBuffer.allocate(W * H * 3);
            l = new ArrayList<>();
            for (int i = 0; i < LOOP; i++) {
                draw(pic, ch, i);
                buf.clear();
                EncodedFrame e = enc.encodeFrame(pic, buf);
                ByteBuffer d = e.getData();
                byte[] b = new byte[d.remaining()];
                d.get(b);
                l.add(frame(H264, i == 0, FPS, b, b.length));
            }
            h264Loops.put(ch, l);
            return l;
        }
    }

    /** Channel-coloured background with a vertical gradient, a white bar sweeping right, a dark box sweeping down. */
    static void draw(Picture p, int ch, int i) {
        byte[] y = p.getPlaneData(0), u = p.getPlaneData(1), v = p.getPlaneData(2);
        int bar = i * W / LOOP, box = i * (H - 64) / LOOP, bx = (ch * 53) % (W - 64);
        for (int r = 0; r < H; r++)
            for (int c = 0; c < W; c++) {
                int val = 70 + r / 4;
                if (c >= bar && c < bar + 24) val = 235;
                else if (c >= bx && c < bx + 64 && r >= box && r < box + 64) val = 30;
                y[r * W + c] = (byte) (val - 128);
            }
        Arrays.fill(u, (byte) ((ch * 67) % 160 - 80));
        Arrays.fill(v, (byte) (80 - (ch * 41) % 160));
    }

    /** Frames of an MPEG-4 Part 2 stream, split at VOP start codes; the first keeps the headers before it. */
    static List<byte[]> loadMpeg4(String file) throws IOException {
        byte[] d = Files.readAllBytes(Paths.get(file));
        List<Integer> vops = new ArrayList<>();
        for (int i = 0; i + 3 < d.length; i++)
            if (d[i] == 0 && d[i + 1] == 0 && d[i + 2] == 1 && d[i + 3] == (byte) 0xB6) vops.add(i);
        if (vops.isEmpty()) throw new IOException("no VOP in " + file);
        List<byte[]> l = new ArrayList<>();
        for (int k = 0; k < vops.size(); k++) {
            int from = k == 0 ? 0 : vops.get(k), to = k + 1 < vops.size() ? vops.get(k + 1) : d.length;
            int s = vops.get(k) + 4;
            boolean key = s < d.length && (d[s] & 0xC0) == 0; // vop_coding_type 0 = I-VOP
            l.add(frame(MPEG4, key, FPS, Arrays.copyOfRange(d, from, to), to - from));
        }
        return l;
    }
}
