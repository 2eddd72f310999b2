// Stand-in server's media: makes the files the app downloads (WAV tones, PNG pictures, MP4 clips) on first request.
package stubserver;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.imageio.ImageIO;

/** Files under one folder, each made once from its name: audio, picture or video. */
final class Media {
    static final File FFMPEG = new File("/usr/bin/ffmpeg");
    static final int RATE = 8000;

    static {
        if (System.getProperty("java.awt.headless") == null) System.setProperty("java.awt.headless", "true");
    }

    private final File dir;

    Media(File dir) {
        this.dir = dir;
    }

    File dir() {
        return dir;
    }

    /** A tone of the given length (16-bit mono PCM WAV); the pitch follows the label. */
    synchronized File wav(String name, double seconds, String label) throws IOException {
        File f = new File(dir, name);
        if (f.isFile()) return f;
        int samples = (int) Math.round(Math.max(0.1, seconds) * RATE);
        double freq = 330 + Math.abs(label.hashCode() % 440);
        ByteArrayOutputStream pcm = new ByteArrayOutputStream(samples * 2);
        for (int i = 0; i < samples; i++) {
            double t = (double) i / RATE;
            // a short fade at both ends and a gentle beat every half second, so it sounds like speech rhythm
            double env = Math.min(1, Math.min(i, samples - i) / (RATE * 0.02)) * (0.6 + 0.4 * Math.cos(2 * Math.PI * 2 * t));
            int v = (int) (Math.sin(2 * Math.PI * freq * t) * 9000 * env);
            pcm.write(v & 0xff);
            pcm.write((v >> 8) & 0xff);
        }
        byte[] data = pcm.toByteArray();
        ByteArrayOutputStream out = new ByteArrayOutputStream(data.length + 44);
        out.write("RIFF".getBytes(StandardCharsets.US_ASCII));
        le32(out, 36 + data.length);
        out.write("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
        le32(out, 16);
        le16(out, 1);          // PCM
        le16(out, 1);          // mono
        le32(out, RATE);
        le32(out, RATE * 2);   // byte rate
        le16(out, 2);          // block align
        le16(out, 16);         // bits per sample
        out.write("data".getBytes(StandardCharsets.US_ASCII));
        le32(out, data.length);
        out.write(data);
        write(f, out.toByteArray());
        return f;
    }

    /** A square picture: a coloured background, a round badge and the label. */
    synchronized File png(String name, String label) throws IOException {
        File f = new File(dir, name);
        if (f.isFile()) return f;
        int size = 240;
        BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        float hue = (label.hashCode() & 0xffff) / 65535f;
        g.setColor(Color.getHSBColor(hue, 0.45f, 0.95f));
        g.fillRect(0, 0, size, size);
        g.setColor(Color.getHSBColor(hue, 0.7f, 0.7f));
        g.fillOval(40, 30, 160, 160);
        g.setColor(Color.WHITE);
        g.setStroke(new BasicStroke(6));
        g.drawOval(40, 30, 160, 160);
        try {
            g.setColor(Color.DARK_GRAY);
            g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 24));
            FontMetrics fm = g.getFontMetrics();
            String text = label.length() > 16 ? label.substring(0, 16) : label;
            g.drawString(text, (size - fm.stringWidth(text)) / 2, 222);
        } catch (Throwable noFonts) {
            // a machine without fonts still gets the picture, without its label
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        write(f, out.toByteArray());
        return f;
    }

    /** A short H.264/AAC clip made by ffmpeg (test pattern and a tone); a placeholder file when ffmpeg is absent. */
    synchronized File mp4(String name, double seconds, String label) throws IOException {
        File f = new File(dir, name);
        if (f.isFile()) return f;
        if (!FFMPEG.canExecute()) {
            write(f, ("placeholder video (no /usr/bin/ffmpeg on this machine): " + label + "\n").getBytes(StandardCharsets.UTF_8));
            return f;
        }
        String d = String.valueOf(Math.max(1, seconds));
        int freq = 330 + Math.abs(label.hashCode() % 440);
        File tmp = new File(dir, name + ".part.mp4");
        ProcessBuilder pb = new ProcessBuilder(FFMPEG.getPath(), "-hide_banner", "-loglevel", "error", "-y",
                "-f", "lavfi", "-i", "testsrc=size=320x240:rate=15:duration=" + d,
                "-f", "lavfi", "-i", "sine=frequency=" + freq + ":duration=" + d,
                "-c:v", "libx264", "-pix_fmt", "yuv420p", "-profile:v", "baseline",
                "-c:a", "aac", "-b:a", "32k", "-shortest", "-movflags", "+faststart", tmp.getPath());
        pb.redirectErrorStream(true);
        pb.redirectOutput(new File(dir, name + ".log"));
        Process p = pb.start();
        try {
            if (!p.waitFor(60, TimeUnit.SECONDS)) {
                p.destroyForcibly();
                throw new IOException("ffmpeg timed out making " + name);
            }
        } catch (InterruptedException e) {
            p.destroyForcibly();
            Thread.currentThread().interrupt();
            throw new IOException("interrupted", e);
        }
        if (p.exitValue() != 0 || !tmp.isFile()) throw new IOException("ffmpeg failed making " + name + ", see " + name + ".log");
        if (!tmp.renameTo(f)) throw new IOException("cannot move " + tmp);
        return f;
    }

    /** A stand-in APK: a ZIP archive holding a note of the version it stands for. */
    synchronized File apk(String name, String versionName) throws IOException {
        File f = new File(dir, name);
        if (f.isFile()) return f;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            // With no AndroidManifest.xml and no signature, this archive is not an APK that
            // Android can install, and the package installer rejects it as unparsable.
            zip.putNextEntry(new ZipEntry("version.txt"));
            zip.write(("stand-in update " + versionName + "\n").getBytes(StandardCharsets.UTF_8));
        }
        write(f, out.toByteArray());
        return f;
    }

    static String md5(File f) throws IOException {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] sum = md.digest(Files.readAllBytes(f.toPath()));
            StringBuilder sb = new StringBuilder();
            for (byte b : sum) sb.append(String.format("%02x", b & 0xff));
            return sb.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    static void deleteTree(File f) {
        File[] children = f.listFiles();
        if (children != null) for (File c : children) deleteTree(c);
        f.delete();
    }

    private static void write(File f, byte[] bytes) throws IOException {
        f.getParentFile().mkdirs();
        try (OutputStream os = new FileOutputStream(f)) {
            os.write(bytes);
        }
    }

    private static void le32(ByteArrayOutputStream out, int v) {
        out.write(v & 0xff);
        out.write((v >> 8) & 0xff);
        out.write((v >> 16) & 0xff);
        out.write((v >> 24) & 0xff);
    }

    private static void le16(ByteArrayOutputStream out, int v) {
        out.write(v & 0xff);
        out.write((v >> 8) & 0xff);
    }
}
