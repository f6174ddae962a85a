/*
 * Describes one row of a form menu and draws it in one of five layouts chosen by itemType: link,
 * item, service, photo or button. create builds a row from an XML node and wraps its title and
 * subtitle to the row width. For URLs with the scheme prefix tested in getImage it loads icons at
 * once; other URLs leave the row unloaded until setImage delivers the bytes. paint picks
 * backgrounds, icons and fonts from shared static images and the parent's focus state. drawText
 * lays out the first title and subtitle lines for the item and service layouts and for subclasses.
 */
package components;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import talbeza.kxmldom.XmlNode;
import font.BitmapFont;

public class MenuItem extends FormElement {

    public static int fontColor = 0;

    public static int borderColor = 0;

    public static Image normalIcon = null;

    public static Image selectedIcon = null;

    /**
     * Second icon for the row: drawn instead of thumbnail when an item or service row is
     * highlighted, and used as the checked icon by CheckBoxItem.
     */
    protected Image altImage = null;

    public static Image topEdgeImage = null;

    public static Image bottomEdgeImage = null;

    public static Image activeTile = null;

    public static Image tileImage = null;

    public static Image defaultImage = null;

    public static Image activeDefaultImage = null;

    public static Image dividerImage = null;

    public static final int defaultIconColor = 0xFF9221;

    /**
     * Starts as FormElement's focusColor; item, service and photo rows with a local image URL
     * replace it with getColor(path).
     */
    protected int iconColor = focusColor;

    protected Image thumbnail = null;

    public static int thumbHeight = 128;

    public static int thumbWidth = 128;

    /**
     * Width of the photo frame; copied from thumbWidth at construction and replaced by
     * thumbnail-width for remote photos.
     */
    private int photoWidth = thumbWidth;

    /**
     * True once no image is pending. create sets it when the URL is absent or local, and setImage
     * sets it otherwise; while it is false a photo row shows arrowImage.
     */
    private boolean loaded = false;

    private String url = null;

    /**
     * Wrapped subtitle lines, or null when the node has no non-blank subtitle; only the first line
     * is drawn.
     */
    protected String[] subtitle = null;
    
    /**
     * Width of the left icon column; text in item and service rows starts at margin + 4.
     */
    public static int margin = 32;

    public final int itemType;

    public static final int TYPE_LINK = 10;

    public static final int TYPE_ITEM = 11;

    public static final int TYPE_SERVICE = 12;

    public static final int TYPE_PHOTO = 13;

    public static final int TYPE_BUTTON = 14;

    protected MenuItem(int type, FormElement p) {
        super(5, p);
        // Unknown types fall back to 5, which paint ignores, and leave selectable as FormElement
        // set it; photo rows are never selectable.
        switch (type) {
        case TYPE_LINK:
        case TYPE_ITEM:
        case TYPE_SERVICE:
        case TYPE_BUTTON:
            itemType = type;
            selectable = true;
            break;
        case TYPE_PHOTO:
            itemType = type;
            selectable = false;
            break;
        default:
            itemType = 5;
            break;
        }
    }

