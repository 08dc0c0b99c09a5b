import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/** A game canvas for 176x220: white, a red frame and a blue corner. */
public class Board extends Canvas {

    static long seed = 1234567890123L;

    protected void paint(Graphics g) {
        g.setColor(0xffffff);
        g.fillRect(0, 0, 176, 220);
        g.setColor(0xff0000);
        g.drawRect(0, 0, 175, 219);
        g.setColor(0x0000ff);
        g.fillRect(146, 190, 30, 30);
    }
}
