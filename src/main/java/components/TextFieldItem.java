/*
 * Holds an editable single-line text value and draws it inside a capped frame across the middle
 * two thirds of the row. create chooses a 12-character limit for the phone_number style and 20
 * otherwise. appendChar and deleteChar edit the buffer while length mirrors its size, and paint
 * reads the text through getText on every call.
 */
package components;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import talbeza.kxmldom.XmlNode;
import font.BitmapFont;

public final class TextFieldItem extends MenuItem {

    public static Image leftCap = null;

    public static Image middleTile = null;

    public static Image rightCap = null;

    public static Image focusedLeftCap = null;

    public static Image focusedMiddleTile = null;

    public static Image focusedRightCap = null;

    /**
     * Mirrors text.length() so the limit check needs no buffer query; every edit updates both
     * together.
     */
    private int length = 0;

    private int maxLength = 20;

    private StringBuffer text = new StringBuffer();

    protected TextFieldItem(String text, FormElement parent, int style) {
        // Type 5 makes MenuItem.paint draw nothing of its own.
        super(5, parent);
        if (text != null)
            this.text.append(text);
        else
            this.text.append("");
        length = getText().length();
        selectable = true;
        switch (style) {
        case 1:
            // phone numbers are shorter
            maxLength = 12;
            break;
        default:
            break;
        }
    }

    public final void appendChar(char c) {
        // Characters past maxLength are dropped silently. An initial value longer than the limit
        // is kept whole, so appends stay refused until deletions bring length below it.
        if (length < maxLength) {
            text.append(c);
            length++;
        }
    }

    public static final TextFieldItem create(FormElement parent, int width, int height,
            XmlNode node) {
        TextFieldItem item = null;
        if ("phone_number".equals(node.getAttribute("style")))
            item = new TextFieldItem(node.getAttribute("value"), parent,
                    1);
        else
            item = new TextFieldItem(node.getAttribute("value"), parent,
                    0);
        item.width = width;
        // Leaves two spare pixels above and below the frame; paint shifts the frame down by 2 to
        // centre it.
        item.height = middleTile.getHeight() + 4;
        return item;
    }

    public final void deleteChar() {
        // Removes the last character; on empty text nothing happens.
        if (length > 0)
            text.deleteCharAt(--length);
    }

    public final void paint(Graphics g, int absX, int absY) {
        super.paint(g, absX, absY);
        int x = 0;
        int y = getOffsetY() - absY;
        int color = getColor("default");
        BitmapFont font = labelFont;
        g.setColor(color);
        Image left = leftCap;
        Image middle = middleTile;
        Image right = rightCap;
        // The focused highlight switches to the focused caps and smallFont.
        if (focused && !parent.selectionActive && !parent.banner.dragging) {
            font = smallFont;
            left = TextFieldItem.focusedLeftCap;
            middle = TextFieldItem.focusedMiddleTile;
            right = TextFieldItem.focusedRightCap;
        }
        y += 2;
        int clipX = g.getClipX();
        int clipWidth = g.getClipWidth();
        // The frame spans width/6 to 5*width/6: width 240 gives 40 to 200 and a clip 161 wide.
        // Only the horizontal clip is narrowed.
        g.setClip(getWidth() * 1 / 6, g.getClipY(),
                getWidth() * 2 / 3 + 1, g.getClipHeight());
        x = getWidth() * 1 / 6;
        g.drawImage(left, x, y, Graphics.TOP | Graphics.LEFT);
        x += left.getWidth();
        // Middle tiles fill the gap before the right cap; the cap drawn afterwards covers any tile
        // overhang.
        for (; x < getWidth() * 5 / 6 - right.getWidth(); x += middle
                .getWidth()) {
            g.drawImage(middle, x, y, Graphics.TOP | Graphics.LEFT);
        }
        g.drawImage(right, getWidth() * 5 / 6 - right.getWidth(), y,
                Graphics.TOP | Graphics.LEFT);
        // Text starts 4 pixels inside the frame and is cut at its right end by the clip.
        x = getWidth() * 1 / 6 + 4;
        font.drawText(g, getText(), x, y + (getHeight() >> 1)
                - (font.getLineHeight() >> 1) - 2 - 1, Graphics.TOP
                | Graphics.LEFT);
        // Restores the saved horizontal clip; the vertical clip was never changed.
        g.setClip(clipX, g.getClipY(), clipWidth, g.getClipHeight());
    }

    public final String getText() {
        return text.toString();
    }

    public final String toString() {
        return getText();
    }
}
