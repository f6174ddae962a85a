/*
 * Builds a vertical form from an XML node, lays out its children one below another, paints them
 * against a scroll offset, and moves a keyboard selection through them. The static build method
 * turns each XML child into a FormElement or a MenuItem, CheckBoxItem or TextFieldItem, stacking
 * offsets and summing contentHeight. paint on the root (type 0) paints every child and, when
 * scrollable, a scroll bar. moveSelection returns a pixel delta the caller adds to its scroll
 * position, using computeScroll to see how far a child lies outside the view. The static images,
 * fonts and MenuItem.normalIcon must be set before build or paint run.
 */
package components;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import talbeza.kxmldom.XmlNode;
import font.BitmapFont;

public class FormElement {

	/**
	 * Fixed at construction. The constructor turns any code not in its list into 5, and paint
	 * switches on this value.
	 */
	public final int type;
	/**
	 * Icon keys mapped to RGB colours kept as decimal strings; getColor parses them back and falls
	 * back to the "default" entry.
	 */
	private static final Hashtable iconColors = new Hashtable();
	/**
	 * Created lazily by build, only when a child carries a non-blank id, so it stays null on forms
	 * without ids; getElementText checks for that.
	 */
	private Hashtable elementsById;

	static {
		iconColors.put("default", String.valueOf(MenuItem.defaultIconColor));
		iconColors.put("iconsNoimg", String.valueOf(MenuItem.defaultIconColor));
		iconColors.put("iconNews", String.valueOf(14689827));
		iconColors.put("iconHits", String.valueOf(16369705));
		iconColors.put("iconGame", String.valueOf(3559070));
		iconColors.put("iconSoft", String.valueOf(1909042));
		iconColors.put("iconErotic", String.valueOf(14952514));
		iconColors.put("iconPicture", String.valueOf(45804));
		iconColors.put("iconAni", String.valueOf(45804));
		iconColors.put("iconVideo", String.valueOf(12330377));
		iconColors.put("iconThemes", String.valueOf(38452));
		iconColors.put("iconMp3", String.valueOf(16765226));
		iconColors.put("iconPoly", String.valueOf(14142531));
		iconColors.put("iconVoice", String.valueOf(36557));
		iconColors.put("iconTrack", String.valueOf(15030427));
		iconColors.put("iconIVR", String.valueOf(3559070));
		iconColors.put("iconFriends", String.valueOf(45804));
		iconColors.put("iconGPRS", String.valueOf(38966));
		iconColors.put("iconCobinet", String.valueOf(16098338));
		iconColors.put("iconHelp", String.valueOf(14755906));
		iconColors.put("iconSMS", String.valueOf(11119280));
		iconColors.put("iconFun", String.valueOf(45804));
		iconColors.put("iconHot", String.valueOf(14755344));
	}

	protected int width = 0;
	protected int height = 0;
	public static int backgroundColor = 0xFFFFFF;
	public static int focusColor = 0xFF9221;
	/**
	 * Positions inside the form's content. paint subtracts the scroll offsets from them to get
	 * screen coordinates, and build sets offsetY as the running sum of earlier heights.
	 */
	protected int offsetX,  offsetY;
	protected Banner banner;
	/**
	 * Sum of the heights of every laid-out child. It drives the scroll thumb, the bottom check in
	 * moveSelection and the choice of scrollable in build.
	 */
	private int contentHeight = 0;
	public static Image separatorImage;
	public static Image scrollThumb;
	public static Image scrollTrack;
	public static Image arrowImage;
	public static Image nextBannerStartIcon = null;
	public static Image nextBannerIcon = null;
	public static Image nextBannerEndIcon = null;
	protected XmlNode node = null;
	public static BitmapFont titleFont;
	public static BitmapFont labelFont;
	public static BitmapFont alternateFont = null;
	protected boolean selectable = false;
	private int alignment;
	/**
	 * True means the selection is released: getSelectedIndex reports -1, and moveSelection may try
	 * to regain the child at selectedIndex. select sets it to false, meaning that child is held.
	 */
	protected boolean selectionActive = true;
	protected boolean focused = false;
	/**
	 * Starts as one empty line, so paint can read lines[0] even on elements whose text was never
	 * set.
	 */
	protected String[] lines = new String[]{""};
	public boolean scrollable = false;
	private FormElement[] children = new FormElement[]{};
	/**
	 * Stays -1 until select is first called; from then on it always points at a child.
	 */
	private int selectedIndex = -1;
	public FormElement parent = null;