    /**
     * Draws the first title line and, when present, the first subtitle line, centred vertically as
     * a block inside the item. Returns the y of the last line drawn. The font argument is not
     * consulted; the static title, label, alternate and small fonts are used instead.
     */
    protected static final int drawText(Graphics g, MenuItem item, int x, int y,
            BitmapFont font, boolean selected) {
        String text = item.lines[0];
        String subtitle = null;
        if (item.subtitle != null)
            subtitle = item.subtitle[0];
        // Text wrapped onto several lines is shown as one line ending in an ellipsis
        if (item.lines.length > 1) { 
            // If the line plus an ellipsis would pass the space right of x, its last three
            // characters are replaced by the ellipsis, e.g. "Settings and" becomes "Settings
            // a..."; otherwise the ellipsis is simply appended.
            if (titleFont
                    .measure(text + "...") > item.getWidth() - x)
                text = text.substring(0, text.length() - 3) + "...";
            else
                text += "...";
        }
        if (subtitle != null && item.subtitle.length > 1) {
            if (labelFont
                    .measure(subtitle + "...") > item.getWidth() - x)
                subtitle = subtitle.substring(0, subtitle.length() - 3) + "...";
            else
                subtitle = subtitle + "...";
        }
        int textY = y;
        if (subtitle != null)
            textY += (item.getHeight() >> 1) - ((titleFont.getLineHeight() + labelFont
                    .getLineHeight() + 1) >> 1);
        else
            textY += (item.getHeight() >> 1)
                    - (titleFont.getLineHeight() >> 1);
        // Highlighted rows draw the title in alternateFont and the subtitle in smallFont,
        // advancing by alternateFont's line height plus 2.
        if (!selected) { 
            titleFont.drawStyled(g, text, x, textY - paddingX,
                    0, Graphics.TOP | Graphics.LEFT);
        } else { 
            alternateFont.drawStyled(g, text, x, textY - paddingX,
                    0, Graphics.TOP | Graphics.LEFT);
        }
        if (subtitle != null) {
            if (!selected) { 
                textY += titleFont.getLineHeight() + 2;
                labelFont.drawStyled(g, subtitle, x, textY - paddingY,
                        0, Graphics.TOP | Graphics.LEFT);
            } else { 
                textY += alternateFont.getLineHeight() + 2;
                smallFont.drawStyled(g, subtitle, x, textY - paddingY,
                        0, Graphics.TOP | Graphics.LEFT);
            }
        }
        return textY;
    }

