package javay.microedition.lcdui;

import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Stands for Canvas in a converted game. The game paints at the source size into an off-screen
 * image, and that image is drawn stretched to the target size.
 */
public abstract class encode extends Canvas {

    /** Source width and height, target width and height, read from /csjiloveu. */
    public static int sw, sh, tw, th;

    /** Pixels of one frame at each size, kept for every paint. */
    static int[] src, dst;

    static {
        try {
            DataInputStream in = new DataInputStream(encode.class.getResourceAsStream("/csjiloveu"));
            sw = in.readInt();
            sh = in.readInt();
            tw = in.readInt();
            th = in.readInt();
            in.close();
        } catch (Exception e) {
        }
        src = new int[sw * sh];
        dst = new int[tw * th];
    }

    Image screen = Image.createImage(sw, sh);

    /** The game's own paint, renamed. */
    protected abstract void pai_m(Graphics g);

    protected void paint(Graphics g) {
        if (full(this, g)) {
            pai_m(screen.getGraphics());
            stretch(g, screen);
        }
    }

    public int getWidth() {
        return sw;
    }

    public int getHeight() {
        return sh;
    }

    /**
     * Whether g's clip holds the whole target area. repaint() asks only for the source-size area,
     * so the whole target area is asked for instead.
     */
    public static boolean full(Canvas c, Graphics g) {
        if (g.getClipWidth() < tw || g.getClipHeight() < th) {
            c.repaint(0, 0, tw, th);
            return false;
        }
        return true;
    }

    /** Draws a source-size image onto g at the target size. */
    public static void stretch(Graphics g, Image img) {
        img.getRGB(src, 0, sw, 0, 0, sw, sh);
        for (int y = 0; y < th; y++) {
            int row = y * sh / th * sw;
            for (int x = 0; x < tw; x++) {
                dst[y * tw + x] = src[row + x * sw / tw];
            }
        }
        g.drawRGB(dst, 0, tw, 0, 0, tw, th, false);
    }
}
