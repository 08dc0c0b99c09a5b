package javay.microedition.lcdui.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import javay.microedition.lcdui.encode;

/**
 * Stands for GameCanvas in a converted game: getGraphics gives a source-size image, which is
 * drawn stretched to the target size.
 */
public abstract class GameCanvas extends javax.microedition.lcdui.game.GameCanvas {

    Image screen = Image.createImage(encode.sw, encode.sh);

    protected GameCanvas(boolean suppressKeyEvents) {
        super(suppressKeyEvents);
    }

    protected Graphics getGraphics() {
        return screen.getGraphics();
    }

    /** The game's own paint, renamed; a game that did not override paint draws nothing here. */
    public void pai_m(Graphics g) {
    }

    public void paint(Graphics g) {
        if (encode.full(this, g)) {
            pai_m(screen.getGraphics());
            encode.stretch(g, screen);
        }
    }

    public void flushGraphics() {
        repaint(0, 0, encode.tw, encode.th);
        serviceRepaints();
    }

    public void flushGraphics(int x, int y, int width, int height) {
        flushGraphics();
    }

    public int getWidth() {
        return encode.sw;
    }

    public int getHeight() {
        return encode.sh;
    }
}
