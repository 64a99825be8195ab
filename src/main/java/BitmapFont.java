import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {

    /**
     * Slot 0 holds the loaded image and slots 1 and 2 hold recolored copies; pageCount counts the
     * filled slots.
     */
    private Image[] glyphPages;
    /**
     * Rows are indexed directly by character code, so a character above 255 throws when it is
     * looked up.
     */
    private int[][] glyphs;
    private byte pageCount;
    private byte spaceWidth = 5;
    private byte letterSpacing = 2;
    private byte lineHeight;
    /**
     * Current page pointer
     */
    private Image currentPage;

    public BitmapFont(String imagePath, String dataPath, byte spaceWidth, byte letterSpacing) {
        this.spaceWidth = spaceWidth;
        this.letterSpacing = letterSpacing;
        // Three slots allow the original plus two recolored pages, matching the pageCount > 2
        // refusal in recolor.
        glyphPages = new Image[3];
        glyphPages[0] = Enemy.loadImage(imagePath);
        pageCount = 1;
        currentPage = glyphPages[0];
        glyphs = readGlyphTable(dataPath);
        // Row 65 is 'A'; its height becomes the line height used for anchoring and line spacing.
        lineHeight = (byte) glyphs[65][3];
    }

    /**
     * Always starts from the original page 0, not the current page. Each pixel matching an entry
     * of oldColor gets the newColor at the same index, so newColor needs at least as many entries.
     * oldColor is overwritten in place with the device form of each color. The new page becomes
     * current, and the call returns false without changes once three pages exist.
     */
    public final boolean recolor(int[] oldColor, int[] newColor) {
        if (pageCount > 2) {
            return false;
        }
        Image baseImg = glyphPages[0];
        int width = baseImg.getWidth();
        int height = baseImg.getHeight();
        int[] buffer = new int[width * height];
        baseImg.getRGB(buffer, 0, width, 0, 0, width, height);
        // convert the requested colors to the device's pixel representation
        for (int i = 0; i < oldColor.length; i++) {
            int color = oldColor[i];
            // Passing each color through a 1x1 opaque image gives it the same device quantization
            // that the loaded image pixels went through, so exact matches can succeed.
            Image clImg = Image.createRGBImage(new int[]{color}, 1, 1, false);
            int[] temp = new int[1];
            clImg.getRGB(temp, 0, 1, 0, 0, 1, 1);
            oldColor[i] = temp[0];
        }
        int count = 0;
        for (int i = 0; i < buffer.length; i++) {
            for (int j = 0; j < oldColor.length; j++) {
                // The second test shifts out the top two bits before comparing, so 0xFF112233 and
                // 0x3F112233 match. The inner loop continues after a replacement, so if
                // newColor[0] equals oldColor[1], the pixel is replaced again with newColor[1].
                if (buffer[i] == oldColor[j] || buffer[i] << 2 == oldColor[j] << 2) {
                    if (count < 2) {
                        System.out.println("I:" + i);
                        System.out.println("buffer:" + buffer[i]);
                    }
                    buffer[i] = newColor[j];
                    count++;
                }
            }
        }
        // Alpha is processed here, so newColor entries need an alpha byte, for example 0xFF for
        // opaque.
        glyphPages[pageCount] = Image.createRGBImage(buffer, width, height, true);
        currentPage = glyphPages[pageCount];
        pageCount++;
        return true;
    }

    /**
     * Reads up to 1024 bytes, which is 256 entries of 4 unsigned bytes, with one read call. Any
     * entry past the bytes actually returned stays zero.
     */
    private static int[][] readGlyphTable(String filePath) {
        InputStream is;
        int charCount = 256;
        int[][] glyphs = new int[charCount][4]; //charX, charY, charWidth, charHeight
        is = new DataInputStream("".getClass().getResourceAsStream(filePath));
        byte[] binBuffer = new byte[1024];
        try {
            is.read(binBuffer, 0, binBuffer.length);
            is.close();
        } catch (Exception e) {
            System.out.println("Exception while reading Font Bin" + e);
        }
        int idx = 0;
        for (int i = 0; i < charCount; i++) {
            for (int j = 0; j < 4; j++) {
                // Masking with 0xff turns the signed byte into a value from 0 to 255.
                glyphs[i][j] = 0xff & binBuffer[idx++];
            }
        }
        return glyphs;
    }

    /**
     * An ID that is not below pageCount falls back to page 0. For example, selectPage(2) with two
     * pages shows page 0.
     */
    public final void selectPage(int pageID) {
        if (pageID < pageCount) {
            currentPage = glyphPages[pageID];
        } else {
            currentPage = glyphPages[0];
        }
    }

    /**
     * Includes the trailing letterSpacing of the last glyph. Example with letterSpacing 2: "AB"
     * with widths 8 and 6 gives (8-1+2)+(6-1+2) = 16.
     */
    public final int measureWidth(String text) {
        int width = 0;
        char ch;
        String buffer = text.toUpperCase();
        for (int idx = 0; idx < buffer.length(); idx++) {
            ch = buffer.charAt(idx);
            if (ch != ' ') {
                width += glyphs[ch][2] - 1 + letterSpacing;
            } else {
                width += spaceWidth;
            }
        }
        return width;
    }

    public final int getLineHeight() {
        // Gives the same value as the lineHeight field, but without its byte cast.
        return glyphs[65][3];
    }

    /**
     * First measures the text exactly as measureWidth does. It shifts x left by half or all of
     * that width for HCENTER or RIGHT, and shifts y up by half or all of lineHeight for VCENTER or
     * BOTTOM. Each glyph is then drawn by narrowing the clip to its cell and drawing the whole
     * page offset so that the glyph lands in place.
     */
    public final void drawString(Graphics g, String text, int x, int y, int anchor) {
        char ch;

        int adjX = 0;

        String buffer = text.toUpperCase();
        int width = 0;
        for (int idx = 0; idx < buffer.length(); idx++) {
            ch = buffer.charAt(idx);
            if (ch != ' ') {
                width += glyphs[ch][2] - 1 + letterSpacing;
            } else {
                width += spaceWidth;
            }
        }
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= width / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= width;
        }

        if ((anchor & Graphics.VCENTER) != 0) {
            y -= lineHeight / 2;
        }

        if ((anchor & Graphics.BOTTOM) != 0) {
            y -= lineHeight;
        }


        for (int idx = 0; idx < buffer.length(); idx++) {
            ch = buffer.charAt(idx);

            if (ch != ' ') {

                int charX = glyphs[ch][0];
                int charY = glyphs[ch][1];
                int charWidth = glyphs[ch][2];
                int charHeight = glyphs[ch][3];

                try {
                    int xBase = g.getClipX();
                    int yBase = g.getClipY();
                    int widthBase = g.getClipWidth();
                    int heightBase = g.getClipHeight();
                    // only glyphs overlapping the current clip are drawn
                    if (((x + adjX + charWidth) >= xBase) &&
                            ((y + charHeight) >= yBase) &&
                            ((x + adjX) <= (xBase + widthBase)) &&
                            (y <= (yBase + heightBase))) {

                        int bYDiff = 0, eYDiff = 0;

                        // bYDiff counts glyph rows above the clip top and eYDiff counts rows below
                        // the clip bottom, both clamped at zero. Example: y=10, clip at y 15 with
                        // height 100, glyph height 12 gives bYDiff=5 and eYDiff=0, so the cell
                        // clip is 7 rows starting at 15.
                        bYDiff = (yBase - y);
                        eYDiff = (y + charHeight) - (yBase + heightBase);
                        if (bYDiff < 0) {
                            bYDiff = 0;
                        }
                        if (eYDiff < 0) {
                            eYDiff = 0;
                        }

                        // Lines up a glyph's bottom with the line: a 14-high glyph with lineHeight
                        // 10 is raised 4 px, or 2 px under VCENTER. The matching step after
                        // drawing undoes this, so every glyph starts from the same y.
                        if ((anchor & Graphics.VCENTER) != 0) {
                            y -= (charHeight - lineHeight) >> 1;
                        } else {
                            y -= charHeight - lineHeight;
                        }
                        System.out.println("CH:" + ch + " y + bYDiff:" + (y + bYDiff));
                        System.out.println("charX:" + charX + " charY:" + charY + " charWidth:" + charWidth + " charHeight:" + charHeight);

                        g.setClip(x + adjX, y + bYDiff, charWidth, charHeight - eYDiff - bYDiff);
                        // Offsetting by the atlas position puts the glyph's cell at (x+adjX, y),
                        // and the narrowed clip hides the rest of the page.
                        g.drawImage(currentPage, x + adjX - charX, y - charY, Graphics.LEFT | Graphics.TOP);
                        // Restoring the saved clip keeps the next glyph's visibility test and
                        // later callers working against the caller's clip.
                        g.setClip(xBase, yBase, widthBase, heightBase);
                        if ((anchor & Graphics.VCENTER) != 0) {
                            y += (charHeight - lineHeight) >> 1;
                        } else {
                            y += charHeight - lineHeight;
                        }
                    }
                } catch (Exception e) {
                    System.out.println("Exception while drawing Region of ch" + ch );
                }
                // The advance runs whether or not the glyph was visible, so glyphs outside the
                // clip still take up their space.
                adjX += glyphs[ch][2] - 1 + letterSpacing;

            } else {
                adjX += spaceWidth;
            }
        }
    }

    /**
     * Returns the block height: lines × (lineHeight+3) − 3. width holds the current word and
     * cutOffWidth holds the line so far, including spaces. At each space, if line plus word is
     * over the limit, the line up to the previous space is emitted and that word starts the next
     * line.
     */
    public final int drawWrapped(Graphics g, String text, int x, int y, int anchor, int maxLineWidth) {
        int height = 0;
        try {
            char ch;
            int i;
            String buffer = text.toUpperCase();
            int width = 0;
            int lastChar = 0;
            int cutOffWidth = 0;
            i = 0;
            Vector splitLines = new Vector();

            // split at spaces once a line exceeds maxLineWidth
            for (int idx = 0; idx < buffer.length(); idx++) {
                ch = buffer.charAt(idx);
                if (ch != ' ') {
                    width += glyphs[ch][2] - 1 + letterSpacing;
                } else {

                    // Trace with maxLineWidth 20, spaceWidth 5 and "AA BB CC", each word 10 wide.
                    // At the first space 10 ≤ 20, so the line width becomes 15. At the second
                    // space 15+10 > 20, so "AA" is emitted and the line restarts at 10+5 = 15. At
                    // the end 15+10 > 20 emits "BB", and "CC" is added as the remainder.
                    if (cutOffWidth + width > maxLineWidth) {
                        splitLines.addElement(buffer.substring(i, lastChar));
                        i = lastChar + 1;
                        cutOffWidth = width;
                        width = 0;
                    }

                    lastChar = idx;
                    cutOffWidth += width + spaceWidth;
                    width = 0;
                }
            }

            // Covers the last word, which no space follows.
            if (cutOffWidth + width > maxLineWidth) {
                splitLines.addElement(buffer.substring(i, lastChar));
                i = lastChar + 1;
            }
            // The remainder is always added, so empty text still yields one empty line and a
            // height of lineHeight.
            splitLines.addElement(buffer.substring(i, buffer.length()));
            // The vertical anchor is applied to the whole block here, which is why each line below
            // is drawn with TOP.
            if ((anchor & Graphics.VCENTER) != 0) {
                y -= ((splitLines.size() * (lineHeight + 3)) - 3) >> 1;
            }
            if ((anchor & Graphics.BOTTOM) != 0) {
                y = y - splitLines.size() * (lineHeight + 3) + 3;
            }
            int imgAnchor;
            if ((anchor & Graphics.HCENTER) != 0) {
                imgAnchor = Graphics.TOP | Graphics.HCENTER;
            } else if ((anchor & Graphics.RIGHT) != 0) {
                imgAnchor = Graphics.TOP | Graphics.RIGHT;
            } else {
                imgAnchor = Graphics.TOP | Graphics.LEFT;
            }

            for (i = 0; i < splitLines.size(); i++) {
                drawString(g, (String) splitLines.elementAt(i), x, y + i * (lineHeight + 3), imgAnchor);
                height += lineHeight + 3;
            }
        } catch (Exception e) {
            System.out.println("E:" + e);
        }
        height -= 3;
        return height;
    }

    /**
     * Repeats drawWrapped's split without drawing and returns the same height for the same text
     * and width. A change to one wrap rule must be made in both.
     */
    public final int measureWrappedHeight(String s, int maxSize) {
        int height = 0;
        try {
            char ch;
            int i;
            String buffer = s.toUpperCase();
            int width = 0;
            int lastChar = 0;
            int cutOffWidth = 0;
            i = 0;
            Vector splitLines = new Vector();
            for (int idx = 0; idx < buffer.length(); idx++) {
                ch = buffer.charAt(idx);
                if (ch != ' ') {
                    width += glyphs[ch][2] - 1 + letterSpacing;
                } else {

                    if (cutOffWidth + width > maxSize) {
                        splitLines.addElement(buffer.substring(i, lastChar));
                        i = lastChar + 1;
                        cutOffWidth = width;
                        width = 0;
                    }

                    lastChar = idx;
                    cutOffWidth += width + spaceWidth;
                    width = 0;
                }
            }

            if (cutOffWidth + width > maxSize) {
                splitLines.addElement(buffer.substring(i, lastChar));
                i = lastChar + 1;
            }
            splitLines.addElement(buffer.substring(i, buffer.length()));

            for (i = 0; i < splitLines.size(); i++) {
                height += lineHeight + 3;
            }
        } catch (Exception e) {
            System.out.println("E:" + e);
        }
        height -= 3;
        return height;
    }
}
