/*
 * Shared helpers for a 240×320 screen: background fill, a time-based number, rectangle overlap, a
 * text resource split by "<>", a loading bar, a panel, centered text, soft-key labels and image
 * tiling. loadText must run before getString. drawLoadingBar loads its assets at progress 0 and
 * releases them at 10, so calls must start at 0.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Util {
    
    public static void fillBackground(Graphics g) {
        g.setColor(0xffffff);
        g.fillRect(0, 0, 240, 320);
    }

    /**
     * Uses the current millisecond modulo max, so calls within one millisecond return the same
     * value. For a positive max the result is 0 to max-1, and a max of 0 throws
     * ArithmeticException.
     */
    public static int randomBelow(int max) {
        long now = System.currentTimeMillis();
        int randomNumber = (int) (now % max);
        return randomNumber;
    }
    
    /**
     * The comparisons are strict, so touching edges count as overlap: x1=0, w1=10, x2=10
     * intersects.
     */
    public static boolean intersects(int x1, int y1, int w1, int h1,
            int x2, int y2, int w2, int h2) {
        if (x1 + w1 < x2) {
            return false;
        } else if (y1 + h1 < y2) {
            return false;
        } else if (x1 > x2 + w2) {
            return false;
        } else if (y1 > y2 + h2) {
            return false;
        } else {
            return true;
        }
    }

    static String text;

    public static void loadText(String filename) {
        InputStream is = new DataInputStream("".getClass().getResourceAsStream(filename));
        StringBuffer storeBuffer = new StringBuffer();
        int ch;

        try {
            while ((ch = is.read()) != -1) {
                // Each byte becomes one char with no UTF-8 decoding, so a multi-byte character
                // turns into several chars.
                storeBuffer.append((char) ch);
            }
            is.close();

        } catch (Exception e) {
            System.out.println("Exception while reading String." + e);
        }
        text = new String(storeBuffer);
    }

    // Entries in the loaded text are separated by "<>"
    public static String getString(int idx) {
        String requiredString = null;
        int prevIndex = 0;
        int nextIndex = 0;
        try {
        // Skips idx separators. For "A<>B<>C" with idx 1, the first separator is at 1, so the
        // start is 3, the next separator is at 4, and the result is "B".
        while (idx != 0) {
            prevIndex = text.indexOf("<>", prevIndex);
            prevIndex += 2;
            idx--;
        }

        if ((nextIndex = text.indexOf("<>", prevIndex)) == -1) {
            nextIndex = text.length();
        }
        requiredString = text.substring(prevIndex, nextIndex);
        } catch (Exception e) {
            e.printStackTrace();
            return "Error in getString";
        }
        return requiredString;

    }

    private static Image loadingImage;
    private static String loadingLabel;

    public static void drawLoadingBar(Graphics g, int x, int y, int prog, BitmapFont font){
        // At progress 0, loads the image and entry 7 of the string file, then drops the text, so
        // getString needs loadText again afterwards.
        if (prog == 0) {
            loadingImage = Enemy.loadImage("/KaliaLoad.png");
            loadText(GameCanvas.stringFilePath);
            loadingLabel = getString(7);
            text = null;
        }
        fillBackground(g);
        g.drawImage(loadingImage, 120, 152, Graphics.HCENTER|Graphics.BOTTOM);
        font.selectPage(0);
        GameCanvas.headerFont.drawString(g, loadingLabel, 120, 195, Graphics.HCENTER|Graphics.TOP);
        g.setColor(255,255,255);
        g.drawRect(70, 165, 100, 10);
        g.setColor(132,196,206);
        // The fill width is prog×10, so progress 0 to 10 fills 0 to 100 px of the 100-wide frame.
        g.fillRoundRect(70,165,(prog*10), 10,6,6);
        g.setColor(0x000000);
        g.drawRoundRect(70,165,100, 10, 3, 3);
        g.drawRoundRect(69,164,102, 12, 6, 6);
        // Releases the assets at the end, which is why the next bar must begin again at 0.
        if (prog == 10) {
            loadingImage = null;
            loadingLabel = null;
        }
    }

    /**
     * The wrapped text is centered on hOffset with a limit of width−30. Afterwards the clip is set
     * to the full screen, not to the caller's previous clip.
     */
    public static void drawPanel(Graphics g, BitmapFont font, String text, Sprite panelSprite, int panelIndex, int hOffset, int vOffset, int x, int y, int width, int height, int progress){
        g.setColor(0xffffff);
        g.fillRect(x, y, width, height);
        panelSprite.drawParts(g, 17, 0, 0);
        g.setClip(x, y, width, height);
        font.drawWrapped(g, text, hOffset, vOffset, Graphics.TOP|Graphics.HCENTER, (width-30));
        g.setClip(0,0,240, 320);
    }

    public static void drawCenteredText(Graphics g, BitmapFont font, String text, Sprite parts, int frame, int anchor){
        int width = parts.getWidth(frame);
        int midOffset = width >> 1;
        int vertMidOffset = parts.getMinY(frame) + (parts.getHeight(frame) >> 1);
        font.selectPage(1);
        // Centers the text horizontally on 240 minus half the frame width, so a frame 60 wide
        // gives a center of 210. Vertically it centers on the middle of the frame.
        font.drawString(g, "" + text.toUpperCase(), 240 - midOffset, vertMidOffset, Graphics.HCENTER | Graphics.VCENTER);
    }
    public static void drawSoftKeys(Graphics g,String leftText,String rightText){
        GameCanvas.smallFont.selectPage(0);
	g.setColor(0xffffff);
        // These tests compare references: the literals " " and "" are skipped because identical
        // literals share one instance, while an equal string built at run time is drawn.
        if(leftText!=" " && leftText!=""){
            int width=GameCanvas.smallFont.measureWidth(leftText);
            width+=8;
            int height=GameCanvas.smallFont.getLineHeight();
            height+=8;
            // The backing box pads the measured text by 4 px on each side and sits in the bottom
            // corner.
            g.fillRect(0,320-height,width,height);
            GameCanvas.smallFont.drawString(g,leftText,4,320-4,Graphics.BOTTOM  | Graphics.LEFT);


        }
         g.setColor(0xffffff);
        if(rightText!=" "  && rightText!=""){
            int width=GameCanvas.smallFont.measureWidth(rightText);
            int height=GameCanvas.smallFont.getLineHeight();
            height+=8;
            width+=8;
            g.fillRect(240-width,320-height,width,height);
             GameCanvas.smallFont.drawString(g,rightText,240-4,320-4,Graphics.BOTTOM  | Graphics.RIGHT);
        }
    }
    public static void tileImage(Graphics g, Image tile, int x, int y, int width, int height) {
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        g.setClip(x, y, width, height);
        int w = tile.getWidth();
        int h = tile.getHeight();
        // Loops one tile past the area so partial tiles cover the right and bottom edges; the clip
        // cuts off the overflow, and the caller's clip is restored afterwards.
        for (int i = x; i <= x + width + w; i += w) {
            for (int j = y; j <= y + height + h; j += h) {
                g.drawImage(tile, i, j, Graphics.LEFT | Graphics.TOP);
            }
        }
        g.setClip(cx, cy, cw, ch);
    }
}
