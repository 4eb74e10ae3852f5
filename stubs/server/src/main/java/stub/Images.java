package stub;

import io.undertow.server.HttpServerExchange;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The images every part serves (avatars, posts, Facebook photos, search results): stored bytes under a number,
 * served at {@code /images/<n>} on the host of the part that lists them. Seed images are made here in code.
 */
public final class Images {
    private static final List<byte[]> STORE = new ArrayList<>();

    static {
        System.setProperty("java.awt.headless", "true");
    }

    private Images() {
    }

    public static synchronized int put(byte[] bytes) {
        STORE.add(bytes);
        return STORE.size();
    }

    public static synchronized byte[] get(int id) {
        return id >= 1 && id <= STORE.size() ? STORE.get(id - 1) : null;
    }

    /** "image/png" or "image/jpeg" from the leading bytes; exactly these strings, as the app's binary handler demands. */
    public static String type(byte[] b) {
        return b.length > 3 && (b[0] & 0xff) == 0xff && (b[1] & 0xff) == 0xd8 ? "image/jpeg" : "image/png";
    }

    public static String url(String host, int id) {
        return "https://" + host + "/images/" + id;
    }

    /** GET /images/{img} */
    public static void serve(HttpServerExchange exchange) {
        byte[] b;
        try {
            b = get(Integer.parseInt(exchange.getQueryParameters().get("img").getFirst()));
        } catch (NumberFormatException e) {
            b = null;
        }
        if (b == null) Http.text(exchange, 404, "no such image");
        else Http.bytes(exchange, 200, type(b), b);
    }

    /** Whether the bytes are an image the JDK can decode. */
    public static boolean readable(byte[] b) {
        try {
            return b != null && ImageIO.read(new java.io.ByteArrayInputStream(b)) != null;
        } catch (IOException e) {
            return false;
        }
    }

    /** A small picture: a solid colour with a lighter band whose place depends on n, so pictures tell apart. */
    public static byte[] make(int rgb, int n, int w, int h, String format) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        Color c = new Color(rgb);
        g.setColor(c);
        g.fillRect(0, 0, w, h);
        g.setColor(c.brighter());
        int band = Math.max(2, h / 8);
        g.fillRect(0, (n * band) % Math.max(1, h - band), w, band);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, format, out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    /** Stores a made PNG and returns its number. */
    public static int makePng(int rgb, int n) {
        return put(make(rgb, n, 96, 72, "png"));
    }

    /** A colour from a seed string like "#3366cc", or one picked from n. */
    public static int color(String hex, int n) {
        if (hex != null) return Integer.parseInt(hex.substring(1), 16);
        return Color.HSBtoRGB((n * 0.13f) % 1f, 0.6f, 0.85f) & 0xffffff;
    }
}