	protected static int paddingX = 2;
	protected static int paddingY = 2;
	public static BitmapFont smallFont;

	public static int nextBannerColor = -1;

	// Types: 0 form, 1 separator, 2 label, 3 title, 4 note, 5 unknown, 6 vertical space
	protected FormElement(int type, FormElement parent) {
		// Example: type 9 matches no case and is stored as 5, which paint draws nothing for.
		switch (type) {
			case 6:
			case 1:
			case 2:
			case 3:
			case 4:
			case 0:
				this.type = type;
				break;
			default:
				this.type = 5;
		}
		this.parent = parent;
	}

	/**
	 * startX and startY are the scroll offsets; each element draws at its own offset minus them.
	 * The root clears its own rectangle first, so children drawn after it land on a fresh
	 * background.
	 */
	public void paint(Graphics g, int startX, int startY) {
		BitmapFont f;

		switch (type) {
			case 0: {
				g.setColor(backgroundColor);
				g.fillRect(0, 0, getWidth(), getHeight());

				for (int i = 0; i < children.length; i++) {
					children[i].paint(g, startX, startY);
				}
				if (scrollable) {
					// Tiles the track image down the right edge, past the last full tile if the
					// height is not a multiple of it.
					for (int i = 0; i < getHeight(); i = i + scrollTrack.getHeight()) {
						g.drawImage(scrollTrack, getWidth() - scrollTrack.getWidth(), i,
								Graphics.TOP | Graphics.LEFT);
					}
					// Moves the thumb in proportion to the scroll position. Example: height 100,
					// thumb 20, contentHeight 300, startY 100 gives 100*80/200 = 40. At startY
					// 200, 200+100 >= 300 pins it to 80, the bottom.
					int y = 0;
					if (startY <= 0) {
						y = 0;
					} else if (startY > 0 && (startY + getHeight() < contentHeight)) {
						y = (startY * (getHeight() - scrollThumb.getHeight()))
								/ (contentHeight - getHeight());
					} else if (startY + getHeight() >= contentHeight) {
						y = getHeight() - scrollThumb.getHeight();
					}
					g.drawImage(scrollThumb, getWidth() - scrollThumb.getWidth(), y, Graphics.TOP
							| Graphics.LEFT);
					return;
				}
				return;
			}
			case 6:
				return;
			case 1:
				// Tiles the separator image across the element's width at its scrolled position.
				for (int i = 0; i < getWidth(); i = i + separatorImage.getWidth()) {
					g.drawImage(separatorImage, i, getOffsetY() - startY, Graphics.TOP | Graphics.LEFT);
				}
				return;
			case 4: {
				// Shifted down one pixel so the border, drawn from startYLocal-1, starts on the
				// element's top edge.
				int startYLocal = getOffsetY() - startY + 1;
				int lightComp;
				int centerY = startYLocal + (getHeight() >> 1);

				// Uses the parent banner's colour when it is non-negative, else the default, so a
				// note needs a parent with a banner.
				if ((lightComp = parent.banner.getBackgroundColor()) > -1) {
					g.setColor(lightComp);
				}
				else {
					g.setColor(Banner.defaultBackgroundColor);
				}

				// The box is centred and as wide as the normal menu icon; build also makes a note
				// as tall as that icon.
				int boxX = (getWidth() >> 1) - (MenuItem.normalIcon.getWidth() >> 1);
				g.fillRect(boxX, startYLocal, MenuItem.normalIcon.getWidth(), getHeight());

				// Pick the font by the brightness of the background
				lightComp = ((g.getBlueComponent() + g.getRedComponent() + g.getGreenComponent())
						/ 3);

				// The components are read back from g, so they are those of the box fill just set.
				// Example: a fill of 0x202020 averages 32, below 127, so alternateFont is used.
				if (lightComp < 127) {
					f = alternateFont;
				} else {
					f = titleFont;
				}

				g.setColor(MenuItem.borderColor);
				// One pixel taller above and below than the fill, framing it.
				g.drawRect(boxX, startYLocal - 1, MenuItem.normalIcon.getWidth() - 1, getHeight() + 1);
			
				// Centres the single line both ways: half its measured width left of the middle,
				// and half a line height above centerY.
				f.drawText(g, lines[0], (getWidth() >> 1) - (f.measure(lines[0]) >> 1), centerY - (f.getLineHeight() >> 1) - 1, Graphics.LEFT | Graphics.TOP);
			}
			return;
			// Lines start 2 px below the top and step by line height plus 2, the same spacing
			// lineBlockHeight uses to size the element. The alignment from setAlignment picks the
			// drawAligned mode; 0 draws plain left-aligned text.
			case 2:
				f = labelFont;
				for (int i = getOffsetY() - startY + 2, j = 0; j < lines.length; i = i
						+ f.getLineHeight() + 2, j++) {
					switch (alignment) {
						case 1:
							// center
							f.drawAligned(g, lines[j], (getOffsetX() - startX + 2), i, 0,
									getWidth(), 8);
							break;
						case 2:
							// right
							f.drawAligned(g, lines[j], (getOffsetX() - startX + 2), i, 0,
									getWidth(), 4);
							break;
						case 3:
							// full width
							f.drawAligned(g, lines[j], (getOffsetX() - startX + 2), i, 0,
									getWidth(), 16);
							break;
						default:
							f.drawText(g, lines[j], (getOffsetX() - startX + 2), i,
									Graphics.TOP | Graphics.LEFT);
							break;
					}
				}
				return;
			// Same layout as a label, drawn with titleFont.
			case 3:
				f = titleFont;
				for (int i = getOffsetY() - startY + 2, j = 0; j < lines.length; i = i
						+ f.getLineHeight() + 2, j++) {
					switch (alignment) {
						case 1:
							// center
							f.drawAligned(g, lines[j], (getOffsetX() - startX + 2), i, 0,
									getWidth(), 8);
							break;
						case 2:
							// right
							f.drawAligned(g, lines[j], (getOffsetX() - startX + 2), i, 0,
									getWidth(), 4);
							break;
						case 3:
							// full width
							f.drawAligned(g, lines[j], (getOffsetX() - startX + 2), i, 0,
									getWidth(), 16);
							break;
						default:
							f.drawText(g, lines[j], (getOffsetX() - startX + 2), i,
									Graphics.TOP | Graphics.LEFT);
							break;
					}
				}
				return;
		}
	}