    public void paint(Graphics g, int absX, int absY) {
        super.paint(g, absX, absY);
        int x = getOffsetX() - absX;
        int y = getOffsetY() - absY;
            int color = getColor("default");
            BitmapFont font = labelFont;
        g.setColor(color);
        int imageX = 0;
        // Each layout that draws text saves the clip, narrows it to the row and restores it, so
        // drawing cannot spill onto neighbouring rows.
        switch (itemType) {
        case TYPE_LINK: {
                int clipX = g.getClipX();
                int clipWidth = g.getClipWidth();
                int clipY = g.getClipY();
                int clipHeight = g.getClipHeight();
                g.clipRect(x, y, getWidth(), getHeight());
                g.setColor(borderColor);
                g.drawLine(x, y + getHeight() - 1, getWidth(),
                        y + getHeight() - 1);
                // Background tiles start at 0 and repeat every tile width until the row width is
                // covered.
                for (int i = 0; i < getWidth(); i += tileImage.getWidth())
                    g.drawImage(tileImage, i, y, Graphics.TOP | Graphics.LEFT);
                // Without a thumbnail the link shows text beside defaultImage; with one, the
                // thumbnail is centred at the top and replaces the text.
                if (thumbnail == null) { 
                    drawText(g, this, x + margin + 4, y, null, false);
                    g.drawImage(defaultImage, 0, y + (getHeight() >> 1)
                            - (defaultImage.getHeight() >> 1), Graphics.TOP
                            | Graphics.LEFT);
                } else { 
                    g.drawImage(thumbnail, x + (getWidth() >> 1)
                            - (thumbnail.getWidth() >> 1), y, Graphics.TOP
                            | Graphics.LEFT);
                }
                // Highlight applies only when the row is focused and the parent is neither in
                // selection mode nor being dragged by its banner; the same test recurs in every
                // layout. Here topEdgeImage marks both top corners and bottomEdgeImage is tiled
                // along the top and bottom edges.
                if (focused && !parent.selectionActive
                        && !parent.banner.dragging) {
                    g.drawImage(topEdgeImage, x, y, Graphics.TOP
                            | Graphics.LEFT);
                    g.drawImage(topEdgeImage, x + getWidth()
                            - topEdgeImage.getWidth(), y, Graphics.TOP
                            | Graphics.LEFT);
                    for (int i = x; i < getWidth(); i += bottomEdgeImage.getWidth()) {
                        g.drawImage(bottomEdgeImage, i, y,
                                Graphics.TOP | Graphics.LEFT);
                        g.drawImage(bottomEdgeImage, i, y + getHeight()
                                - bottomEdgeImage.getHeight(), Graphics.TOP
                                | Graphics.LEFT);
                    }
                }
                g.setClip(clipX, clipY, clipWidth, clipHeight);
            }
            break;
        case TYPE_ITEM:
        case TYPE_SERVICE: { 
	                if (focused && !parent.selectionActive
	                        && !parent.banner.dragging) {
	                	for (int i = 0; i < getWidth(); i += activeTile.getWidth()) { 
		                    g.drawImage(activeTile, i, y, Graphics.TOP | Graphics.LEFT);
	                	}
	                    // Highlighted icon priority: altImage (only when a thumbnail also exists),
	                    // thumbnail, the banner's image 1, then activeDefaultImage. Each is
	                    // centred vertically at the left edge.
	                    if (altImage != null && thumbnail != null) {
	                        g.drawImage(altImage, 0, y + (getHeight() >> 1)
	                                - (altImage.getHeight() >> 1),
	                                Graphics.TOP | Graphics.LEFT);
	                    } else if (thumbnail != null) {
	                        g.drawImage(thumbnail, 0, y + (getHeight() >> 1)
	                                - (thumbnail.getHeight() >> 1),
	                                Graphics.TOP | Graphics.LEFT);
	                    } else { 
	                    	Image img = null;
	                    	if ((img = parent.banner.getImage(1)) != null)
		                        g.drawImage(img, 0, y + (getHeight() >> 1)
		                                - (img.getHeight() >> 1), Graphics.TOP
		                                | Graphics.LEFT);
	                    	else 
		                        g.drawImage(activeDefaultImage, 0, y + (getHeight() >> 1)
		                                - (activeDefaultImage.getHeight() >> 1), Graphics.TOP
		                                | Graphics.LEFT);
	                    }
	                } else {
	                	for (int i = 0; i < getWidth(); i += tileImage.getWidth()) { 
		                    g.drawImage(tileImage, i, y, Graphics.TOP | Graphics.LEFT);
	                	}
	                    // Normal icon priority: thumbnail, the banner's image 0, then
	                    // defaultImage.
	                    if (thumbnail != null) {
	                        g.drawImage(thumbnail, 0, y + (getHeight() >> 1)
	                                - (thumbnail.getHeight() >> 1),
	                                Graphics.TOP | Graphics.LEFT);
	                    } else { 
	                    	Image img = null;
	                    	if ((img = parent.banner.getImage(0)) != null)
		                        g.drawImage(img, 0, y + (getHeight() >> 1)
		                                - (img.getHeight() >> 1), Graphics.TOP
		                                | Graphics.LEFT);
	                    	else 
		                        g.drawImage(defaultImage, 0, y + (getHeight() >> 1)
		                                - (defaultImage.getHeight() >> 1), Graphics.TOP
		                                | Graphics.LEFT);
	                    }
	                }
	                int clipX = g.getClipX();
	                int clipWidth = g.getClipWidth();
	                int clipY = g.getClipY();
	                int clipHeight = g.getClipHeight();
	                g.clipRect(x, y, getWidth(), getHeight());
	                drawText(g, this, x + margin + 4, y, font, focused
	                        && !parent.selectionActive && !parent.banner.dragging);
                g.setClip(clipX, clipY, clipWidth, clipHeight);
            }
            break;
        case TYPE_PHOTO:
            g.setColor(borderColor);
            // The frame is centred and drawn one pixel outside the photo area: width 240 and
            // photoWidth 128 give imageX = 120 - 64 = 56, so the rectangle starts at 55.
            imageX = (getWidth() >> 1) - (photoWidth >> 1);
            g.drawRect(imageX - 1, y - 1, photoWidth + 1, getHeight() + 1);
            if (thumbnail != null) {
                int clipX = g.getClipX();
                int clipWidth = g.getClipWidth();
                int clipY = g.getClipY();
                int clipHeight = g.getClipHeight();
                // Clipping to photoWidth crops a thumbnail wider than the reserved frame.
                g.clipRect(imageX, y, photoWidth, getHeight() + 1);
                g.drawImage(thumbnail, getWidth() >> 1, y, Graphics.TOP
                            | Graphics.HCENTER);
                g.setClip(clipX, clipY, clipWidth, clipHeight);
            } else if (!loaded) {
                g.drawImage(arrowImage, getWidth() >> 1,
                        y + (getHeight() >> 1) - (arrowImage.getHeight() >> 1),
                        Graphics.TOP | Graphics.HCENTER);
            }
            break;
        case TYPE_BUTTON:
            // The button icon sits centred at the top; the label is its first line, centred
            // horizontally and one pixel above vertical centre.
            if (focused && !parent.selectionActive && !parent.banner.dragging) {
                font = alternateFont;
                g.drawImage(selectedIcon, getWidth() >> 1, y, Graphics.TOP
                        | Graphics.HCENTER);
            } else {
                font = titleFont;
                g.drawImage(normalIcon, getWidth() >> 1, y, Graphics.TOP
                        | Graphics.HCENTER);
            }
            font.drawText(g, lines[0], (getWidth() >> 1)
                    - (font.measure(lines[0]) >> 1), y
                    + (getHeight() >> 1) - (font.getLineHeight() >> 1) - 1,
                    Graphics.TOP | Graphics.LEFT);
            break;
        default:
            break;
        }
    }

