/*
 * Renders and builds a toggleable row. create reads the title, an optional subtitle and an integer
 * value attribute from an XML node. paint draws the tiled row background, the on or off icon in
 * the left margin, and the first title line through MenuItem.drawText. The check state lives only
 * in the private flag, which toggle flips. The shared on and off icons must be assigned before
 * create runs.
 */
package components;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import talbeza.kxmldom.XmlNode;
import font.BitmapFont;

public final class CheckBoxItem extends MenuItem {

    public static Image offIcon = null;

    public static Image onIcon = null;

    public final String name;

    private boolean checked = false;

    protected CheckBoxItem(String name, boolean checked, FormElement parent) {
        // Type 5 is not one of MenuItem's TYPE_ constants, so itemType becomes 5 and
        // MenuItem.paint adds only FormElement's painting and a colour change.
        super(5, parent);
        this.name = name;
        this.checked = checked;
        selectable = true;
    }

    public final void paint(Graphics g, int absX, int absY) {
        super.paint(g, absX, absY);
        int x = getOffsetX() - absX;
        int y = getOffsetY() - absY;
        int color = getColor("default");
        BitmapFont font = labelFont;
        g.setColor(color);
        if (focused && !parent.selectionActive && !parent.banner.dragging) {
            for (int i = 0; i < getWidth(); i += MenuItem.activeTile.getWidth()) { 
                g.drawImage(MenuItem.activeTile, i, y, Graphics.TOP
                        | Graphics.LEFT);
            }
        } else { 
        	for (int i = 0; i < getWidth(); i += MenuItem.tileImage.getWidth()) { 
                g.drawImage(MenuItem.tileImage, i, y, Graphics.TOP
                        | Graphics.LEFT);
        	}
        }
        // The icon is centred in the left margin and vertically in the row: with margin 32 and a
        // 20-pixel icon, x = 16 - 10 = 6.
        if (checked) { 
            g.drawImage(altImage, (margin >> 1)
                    - (altImage.getWidth() >> 1), y + (getHeight() >> 1)
                    - (altImage.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
        } else { 
            g.drawImage(thumbnail, (margin >> 1)
                            - (thumbnail.getWidth() >> 1), y + (getHeight() >> 1)
                    - (thumbnail.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
        }
        int clipX = g.getClipX();
        int clipWidth = g.getClipWidth();
        int clipY = g.getClipY();
        int clipHeight = g.getClipHeight();
        g.clipRect(x, y, getWidth(), getHeight());
        // Text starts two icon widths plus 4 past the row's left edge, e.g. 44 pixels for a
        // 20-pixel icon. It is clipped to the row, and the saved clip is restored afterwards.
        drawText(g, this, x + thumbnail.getWidth() * 2 + 4, y, font,
                focused && !parent.selectionActive && !parent.banner.dragging);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    public final boolean toggle() {
        checked = !checked;
        return checked;
    }

    public static final CheckBoxItem create(FormElement p, int width, int height,
            XmlNode node) {
        CheckBoxItem item = null;
        boolean checked = false;
        try {
            // A missing or non-numeric value throws and is swallowed, leaving the box unchecked;
            // only values above zero check it.
            int value = Integer.parseInt(node.getAttribute("value"));
            if (value > 0)
                checked = true;
        } catch (Exception e) {
        }
        item = new CheckBoxItem(node.getAttribute("name"), checked, p);
        item.width = width;
        item.height = tileImage.getHeight();
        item.thumbnail = offIcon;
        item.altImage = onIcon;
        item.lines = FormElement.wrapText(node.getAttribute("title"),
                titleFont, item.width - margin - 4);
        if (node.getAttribute("subtitle") != null
                && !node.getAttribute("subtitle").trim().equals(""))
            item.subtitle = wrapText(node.getAttribute("subtitle"), labelFont,
                    item.width - margin - 4);
        return item;
    }

}