	/**
	 * Removes focus from the held child, gives it to the child at index, and marks the selection
	 * held. index must be a valid child index.
	 */
	private void select(int index) {
		if (selectedIndex > -1) {
			children[selectedIndex].focused = false;
		}
		selectedIndex = index;

		children[selectedIndex].focused = true;

		selectionActive = false;
	}

	// Returns the scroll offset to apply; a scroll step is at most 14 pixels
	public int moveSelection(boolean isBackward, int scrollY, int viewHeight) {
		// Forward branch. The result is positive, or 0 when nothing should move; scrollY itself is
		// not changed here, the caller applies the result.
		if (!isBackward) {
			if (selectedIndex == children.length - 1 && !selectionActive) {
				// We've bumped into maximum selection
				return 0;
			}
			int sc;

			// Select current element
			if (selectedIndex > -1 && selectionActive && children[selectedIndex].selectable
					&& (sc = computeScroll(children[selectedIndex], scrollY, viewHeight)) > 0) {
				if (sc <= 14) {
					select(selectedIndex);
					return sc;
				} else {
					return 14;
				}
			}
			// While a child is held and the next one is selectable, focus moves straight to it.
			// The result is its full distance into view, which may be more than 14.
			if (!selectionActive && children[selectedIndex + 1].selectable) {
				// Activate next element
				select(selectedIndex + 1);
				return computeScroll(children[selectedIndex], scrollY, viewHeight);
			}
			// Find a new element
			for (int i = selectedIndex + 1; i < children.length; i++) {
				// Only selectable children not above the view count (sc >= 0). The first one found
				// decides the outcome, and break stops the search if none of the three cases
				// apply.
				if (children[i].selectable && ((sc = computeScroll(children[i], scrollY, viewHeight)) >= 0)) {
					if (sc == 0) {
						// Element found
						select(i);
						return 0;
					} else if (computeScroll(children[i], scrollY + 14, viewHeight) == 0) {
						// Element becomes fully visible after one step
						select(i);
						return 14;
					} else if (!selectionActive && computeScroll(children[selectedIndex],
							scrollY + 14, viewHeight) != 0) {
						// Current element scrolls out of view; release it
						selectionActive = true;
						return 14;
					} else {
						break;
					}
				}
			}
			// There is no valid element on next screen
			if (scrollY + viewHeight >= contentHeight) {
				// Already at the bottom
				return 0;
			}
			// If the next step would move the held child out of full view, it is released so the
			// scroll may leave it behind.
			if (selectedIndex > -1 && computeScroll(children[selectedIndex], scrollY + 14, viewHeight) != 0) {
				selectionActive = true;
			}
			// Scroll by one step
			return Math.min(14, contentHeight - scrollY - viewHeight);
		} else {
			// We are scrolling upwards
			if (selectedIndex == 0 && !selectionActive) {
				// We've bumped into minimum selection
				return 0;
			}
			int sc;

			// Select current element
			if (selectedIndex > -1 && selectionActive && children[selectedIndex].selectable
					&& (sc = computeScroll(children[selectedIndex], scrollY, viewHeight)) < 0) {

				// Mirror of the forward branch: sc is negative here, so -sc is the distance above
				// the view.
				if (-sc <= 14) {
					select(selectedIndex);
					return sc;
				} else {
					return -14;
				}
			}
			// Moves focus to the previous child when it is selectable, returning its full distance
			// into view.
			if (!selectionActive && children[selectedIndex - 1].selectable) {
				// Activate previous element
				select(selectedIndex - 1);
				return computeScroll(children[selectedIndex], scrollY, viewHeight);
			}
			// Find a new element
			for (int i = selectedIndex - 1; i > -1; i--) {
				// Looks only at selectable children not below the view (sc <= 0).
				if (children[i].selectable && ((sc = computeScroll(children[i], scrollY, viewHeight)) <= 0)) {
					if (sc == 0) {
						// Element found
						select(i);
						return 0;
					} else if (computeScroll(children[i], scrollY - 14, viewHeight) == 0) {
						// Element becomes fully visible after one step
						select(i);
						return -14;
					} else if (!selectionActive && computeScroll(children[selectedIndex],
							scrollY - 14, viewHeight) != 0) {
						// Current element scrolls out of view; release it
						selectionActive = true;
						return -14;
					} else {
						break;
					}
				}
			}
			// There is no valid element on previous screen
			if (scrollY <= 0) {
				// Already at the top
				return 0;
			}
			// The look-ahead position is clamped at 0, the same top the final step stops at.
			if (selectedIndex > -1
					&& computeScroll(children[selectedIndex], Math.max(0, scrollY
							- 14), viewHeight) != 0) {
				selectionActive = true;
			}
			// Scroll by one step
			return -Math.min(14, scrollY);
		}
	}