    /**
     * Gives altImage for index 1, loads a fresh image from the local path with suffix _C for index
     * 2, and gives thumbnail for any other index. Rows whose URL lacks the local scheme prefix get
     * null, and a failed load also yields null.
     */
    public Image getImage(int index) {
        Image img = null;
        String path;
        if (url == null || !url.startsWith("herocraft://"))
            return null;
        try {
        	// The path is everything after the first "//" in the URL.
        	path = url.substring(url.indexOf("//") + 2);
            switch (index) {
            default:
                img = thumbnail;
                break;
            case 1: 
            	img = altImage;
            	break;
            case 2: 
            	img = loadImage(path + "_C", null);
            	break;
            }
        } catch (Exception e) {
        }
        return img;
    }

    public final int getIconColor() {
        return iconColor;
    }

    /**
     * Returns null for a blank URL or one without "://", so callers only ever receive URLs that
     * carry a scheme.
     */
    public final String getUrl() {
        if (url != null && url.trim().equals(""))
            return null;
        if (url != null && url.indexOf("://") < 0)
            return null;
        return url;
    }

    /**
     * Decodes downloaded bytes into the thumbnail; null or undecodable data leaves the old
     * thumbnail in place. loaded is set in every case, which ends the photo placeholder.
     */
    public final void setImage(byte[] data) {
        try {
            if (data != null)
                thumbnail = Image.createImage(data, 0, data.length);
        } catch (Exception e) {
        }
        loaded = true;
    }

    public final boolean isLoaded() {
        return loaded;
    }

