/*
 * Builds a banner menu item from the first child of an XML node and paints it in one of four
 * kinds: a rotating header of link items, a card with wrapped title and genre text, an image
 * strip, or a title legend. The kind -1 is the empty banner, and paint draws nothing for it.
 * fromXml picks the kind and fills the fields that paint later reads, and nothing here changes the
 * kind afterwards. For a header, moveSelection steps the selected link with wrap-around and
 * getNode and getSelected forward to that link. paint uses the public dragging flag and its x
 * offset to slide between neighbouring links.
 */
package components;

import java.util.Vector;

import talbeza.kxmldom.XmlNode;
import font.BitmapFont;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Banner extends MenuItem {

    // 20 = legend, 21 = image banner, 22 = header, 23 = card, -1 = empty
    public final int bannerType;

    /**
     * Index into items of the link shown and acted on; it stays -1 except for a header with at
     * least one link child, where it starts at 0.
     */
    private int selectedLink = -1;
    /**
     * Returned by getImage(1); like startIcon it is set on every path of fromXml except the card
     * path, which returns early.
     */
    private Image endIcon;

    /**
     * Shared by all banners; paint draws them only for a header with more than one link while
     * dragging, so they must be loaded before then.
     */
    public static Image leftCap, rightCap;

    /**
     * Fill colour for any banner whose own colour field is negative.
     */
    public static int defaultBackgroundColor;

    /**
     * Set by the caller; while true a header paints only the selected link, ignoring the x offset,
     * and adds its edge frame.
     */
    public boolean dragging = false;

    /**
     * Links of a header in document order; empty for all other kinds, so getItemCount returns 0
     * for them.
     */
    private MenuItem[] items = new MenuItem[0];
    /**
     * Any negative value means no colour of its own; fromXml copies bg here only for cards or when
     * the style attribute contains "color".
     */
    private int bannerColor = -1;
    private Image startIcon, icon, image;
    /**
     * Parsed from the color attribute of an image banner; stays -1 when that attribute is missing
     * or is not a decimal integer.
     */
    private int highlightColor = -1;

    /**
     * Any type outside 20 to 23 becomes -1.
     */
    protected Banner(int type) {
        super(5, null);
        switch (type) {
            case 20:
            case 21:
            case 22:
            case 23:
                bannerType = type;
                break;
            default:
                bannerType = -1;
                break;
        }

    }

    /**
     * A positive width replaces the default width, while icon and bg are attached only where each
     * kind allows. A card returns early without start and end icons, and any first child other
     * than header or card returns the empty banner carrying only those two icons.
     */
    public static final Banner fromXml(int width, int height, XmlNode node, Image icon, Image startIcon, Image endIcon, int bg) {
        Banner result = new Banner(-1);

        boolean activeType = false;

        node = node.getFirstChild();
        if ("header".equals(node.name)) {
            // Build a header item holding one entry per link child.
            if (node.getChildren().length > 0) {
                result = new Banner(22);
                if (width > 0) {
                    result.width = width;
                }
                result.height = topEdgeImage.getHeight() + 1;

                Vector items = new Vector(node.getChildren().length);

                // Assemble each of the rotating items.
                MenuItem item = null;
                // Only children named link become items; other children are skipped.
                for (int i = 0; i < node.getChildren().length; i++) {
                    XmlNode c = node.getChildren()[i];
                    if ("link".equals(c.name)) {
                        item = MenuItem.create(result, MenuItem.TYPE_LINK, false,
                            result.getWidth(), -1, c);
                        // The item's node is the link's first child, which getNode later returns
                        // while this link is selected.
                        item.node = c.getFirstChild();
                        items.addElement(item);

                        // The vector is copied after each link, so once the loop ends items holds
                        // every link in order and the selection starts at the first.
                        if (items.size() > 0) {
                            result.items = new MenuItem[items.size()];
                            result.selectedLink = 0;
                            items.copyInto(result.items);
                            activeType = true;
                        }
                    }
                }
            }
        } else {
            if ("card".equals(node.name)) {
                String title = node.getAttribute("title");
                // A card needs a non-blank title; otherwise result stays the empty banner, which
                // still receives icon and bg below.
                if (node.getAttribute("title") != null && !node.getAttribute("title").trim().equals("")) {
                    result = new Banner(23);

                    if (width > 0) {
                        result.width = width;
                    }

                    String author = node.getAttribute("author");
                    if (author != null && !author.trim().equals("")) {
                        // An author "A" turns title "T" into "A - T".
                        title = new StringBuffer().append(author).append(" - ").append(title).toString();
                    }

                    String genre = node.getAttribute("genre");
                    // The wrap width leaves the margin plus 4 pixels, the same x offset paint uses
                    // for the text.
                    result.lines = FormElement.wrapText(title, FormElement.titleFont, result.width - margin - 4);
                    if (genre != null && !genre.trim().equals("")) {
                        result.subtitle = FormElement.wrapText(genre, FormElement.labelFont, result.width - margin - 4);
                    } else {
                        // A single empty line stands for a missing genre; paint detects it and
                        // pushes the text down by another half label line.
                        result.subtitle = new String[]{""};
                    }

                    // At most three title lines and two genre lines are shown.
                    result.height = 0;
                    // Heights follow paint, which draws no more than three title lines and two
                    // genre lines.
                    if (result.lines.length > 2) {
                        result.height += FormElement.lineBlockHeight(FormElement.titleFont, result.lines, 3);
                    } else {
                        result.height += FormElement.lineBlockHeight(FormElement.titleFont, result.lines, -1);
                    }
                    if (result.subtitle != null && result.subtitle.length > 1) {
                        result.height += FormElement.lineBlockHeight(FormElement.labelFont, result.subtitle, 2);
                    } else if (result.subtitle != null) {
                        result.height += FormElement.lineBlockHeight(FormElement.labelFont, result.subtitle, -1);
                    }
                    // Padding of half a label line plus half a title line; line heights 10 and 14
                    // add 5 + 7 = 12 pixels.
                    result.height += (FormElement.labelFont.getLineHeight() >> 1) + (FormElement.titleFont.getLineHeight() >> 1);
                }
                result.icon = icon;
                result.bannerColor = bg;
                return result;
            }
            result.endIcon = endIcon;
            result.startIcon = startIcon;
            return result;
        }

        // Reached only when the first child is a header, so the img and title checks read that
        // header's attributes, and only when no link child was found.
        if (!activeType && node.getAttribute("img") != null && !node.getAttribute("img").trim().equals("")) {
            result = new Banner(21);

            if (width > 0) {
                result.width = width;
            }
            result.height = topEdgeImage.getHeight();

            String imageURL = node.getAttribute("img");
            if (imageURL != null) {
                imageURL = imageURL.trim();
            }

            if (imageURL != null && imageURL.startsWith("herocraft://")) {
                // Loading and colour parsing fail independently: a failed load still allows a
                // colour, and either success makes this an image banner.
                try {
                    result.image = FormElement.loadImage(imageURL.substring(imageURL.indexOf("//") + 2), null);
                    activeType = true;
                } catch (Exception e) {
                }
                try {
                    // The colour must be written in decimal, such as 16711680; a missing or
                    // malformed value is ignored.
                    result.highlightColor = Integer.parseInt(node.getAttribute("color"));
                    activeType = true;
                } catch (Exception e) {
                }
                String styleRef = node.getAttribute("style");
                if (styleRef != null && !styleRef.trim().equals("")) {
                    // The style is matched by substring, so "icon color" enables both the icon and
                    // the colour.
                    if (styleRef.indexOf("icon") > -1) {
                        result.icon = icon;
                    }
                    if (styleRef.indexOf("color") > -1) {
                        result.bannerColor = bg;
                    }
                }
            }
        }
        // Falls back to a legend when no image banner was made and the header has a non-blank
        // title.
        if (!activeType && node.getAttribute("title") != null && !node.getAttribute("title").trim().equals("")) {
            activeType = true;
            result = new Banner(20);

            if (width > 0) {
                result.width = width;
            }
            result.height = topEdgeImage.getHeight();

            result.lines = FormElement.wrapText(node.getAttribute("title"), FormElement.titleFont, result.width - margin - 4);

            // A blank subtitle is not assigned here, unlike the card's placeholder line.
            if (node.getAttribute("subtitle") != null && !node.getAttribute("subtitle").trim().equals("")) {
                result.subtitle = FormElement.wrapText(node.getAttribute("subtitle"), FormElement.labelFont, result.width - margin - 4);
            }

            String styleRef = node.getAttribute("style");
            if (styleRef != null && !styleRef.trim().equals("")) {
                if (styleRef.indexOf("icon") > -1) {
                    result.icon = icon;
                }
                if (styleRef.indexOf("color") > -1) {
                    result.bannerColor = bg;
                }
            }
        }

        // A header with no links, no loaded image or colour, and no title becomes the empty
        // banner.
        if (!activeType) {
            result = new Banner(-1);
        }

        result.endIcon = endIcon;
        result.startIcon = startIcon;

        return result;
    }

    /**
     * x is the horizontal slide offset, read only for a header. Each text kind fills its bounds
     * first, so the brightness test below reads that fill colour.
     */
    public final void paint(Graphics g, int x, int y) {

        switch (bannerType) {
            case 21:
                // Any non-negative parsed colour overrides the default fill.
                if (highlightColor > -1) {
                    g.setColor(highlightColor);
                    g.fillRect(getOffsetX(), getOffsetY(), getWidth(), getHeight());
                } else {
                    g.setColor(Banner.defaultBackgroundColor);
                    g.fillRect(getOffsetX(), getOffsetY(), getWidth(), getHeight());
                }

                if (image != null) {
                    // The image is anchored at half the width with HCENTER, with no x offset
                    // added, and centred vertically within the banner.
                    g.drawImage(image, getWidth() >> 1,
                        getOffsetY() + (getHeight() >> 1)
                            - (image.getHeight() >> 1),
                        Graphics.HCENTER | Graphics.TOP);
                } else {
                    // No image: draw the default divider instead.
                    g.drawImage(dividerImage, 0,
                        offsetY + (getHeight() >> 1)
                            - (dividerImage.getHeight() >> 1),
                        Graphics.LEFT | Graphics.TOP);
                }
                break;
            case 23:
                if (bannerColor > -1) {
                    g.setColor(bannerColor);
                    g.fillRect(getOffsetX(), getOffsetY(), getWidth(), getHeight());
                } else {
                    g.setColor(Banner.defaultBackgroundColor);
                    g.fillRect(getOffsetX(), getOffsetY(), getWidth(), getHeight());
                }

                int index;
                // Text starts half a label line below the top, and a full label line below it when
                // the genre is only the placeholder.
                int lineY = offsetY + (FormElement.labelFont.getLineHeight() >> 1);
                if (subtitle != null && subtitle.length == 1 && subtitle[0].equals("")) {
                    lineY = lineY + (FormElement.labelFont.getLineHeight() >> 1);
                }

                if (icon != null) {
                    g.drawImage(icon, 0, offsetY,
                        Graphics.LEFT | Graphics.TOP);
                } else {
                    // No icon: draw the default divider instead.
                    g.drawImage(dividerImage, 0, offsetY,
                        Graphics.LEFT | Graphics.TOP);
                }

                // The caller's clip is saved, with its x kept in index, then intersected with the
                // banner so long lines are cut at its edge, and restored after the text.
                index = g.getClipX();
                int clipWidth = g.getClipWidth();
                int clipY = g.getClipY();
                int clipHeight = g.getClipHeight();
                g.clipRect(offsetX, offsetY, getWidth(), getHeight());

                // Dark current colour selects the alternate fonts.
                boolean rc = ((g.getBlueComponent() + g.getRedComponent() + g.getGreenComponent()) / 3) < 127;

                // A fill of 0x202020 averages 32, below 127, so the alternate and small fonts are
                // used instead.
                BitmapFont title = FormElement.titleFont;
                BitmapFont description = FormElement.labelFont;
                if (rc) {
                    title = FormElement.alternateFont;
                    description = FormElement.smallFont;
                }

                // Paint each of the card labels.
                for (int i = 0; i < Math.min(lines.length, 3); i++) {
                    // Each line advances by its font's line height plus 2 pixels, title lines
                    // first and then genre lines.
                    title.drawText(g, lines[i], offsetX + margin + 4, lineY, Graphics.TOP | Graphics.LEFT);
                    lineY += title.getLineHeight() + 2;
                }

                if (subtitle != null) {
                    for (int i = 0; i < Math.min(subtitle.length, 2); i++) {
                        description.drawText(g, subtitle[i], offsetX + margin + 4, lineY, Graphics.TOP | Graphics.LEFT);
                        lineY += description.getLineHeight() + 2;
                    }
                }
                g.setClip(index, clipY, clipWidth, clipHeight);
                break;
            case 20:
                if (bannerColor > -1) {
                    g.setColor(bannerColor);
                    g.fillRect(getOffsetX(), getOffsetY(), getWidth(), getHeight());
                } else {
                    g.setColor(Banner.defaultBackgroundColor);
                    g.fillRect(getOffsetX(), getOffsetY(), getWidth(), getHeight());
                }
                if (icon != null) {
                    g.drawImage(icon, 0,
                        getOffsetY() + (getHeight() >> 1) - (icon.getHeight() >> 1),
                        Graphics.TOP | Graphics.LEFT);

                } else {
                    // No icon: draw the default divider instead.
                    g.drawImage(dividerImage, 0,
                        offsetY + (getHeight() >> 1)
                            - (dividerImage.getHeight() >> 1),
                        Graphics.LEFT | Graphics.TOP);
                }
                index = g.getClipX();
                clipWidth = g.getClipWidth();
                clipY = g.getClipY();
                clipHeight = g.getClipHeight();
                g.clipRect(offsetX, offsetY, getWidth(), getHeight());
                // The same brightness test as for the card; its result is passed on to drawText.
                rc = ((g.getBlueComponent() + g.getRedComponent() + g.getGreenComponent()) / 3) < 127;
                drawText(g, this, offsetX + margin + 4, offsetY,
                    null, rc);
                g.setClip(index, clipY, clipWidth, clipHeight);
                break;
            case 22:
                // Draw the selected link; while scrolled by x, the previous
                // link is drawn beside it.
                if (selectedLink > -1) {
                    g.setColor(0xffffff);
                    g.fillRect(getOffsetX(), getOffsetY(), getWidth() - 1, getHeight() - 1);
                    // While dragging, or with no offset, only the selected link is drawn, at
                    // offset 0.
                    if (dragging || x == 0) {
                        items[selectedLink].paint(g, 0, 0);
                    } else {
                        // The link before the first is the last, so sliding wraps; for width 100
                        // and x -30 the previous link is painted with offset 30 and the selected
                        // one with -70.
                        if (selectedLink == 0) {
                            items[getItemCount() - 1].paint(g, -x, 0);
                        } else {
                            items[selectedLink - 1].paint(g, -x, 0);
                        }
                        items[selectedLink].paint(g, -(x + getWidth()), 0);

                    }
                }

                if (items.length > 0) {
                    if (dragging) {
                        int h;

                        // Anchor 20 is TOP | LEFT; the top edge image is drawn at both ends and
                        // the bottom edge image is tiled along the top and along the bottom of the
                        // top edge's height.
                        g.drawImage(topEdgeImage, offsetX, offsetY, 20);
                        g.drawImage(topEdgeImage, offsetX + getWidth() - topEdgeImage.getWidth(), offsetY, 20);

                        for (h = offsetX; h < offsetX + getWidth(); h += bottomEdgeImage.getWidth()) {
                            g.drawImage(bottomEdgeImage, h, offsetY, 20);

                            g.drawImage(bottomEdgeImage, h, offsetY + topEdgeImage.getHeight() - bottomEdgeImage.getHeight(), 20);
                        }

                        // Side caps only when there is more than one link.
                        if (items.length > 1) {
                            // Caps are centred vertically on the top edge image's height.
                            g.drawImage(leftCap, offsetX, offsetY + (topEdgeImage.getHeight() >> 1) - (leftCap.getHeight() >> 1), 20);
                            g.drawImage(rightCap, offsetX + getWidth() - rightCap.getWidth(), offsetY + (topEdgeImage.getHeight() >> 1) - (rightCap.getHeight() >> 1), 20);
                        }
                    }
                }
                break;
        }
    }

    /**
     * Only a header with two or more links moves: forward from the last link wraps to 0, and back
     * from 0 wraps to the last. Returns the new index, or -1 for other kinds.
     */
    public final int moveSelection(boolean forward, int scrollY, int viewHeight) {
        if (bannerType == 22) {
            if (selectedLink > -1 && items.length > 1) {
                if (forward) {
                    if (selectedLink == items.length - 1) {
                        selectedLink = 0;
                    } else {
                        selectedLink++;
                    }
                } else {
                    if (selectedLink == 0) {
                        selectedLink = items.length - 1;
                    } else {
                        selectedLink--;
                    }
                }
            }
        }
        return selectedLink;
    }

    /**
     * Returns the selected link's stored first child, or null when no link is selected.
     */
    public final XmlNode getNode() {
        XmlNode n = null;
        if (selectedLink > -1) {
            n = items[selectedLink].getNode();
        }
        return n;
    }

    public final MenuItem getSelected() {
        if (selectedLink > -1) {
            return items[selectedLink];
        }
        return null;
    }

    public final int getItemCount() {
        return items.length;
    }

    /**
     * Returns the internal array itself, so a caller's changes reach paint and moveSelection.
     */
    public final MenuItem[] getItems() {
        return items;
    }

    /**
     * May be negative, meaning the banner is filled with the default colour.
     */
    public final int getBackgroundColor() {
        return bannerColor;
    }

    /**
     * 0 gives the start icon, 1 the end icon and any other index the main icon.
     */
    public final Image getImage(int index) {
        switch (index) {
            case 0:
                return startIcon;
            case 1:
                return endIcon;
        }
        return icon;
    }

}