	/**
	 * Returns how far startY must change to show e fully: positive if its bottom is below the
	 * view, negative if its top is above, 0 if it fits. Example: offsetY 120, height 30, startY
	 * 50, height 80 gives 100 > 80, so 150 - 130 = 20. The bottom is checked first, so an element
	 * taller than the view returns a positive value.
	 */
	private int computeScroll(FormElement e, int startY, int effectiveHeight) {
		if (e.getOffsetY() - startY + e.getHeight() > effectiveHeight) {
			return e.getOffsetY() + e.getHeight() - (effectiveHeight + startY);
		}
		if (e.getOffsetY() - startY < 0) {
			return e.getOffsetY() - startY;
		}
		return 0;
	}

	// 1 = center, 2 = right, 3 = full width
	private void setAlignment(String alignmentString) {
		// null or an unknown word leaves alignment as it was, 0 by default, which paint draws
		// left-aligned.
		if (alignmentString != null) {
			if ("center".equals(alignmentString)) {
				alignment = 1;
			} else if ("right".equals(alignmentString)) {
				alignment = 2;
			} else if ("width".equals(alignmentString)) {
				alignment = 3;
			}
		}
	}

	/**
	 * The root's width and height stay 0 unless positive values are given; with height 0 the form
	 * always ends up scrollable. children has one slot per XML child, so indices match the XML
	 * order.
	 */
	public static final FormElement build(int requestedWidth, int requestedHeight, XmlNode form,
			boolean selectable, Hashtable parameters, Banner banner) {
		FormElement ret = new FormElement(0, null);
		int itemOffsetY = 0;
		int availableWidth;

		ret.banner = banner;

		if (requestedWidth > 0) {
			ret.width = requestedWidth;
		}
		if (requestedHeight > 0) {
			ret.height = requestedHeight;
		}

		XmlNode[] items = null;
		int i;
		FormElement current = null;

		items = form.getChildren();
		ret.children = new FormElement[items.length];
		// Leave room for the scroll bar
		availableWidth = ret.getWidth() - scrollThumb.getWidth();
		for (i = 0; i < items.length; i++) {
			String tmp;
			current = null;
			// Example layout: space (8), then a two-line title with line height 12 (28), puts the
			// next item at offsetY 36.
			if ("space".equals(items[i].name)) {
				current = new FormElement(6, ret);
				current.height = 8;
			} else if ("halfspace".equals(items[i].name)) {
				current = new FormElement(6, ret);
				current.height = 4;
			} else if ("separator".equals(items[i].name)) {
				current = new FormElement(1, ret);
				current.height = separatorImage.getHeight();
			} else if ("label".equals(items[i].name)) {
				current = new FormElement(2, ret);
				current.lines = wrapText(items[i].getAttribute("text"), labelFont, availableWidth);
				current.setAlignment(items[i].getAttribute("align"));
				current.height = lineBlockHeight(labelFont, current.lines, -1);
			} else if ("title".equals(items[i].name)) {
				current = new FormElement(3, ret);
				current.lines = wrapText(items[i].getAttribute("text"), titleFont, availableWidth);
				current.setAlignment(items[i].getAttribute("align"));
				current.height = lineBlockHeight(titleFont, current.lines, -1);
			} else if ("link".equals(items[i].name)) {
				current = MenuItem.create(ret, MenuItem.TYPE_LINK, selectable, availableWidth, -1,
						items[i]);
				// Links, items, services, buttons and inputs keep their first XML child as node;
				// pictures and checkboxes do not set it.
				current.node = items[i].getFirstChild();
			} else if ("item".equals(items[i].name)) {
				current = MenuItem.create(ret, MenuItem.TYPE_ITEM, selectable, availableWidth, -1,
						items[i]);
				current.node = items[i].getFirstChild();
			} else if ("service".equals(items[i].name)) {
				current = MenuItem.create(ret, MenuItem.TYPE_SERVICE, selectable, availableWidth, -1,
						items[i]);
				current.node = items[i].getFirstChild();
			} else if ("picture".equals(items[i].name)) {
				current = MenuItem.create(ret, MenuItem.TYPE_PHOTO, selectable, availableWidth, -1,
						items[i]);
			} else if ("checkbox".equals(items[i].name)) {
				// Copies the current value for the checkbox's name from parameters into the XML
				// node before CheckBoxItem reads it, so parameters must not be null.
				XmlNode n = items[i];
				n.setAttribute("value", (String) parameters.get(n.getAttribute("name")));
				current = CheckBoxItem.create(ret, availableWidth, -1, n);
			} else if ("button".equals(items[i].name)) {
				current = MenuItem.create(ret, MenuItem.TYPE_BUTTON, selectable, availableWidth, -1,
						items[i]);
				current.node = items[i].getFirstChild();
			} else if ("input".equals(items[i].name)) {
				current = TextFieldItem.create(ret, availableWidth, -1, items[i]);
				current.node = items[i].getFirstChild();
			} else if ("note".equals(items[i].name)) {
				// Notes are drawn centred, one icon high
				current = new FormElement(4, ret);
				current.lines = new String[1];
				current.lines[0] = items[i].getAttribute("text");
				current.height = MenuItem.normalIcon.getHeight();
			} else {
				// Unknown tags become empty placeholders that take no room
				current = new FormElement(5, ret);
				current.height = 0;
				ret.children[i] = current;
				continue;
			}
			// Stacks the element below the previous one and sizes it to the narrowed width.
			// Unknown tags skip this, so they keep offset and width 0.
			ret.contentHeight += current.height;
			current.offsetY = itemOffsetY;
			current.width = availableWidth;
			itemOffsetY += current.height;
			ret.children[i] = current;

			// Only non-blank ids are registered, under the untrimmed value. A repeated id keeps
			// the later element, since Hashtable.put replaces.
			if (((tmp = items[i].getAttribute("id")) != null) && !"".equals(tmp.trim())) {
				if (ret.elementsById == null) {
					ret.elementsById = new Hashtable(1);
				}
				ret.elementsById.put(tmp, current);
			}
		}
		// Strictly less: content exactly as tall as the form still counts as scrollable.
		if (ret.contentHeight < ret.getHeight()) {
			// Everything fits: no scroll bar, children take the full width
			for (i = 0; i < ret.children.length; i++) {
				ret.children[i].width = ret.getWidth();
			}
			ret.scrollable = false;
		} else {
			ret.scrollable = true;
		}
		return ret;
	}

