/*
 * Draws and measures text using one glyph sheet image, whose layout comes from a binary metrics
 * resource. load fills the character string, the per-glyph sheet positions and widths, the line
 * height and the average width, and drawing and measuring look each character up in that string.
 * drawText goes through drawStyled, which turns Graphics anchors into an alignment for
 * drawAligned, and drawAligned draws one glyph at a time through a clip window. Until load runs
 * the charset is empty, so every character counts as unknown, with an average width of 0.
 */
package font;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {

    /**
     * Characters of all rows concatenated; a character's index here is its glyph index into the
     * arrays below.
     */
    private String charset;
    /**
     * Per glyph, the x and y of its cell on the sheet, where y is the row number times lineHeight.
     */
    private int[][] glyphPositions;
    private byte[] glyphWidths;
    private Image sheet;
    private int lineHeight;
    /**
     * Sum of all widths divided by the glyph count; used as the advance for characters not in
     * charset.
     */
    private int averageWidth = 0;

    public BitmapFont(String imagePath, String metricsPath) throws Exception {
        charset = "";
        load(imagePath, metricsPath);
    }

    public BitmapFont() {
        charset = "";
    }

    // align: 2 = left, 4 = right, 8 = centre, 16 = justify within width
    public final void drawAligned(Graphics g, String s, int x, int y, int spacing, int width, int align) {
        // The caller's clip is saved here and restored after each glyph.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        // Right alignment shifts the start by the free width and centre alignment by half of it.
        int cursorX = x;
        if (align == 4) {
            cursorX += width - measureWidth(s, spacing);
        } else if (align == 8) {
            // Shift binds more loosely than minus, so this adds (width - text) / 2.
            cursorX += width - measureWidth(s, spacing) >> 1;
        }
        int extraSpace = 0;
        // Justify spreads the free width evenly over spaces: width 100 and text 80 with 4 spaces
        // adds 5 pixels before each space. Text that is too wide gets nothing, and with no spaces
        // nothing is added.
        if (align == 16) {
            extraSpace = width - measureWidth(s, spacing);
            if (extraSpace > 0) {
                int spaces = countChar(s, ' ');
                extraSpace /= spaces == 0 ?
                    1 : spaces;
            } else {
                extraSpace = 0;
            }
        }
        int index = 0;
        do {
            if (index >= s.length()) {
                break;
            }
            if (s.charAt(index) == ' ') {
                cursorX += extraSpace;
            }
            int glyph;
            if ((glyph = charset.indexOf(s.charAt(index))) != -1) {
                // Glyphs whose line ends above the clip top are not drawn but still advance the
                // cursor.
                if (y + lineHeight >= clipY) {
                    // Clipping to the glyph's cell and offsetting the sheet by its position shows
                    // only that glyph.
                    g.clipRect(cursorX, y, glyphWidths[glyph], lineHeight);
                    g.drawImage(sheet, cursorX - glyphPositions[glyph][0], y - glyphPositions[glyph][1], 20);

                    g.setClip(clipX, clipY, clipWidth, clipHeight);
                }
                cursorX += glyphWidths[glyph] + spacing;
            } else {
                // Unknown characters advance by the average width; a newline is drawn as an underline.
                if (s.charAt(index) == '\n') {
                    g.clipRect(cursorX, y, averageWidth, lineHeight);

                    g.drawLine(cursorX, y + lineHeight - 1, cursorX + averageWidth, y + lineHeight - 1);

                    g.setClip(clipX, clipY, clipWidth, clipHeight);
                }
                cursorX += averageWidth + spacing;
            }
            index++;
        } while (true);
    }

    public final void drawStyled(Graphics g, String s, int x, int y, int spacing, int anchor) {
        // With spacing 0, a centred anchor moves x left by half the text width and then gives no
        // further shift, so the text is centred on the original x. A right anchor keeps width 0,
        // so the text ends at x.
        int align = 2;
        int width = 0;
        if ((anchor & Graphics.HCENTER) > 0) {
            align = 8;
            width = measure(s);
            x -= width >> 1;
        } else if ((anchor & Graphics.RIGHT) > 0) {
            align = 4;
        }
        drawAligned(g, s, x, y, spacing, width, align);
    }

    public final void drawText(Graphics g, String s, int x, int y, int anchor) {
        drawStyled(g, s, x, y, 0, anchor);
    }

    /**
     * A null string counts as zero.
     */
    public static final int countChar(String s, char c) {
        if (s == null) {
            return 0;
        }
        int i = 0;
        for (int j = 0; j < s.length(); j++) {
            if (s.charAt(j) == c) {
                i++;
            }
        }

        return i;
    }

    public final int getLineHeight() {
        return lineHeight;
    }

    /**
     * The metrics hold a byte line height, an int glyph count, a byte row count, one UTF string of
     * characters per row, then one width byte per glyph in charset order.
     */
    public final void load(String imagePath, String metricsPath) throws Exception {
        sheet = Image.createImage(imagePath);
        DataInputStream stream = new DataInputStream(getClass()
            .getResourceAsStream(metricsPath));
        lineHeight = stream.readByte();
        int glyphCount = stream.readInt();
        byte rowCount = stream.readByte();
        glyphPositions = new int[glyphCount][2];
        for (int row = 0; row < rowCount; row++) {
            String chars = stream.readUTF();
            int length = charset.length();
            for (int index = length; index < chars.length() + length; index++) {
                glyphPositions[index][1] = row * lineHeight;
            }

            charset = (new StringBuffer()).append(charset).append(chars).toString();
        }

        int glyphX = 0;
        glyphWidths = new byte[glyphCount];
        // X positions restart at 0 whenever a glyph's row changes; widths 3, 4 and 5 in one row
        // give x 0, 3 and 7.
        for (int rowY = 0, glyph = 0; glyph < glyphCount; glyph++) {
            if (glyphPositions[glyph][1] != rowY) {
                glyphX = 0;
                rowY += lineHeight;
            }
            byte glyphWidth = stream.readByte();
            glyphWidths[glyph] = glyphWidth;
            averageWidth += glyphWidth;
            glyphPositions[glyph][0] = glyphX;
            glyphX += glyphWidth;
        }

        // A glyph count of zero makes this integer division throw ArithmeticException.
        averageWidth /= glyphCount;
        stream.close();
    }

    /**
     * Every character, including the last, adds its width plus spacing; "ab" with widths 3 and 4
     * and spacing 1 measures 9.
     */
    public final int measureWidth(String s, int spacing) {
        int width = 0;
        int length = s.length();
        for (int index = 0; index < length; index++) {
            int glyph;
            if ((glyph = charset.indexOf(s.charAt(index))) != -1) {
                width += glyphWidths[glyph] + spacing;
            } else {
                width += averageWidth + spacing;
            }
        }

        return width;
    }

    public final int measure(String s) {
        return measureWidth(s, 0);
    }

}