    public static final MenuItem create(FormElement p, int type, boolean selectable,
            int width, int height, XmlNode node) {
        MenuItem item = null;
        String path;
        switch (type) {
        case TYPE_LINK:
            item = new MenuItem(TYPE_LINK, p);
            item.width = width;
            // Link rows are as tall as topEdgeImage, so the focus edges frame the whole row.
            item.height = topEdgeImage.getHeight();
            item.url = node.getAttribute("img-url");
            if (item.url != null)
                item.url = item.url.trim();
            // A local URL is loaded now, and the row counts as loaded even if loading throws. No
            // URL also counts as loaded, while any other URL stays unloaded until setImage.
            if (item.url != null && item.url.startsWith("herocraft://")) {
                {
                    try {
                    	path = item.url.substring(item.url.indexOf("//") + 2);
                        item.thumbnail = loadImage(path, null);
                    } catch (Exception e) {
                    }
                    item.loaded = true;
                }
            } else if (item.url == null) {
                item.loaded = true;
            }
            // Link text wraps to width - margin - 4, e.g. 240 - 32 - 4 = 204 pixels, matching the
            // x + margin + 4 start used in paint.
            item.lines = FormElement.wrapText(node
                    .getAttribute("title"), titleFont, item.width - margin - 4);
            if (node.getAttribute("subtitle") != null
                    && !node.getAttribute("subtitle").trim().equals(""))
                item.subtitle = FormElement.wrapText(node
                        .getAttribute("subtitle"), labelFont, item.width - margin - 4);
            break;
        case TYPE_ITEM:
            item = new MenuItem(TYPE_ITEM, p);
            item.width = width;
            item.height = tileImage.getHeight();
            item.url = node.getAttribute("thumbnail-url");
            if (item.url != null)
                item.url = item.url.trim();
            if (item.url != null && item.url.startsWith("herocraft://")) {
                {
                    try {
                    	path = item.url.substring(item.url.indexOf("//") + 2);
                        // The local path gets suffix _P for the normal icon and _A for the
                        // highlighted one; the row colour comes from getColor(path).
                        item.thumbnail = loadImage(path + "_P", null);
                        item.altImage = loadImage(path + "_A", null);
                        item.iconColor = MenuItem.getColor(path);
                    } catch (Exception e) {
                    }
                    item.loaded = true;
                }
            } else if (item.url == null) {
                item.loaded = true;
            }
            // Item and service titles wrap to width - margin, 4 pixels wider than in the link
            // layout.
            item.lines = FormElement.wrapText(node
                    .getAttribute("title"), titleFont, item.width - margin);
            if (node.getAttribute("subtitle") != null
                    && !node.getAttribute("subtitle").trim().equals(""))
                item.subtitle = FormElement.wrapText(node
                        .getAttribute("subtitle"), labelFont, item.width - margin);
            break;
        // Service rows are built exactly like item rows; only itemType differs.
        case TYPE_SERVICE:
            item = new MenuItem(TYPE_SERVICE, p);
            item.width = width;
            item.height = tileImage.getHeight();
            item.url = node.getAttribute("thumbnail-url");
            if (item.url != null)
                item.url = item.url.trim();
            if (item.url != null && item.url.startsWith("herocraft://")) {
                {
                    try {
                    	path = item.url.substring(item.url.indexOf("//") + 2);
                        item.thumbnail = loadImage(path + "_P", null);
                        item.altImage = loadImage(path + "_A", null);
                        item.iconColor = MenuItem.getColor(path);
                    } catch (Exception e) {
                    }
                    item.loaded = true;
                }
            } else if (item.url == null) {
                item.loaded = true;
            }
            item.lines = FormElement.wrapText(node
                    .getAttribute("title"), titleFont, item.width - margin);
            if (node.getAttribute("subtitle") != null
                    && !node.getAttribute("subtitle").trim().equals(""))
                item.subtitle = FormElement.wrapText(node
                        .getAttribute("subtitle"), labelFont, item.width - margin);
            break;
        case TYPE_BUTTON:
            item = new MenuItem(TYPE_BUTTON, p);
            item.width = width;
            // Buttons take the icon's height and show the unwrapped name attribute as their only
            // line.
            item.height = normalIcon.getHeight();
            item.lines = new String[1];
            item.lines[0] = node.getAttribute("name");
            break;
        case TYPE_PHOTO:
            item = new MenuItem(TYPE_PHOTO, p);
            item.width = width;
            item.height = thumbHeight;
            // The text attribute, if any, becomes the only line; the photo layout in paint does
            // not draw it.
            if (node.getAttribute("text") != null) {
                item.lines = new String[1];
                item.lines[0] = node.getAttribute("text");
            }
            item.url = node.getAttribute("thumbnail-url");
            if (item.url != null)
                item.url = item.url.trim();
            if (item.url != null && item.url.startsWith("herocraft://")) {
                {
                    try {
                    	path = item.url.substring(item.url.indexOf("//") + 2);
                        item.thumbnail = loadImage(path, null);
                        item.iconColor = MenuItem.getColor(path);
                        // Height follows the loaded image; if loading throws, it stays
                        // thumbHeight.
                        item.height = item.thumbnail.getHeight();
                    } catch (Exception e) {
                    }
                    item.loaded = true;
                }
            } else if (item.url == null) {
                item.loaded = true;
            } else {
                // Remote image: reserve the size announced by the node until it arrives
                try {
                    // If height parsing throws, width is not parsed and both defaults stay. If
                    // only width fails, the new height is kept with the default width.
                    item.height = Integer.parseInt(node.getAttribute("thumbnail-height"));
                        item.photoWidth = Integer.parseInt(node.getAttribute("thumbnail-width"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            break;
        default:
            // Unknown types yield an item of type 5 with no size or text set.
            item = new MenuItem(5, p);
            break;
        }
        return item;
    }
}