	/**
	 * Breaks text at newlines and, where a line grows too wide, at its last space, cutting a word
	 * only when there is no usable space. null gives a single empty line.
	 */
	public final static String[] wrapText(String text, BitmapFont f, int width) {
		if (text == null) {
			return new String[]{""};
		}
		width -= 4;

		Vector lines = new Vector();
		int lastWhiteSpace = 0;
		int currentPosition = 0;
		// Estimates characters per line from the widest common glyph. Overflow is only tested on
		// reaching a space, newline or the end, since other characters always pass the first
		// clause.
		int charWidth = f.measure("W");
		int charactersPerLine = width / charWidth;
		int length = text.length();

		for (int i = 0; i <= length; i++) {
			if ((i != length && text.charAt(i) != '\n' && text.charAt(i) != ' ')
					|| (i - currentPosition) <= charactersPerLine
					|| f.measure(text.substring(currentPosition, i)) <= width) {
				// Each newline ends a line; an empty line is kept as "", so blank lines in the
				// text survive.
				if (i == length || text.charAt(i) == '\n') {
					if (currentPosition != i) {
						lines.addElement(text.substring(currentPosition, i));
					}else{
						lines.addElement("");
					}
					currentPosition = i + 1;
				} else if (text.charAt(i) == ' ') {
					lastWhiteSpace = i;
				}
			} else if (currentPosition < (lastWhiteSpace - 1)) {
				// Break at the last space
				lines.addElement(text.substring(currentPosition, lastWhiteSpace));
				currentPosition = lastWhiteSpace + 1;
				i = currentPosition;
			} else {
				// No usable space: cut the word
				lines.addElement(text.substring(currentPosition, currentPosition
						+ charactersPerLine));
				currentPosition = currentPosition + charactersPerLine;
				i = currentPosition;
			}
		}
		if (lines.isEmpty()) {
			return new String[]{""};
		} else {
			String[] ret = new String[lines.size()];
			for (int i = 0; i < ret.length; i++) {
				ret[i] = (String) lines.elementAt(i);
			}
			return ret;
		}
	}

	public XmlNode getNode() {
		return node;
	}

	/**
	 * Reports -1 while the selection is released or the banner is being dragged, so banner must be
	 * set.
	 */
	public final int getSelectedIndex() {
		if (selectionActive || banner.dragging) {
			return -1;
		} else {
			return selectedIndex;
		}
	}

	public final FormElement[] getChildren() {
		return children;
	}

	/**
	 * Unknown keys fall back to the "default" colour.
	 */
	public static final int getColor(String key) {
		String tmp;

		if ((tmp = (String) iconColors.get(key)) == null) {
			tmp = (String) iconColors.get("default");
		}
		return Integer.parseInt(tmp);
	}

	public final int getHeight() {
		return height;
	}

	/**
	 * A numLines below 0 or not below the array length means all lines. Example: 3 lines of height
	 * 12 give (12+2)*3 = 42.
	 */
	public static final int lineBlockHeight(BitmapFont f, String[] lines, int numLines) {
		numLines = (numLines < lines.length) && (numLines >= 0) ? numLines : lines.length;
		return (f.getLineHeight() + 2) * numLines;
	}

	/**
	 * Without a cache it loads "/data/<name>.png" from the resources; with one it only looks in
	 * the cache, giving null for a missing name. Any exception is printed and gives null.
	 */
	public static final Image loadImage(String name, Hashtable cache) {
		try {
			if (cache == null) {
				return Image.createImage(new StringBuffer().append("/data/").append(name).append(
						".png").toString());
			} else {
				return (Image) cache.get(name);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Returns the toString of the element registered under id, or "" when the form, its id table
	 * or the id is missing.
	 */
	public static final String getElementText(FormElement form, String id) {
		String ret = null;
		if (form != null && form.elementsById != null) {
			Object element = form.elementsById.get(id);
			if (element != null) {
				ret = element.toString();
			}
		}
		if (ret == null) {
			return "";
		} else {
			return ret;
		}
	}

	public final int getWidth() {
		return width;
	}

	public final int getOffsetX() {
		return offsetX;
	}

	public final int getOffsetY() {
		return offsetY;
	}
}
