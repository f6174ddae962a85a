/*
 * Builds and runs one screen of a paged, XML-driven MIDP interface. A page made from an XML node
 * holds a banner strip above a form; it paints itself in the mode requested through
 * setModeAndTarget and turns each pending key action into a selection move or an XML action.
 * handleNode dispatches those actions to local XML, network loads, SMS, dialing, audio, stored
 * records or links to neighbouring pages. Static fields shared by every page hold the images,
 * screen size, the params and settings tables, the loading flag and the navigation history that
 * trimHistory prunes. The non-splash path of start loads the images and configuration that
 * building and painting an XML page read, so such pages can only be built after it.
 */
import components.CheckBoxItem;
import components.FormElement;
import components.MenuItem;
import components.Banner;
import components.TextFieldItem;
import font.BitmapFont;
import talbeza.kxmldom.XmlNode;

import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One instance per screen: the splash page has pageType 0 and pages built from XML have pageType
 * 1. Painting and key handling are driven from outside through paintPage, paintOverlay and
 * handleKey.
 */
public final class PageView {
    /**
     * True only when the XML gave a title; gates both the title repaint in paintOverlay and the
     * marquee in paintTitle.
     */
    private boolean titleActive;
    /**
     * Horizontal marquee offset of the title in pixels. It counts down from 0 once titlePause
     * reaches 0 and is reset to 0 after the whole padded title has scrolled out.
     */
    private int titleOffset;
    private int titleX;
    /**
     * Frames left before the title starts scrolling; it is set back to 50 every time the marquee
     * wraps.
     */
    private int titlePause;
    /**
     * Frames left before the banner auto-scroll starts. activate, a drag or a finished slide set
     * it back to 200.
     */
    private int scrollDelay;
    /**
     * Position of the banner auto-scroll slide. It starts at the banner width, counts down by one
     * per frame, and a value below 0 restarts the cycle.
     */
    private int scrollColumn;
    private int loaderDelay;
    /**
     * Frames skipped between loader animation steps, reloaded from loaderDelay after each step.
     */
    private int loaderCountdown;
    /**
     * Index into loaderFrames, or -1 for a step that draws only the box and spinner.
     */
    private int loaderFrame;
    /**
     * Screen size shared by all pages. The static initializer reads both values from
     * GameCanvas.instance, and paintPage refreshes screenHeight on every call.
     */
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Shared target of the current repaint request. A String makes paintPage draw the loading box;
     * a FormElement in mode 3 is the single element to repaint.
     */
    static Object pendingTarget;
    /**
     * Direction of the last navigation: 0 for soft keys, 1 for back, 2 for left, 3 for right. It
     * is set before navigating so that the code showing the next page can read it.
     */
    static int navDirection;
    /**
     * Runtime values keyed by name: checkbox states as "1" or "0", ids written by "setting" nodes,
     * and the "preview" and "erotic" flags read here.
     */
    static final Hashtable params;
    /**
     * Configuration strings such as "loader-y-shift" and "main-page".
     */
    static final Hashtable settings;
    static boolean loading;
    /**
     * Count of cached pages. navigate adds 1 per page it creates and trimHistory subtracts as it
     * unlinks pages; addScreenSize clamps it at 0.
     */
    private static int totalScreenSize;
    /**
     * Visited pages. The "back" action reads its last two entries, and trimHistory starts from
     * element 0.
     */
    static final Vector history;
    /**
     * Splash progress in eighths of the screen width, from 1 to 8.
     */
    static byte loadProgress;
    static Image hatImage;
    static Image buttonsImage;
    static Image logoImage;
    static Image arrowLeftImage;
    static Image arrowRightImage;
    static Image arrowUpImage;
    static Image arrowDownImage;
    static Image arrowUpDownImage;
    static Image loaderImage;
    static Image loaderSpinner;
    static Image loaderBackground;
    static Image[] loaderFrames;
    static Image splashImage;
    static Image splashBackground;
    static int backgroundColor;
    Banner banner;
    FormElement form;
    int scrollX;
    int scrollY;
    /**
     * Repaint request: 0 idle, 1 full page, 2 form only, 3 one element, 4 loading box, 5 banner
     * only. setModeAndTarget accepts a new mode only while the page is idle or when the new mode
     * is 0.
     */
    int mode;
    int pageCount;
    String title;
    /**
     * One-based page index and page count; the paging arrows appear only when pageCount is above
     * 1.
     */
    int page;
    /**
     * Server URLs of the previous and next pages, used when no cached leftPage or rightPage
     * exists.
     */
    String prevUrl;
    String nextUrl;
    /**
     * Cached neighbour pages linked as a chain. navigate reuses them directly, and trimHistory
     * breaks the links to release memory.
     */
    Object leftPage;
    Object rightPage;
    Object backPage;
    /**
     * Page that soft_B returns to; the SoftKeys constructor sets it and chooses the right label
     * from it.
     */
    PageView returnPage;
    /**
     * Key action waiting for handleKey, or -1 when none is waiting; handleKey clears it after one
     * pass.
     */
    int pendingAction;
    /**
     * Raw key code of the latest press, read by handleKey when a text field has focus.
     */
    static int keyCode;
    /**
     * Focus kind set by updateFocusState: 0 for an ordinary form item, 1 for a text field, 2 while
     * the banner is being dragged.
     */
    int inputMode;
    boolean isPreview;
    SoftKeys softKeys;
    Object parent;
    final int pageType;
    
    static PageView current;
    
    
    /**
     * Builds the splash page when xml is null; otherwise builds the title, paging, soft keys,
     * banner and form from the node. The banner and form are sized to the screen minus the top bar
     * and the bottom buttons strip.
     */
    PageView(final XmlNode xml, final PageView from, final int depth) throws Exception {
        this.banner = null;
        this.form = null;
        this.scrollX = 0;
        this.scrollY = 0;
        this.mode = 0;
        this.title = null;
        this.pageCount = 1;
        this.page = 1;
        this.prevUrl = null;
        this.nextUrl = null;
        this.pendingAction = -1;
        this.inputMode = 0;
        this.isPreview = false;
        this.titleActive = false;
        this.titleX = 0;
        this.titleOffset = 0;
        this.titlePause = 50;
        this.scrollDelay = 200;
        this.scrollColumn = 0;
        this.loaderDelay = 5;
        this.loaderCountdown = this.loaderDelay;
        this.loaderFrame = -1;
        
        if (xml == null) {
            this.pageType = 0;
        }
        else {
            this.pageType = 1;
            this.title = xml.getAttribute("title");
            this.titleActive = this.title != null;
            
            // If either "page" or "pages" is missing or not a number, both fall back to 1, so the
            // page never shows paging for half-parsed values.
            try {
                this.page = Integer.parseInt(xml.getAttribute("page"));
                this.pageCount = Integer.parseInt(xml.getAttribute("pages"));
            }
            catch (Exception ex) {
                this.page = 1;
                this.pageCount = 1;
            }
            this.prevUrl = xml.getAttribute("prev-url");
            this.nextUrl = xml.getAttribute("next-url");
            // SoftKeys also stores itself into this.softKeys and sets returnPage from `from`.
            this.softKeys = new SoftKeys(xml, from);
            
            // The banner takes the icons and color left in the FormElement statics by
            // setNextBanner for this page.
            this.banner = Banner.fromXml(PageView.screenWidth, PageView.screenHeight - (PageView.hatImage.getHeight() + PageView.buttonsImage.getHeight()), xml, FormElement.nextBannerIcon, FormElement.nextBannerStartIcon, FormElement.nextBannerEndIcon, FormElement.nextBannerColor);
            this.scrollColumn = this.banner.getWidth();
            // The handoff values are cleared right after use, so the next page built does not
            // inherit them by accident.
            FormElement.nextBannerStartIcon = null;
            FormElement.nextBannerEndIcon = null;
            FormElement.nextBannerIcon = null;
            FormElement.nextBannerColor = -1;
            
            // The form height also subtracts the banner height. For example, with a 320-pixel
            // screen, a 20-pixel bar, a 20-pixel buttons strip and a 30-pixel banner, the form
            // gets 250 pixels.
            this.form = FormElement.build(PageView.screenWidth, PageView.screenHeight - (PageView.hatImage.getHeight() + PageView.buttonsImage.getHeight()) - this.banner.getHeight(), xml, this.softKeys.bold, PageView.params, this.banner);
            
            // Settles the first selection. The form is moved backward from scroll 0, and when that
            // reports a positive scroll delta it is moved forward with the delta applied.
            // updateFocusState then reads the resulting selection.
            int delta = this.form.moveSelection(false, this.scrollY, this.form.getHeight());
            if (delta > 0) {
                this.form.moveSelection(true, this.scrollY + delta, this.form.getHeight());
            }
            updateFocusState();
        }
    }
    
    /**
     * Starts loading the images of all items when previews are enabled.
     */
    final void applyPreview() {
        final boolean preview = "1".equals(PageView.params.get("preview"));
        if (preview) {
            this.isPreview = true;
            if (this.banner.bannerType == 22) {
                final MenuItem[] items = this.banner.getItems();
                for (int i = 0; i < items.length; ++i) {
                    if (!items[i].isLoaded()) {
                        ContentLoader.enqueue(items[i].getUrl(), null, items[i], false, this);
                    }
                }
            }
            final FormElement[] children = this.form.getChildren();
            for (int j = 0; j < children.length; ++j) {
                if (children[j] instanceof MenuItem) {
                    final MenuItem item = (MenuItem)children[j];
                    if (!item.isLoaded()) {
                        ContentLoader.enqueue(item.getUrl(), null, item, false, this);
                    }
                }
            }
        }
    }
    
    /**
     * Draws the animated parts: scrolling title, banner auto-scroll and the loader indicator.
     */
    final void paintOverlay(final Graphics recievedGraphics) {
        if (!PageView.loading && this.title != null && this.titleActive) {
            final int barHeight = PageView.hatImage.getHeight();
            recievedGraphics.setClip(this.titleX, 0, PageView.screenWidth, barHeight);
            // Anchor 20 is Graphics.TOP|LEFT; the tiles repeat across the bar until they pass the
            // screen width.
            for (int tx = this.titleX; tx < PageView.screenWidth; tx += PageView.hatImage.getWidth()) {
                recievedGraphics.drawImage(PageView.hatImage, tx, 0, 20);
            }
            paintTitle(recievedGraphics);
        }
        if (!PageView.loading && this.banner != null && this.banner.bannerType == 22) {
            // Auto-scroll runs only for a visible banner with items that the user is not dragging.
            // While the user drags, the timer and slide position stay reset.
            if (this.banner.getHeight() > 0 && this.banner.getItemCount() > 0 && !this.banner.dragging) {
                if (this.scrollDelay <= 0) {
                    // The slide has run past 0, so the cycle restarts with a fresh 200-frame delay
                    // and nothing is drawn this frame.
                    if (this.scrollColumn < 0) {
                        this.scrollDelay = 200;
                        this.scrollColumn = this.banner.getWidth();
                        return;
                    }
                    else {
                        // At the start of a slide the banner selection is first moved forward. The
                        // paint offset scrollColumn - width then runs from -1 down to -width; for
                        // a 240-pixel banner that is -1 through -240 over 240 frames.
                        if (this.scrollColumn == this.banner.getWidth()) {
                            this.banner.moveSelection(true, 0, 0);
                            --this.scrollColumn;
                        }
                        recievedGraphics.translate(0, PageView.hatImage.getHeight());
                        recievedGraphics.setClip(0, 0, this.banner.getWidth(), this.banner.getHeight());
                        this.banner.paint(recievedGraphics, this.scrollColumn - this.banner.getWidth(), 0);
                        // Translating by the negated current translation returns the origin to
                        // (0,0) whatever was applied before.
                        recievedGraphics.translate(-recievedGraphics.getTranslateX(), -recievedGraphics.getTranslateY());
                        recievedGraphics.setClip(0, 0, PageView.screenWidth, PageView.screenHeight);
                        --this.scrollColumn;
                    }
                }
                else {
                    --this.scrollDelay;
                }
            }
            else if (this.banner.dragging) {
                this.scrollDelay = 200;
                this.scrollColumn = this.banner.getWidth();
            }
        }
        if (this.pageType != 0 && PageView.loading) {
            if (this.loaderCountdown <= 0) {
                this.loaderCountdown = this.loaderDelay;
                // The box is twice as wide as the background tile is tall and is centred. The
                // subtraction binds tighter than >>, so with a width of 240 and a tile height of
                // 30 the clip starts at x = 90 and is 60 pixels wide.
                final int loaderClipWidth = PageView.loaderBackground.getHeight() * 2;
                recievedGraphics.setClip(PageView.screenWidth - loaderClipWidth >> 1, recievedGraphics.getClipY(), loaderClipWidth, recievedGraphics.getClipHeight());
                recievedGraphics.setColor(MenuItem.borderColor);
                recievedGraphics.drawRect(recievedGraphics.getClipX(), (PageView.screenHeight >> 1) - (PageView.loaderBackground.getHeight() >> 1) - 1, recievedGraphics.getClipWidth() - 1, PageView.loaderBackground.getHeight() + 1);
                // The loop runs one tile past the clip edge so that the last partial tile also
                // covers the box.
                for (int tx2 = recievedGraphics.getClipX() + 1; tx2 < recievedGraphics.getClipX() + recievedGraphics.getClipWidth() + PageView.loaderBackground.getWidth(); tx2 += PageView.loaderBackground.getWidth()) {
                    recievedGraphics.drawImage(PageView.loaderBackground, tx2, (PageView.screenHeight >> 1) - (PageView.loaderBackground.getHeight() >> 1), 20);
                }
                recievedGraphics.setClip(0, 0, PageView.screenWidth, PageView.screenHeight);
                recievedGraphics.drawImage(PageView.loaderSpinner, PageView.screenWidth >> 1, PageView.screenHeight >> 1, 3);
                // A step with loaderFrame -1 only shows the box and spinner, then advances to
                // frame 0. Frames 0, 1 and 2 follow, and the index then wraps back to -1.
                if (this.loaderFrame == -1) {
                    ++this.loaderFrame;
                }
                else {
                    // Default vertical lift of the frame image. A numeric "loader-y-shift" setting
                    // replaces it; a missing or non-numeric value leaves 13.
                    int loaderOffset = 13;
                    try {
                        loaderOffset = Integer.parseInt((String)PageView.settings.get("loader-y-shift"));
                    }
                    catch (Exception ex) {}
                    recievedGraphics.drawImage(PageView.loaderFrames[this.loaderFrame], (PageView.screenWidth >> 1) + (PageView.loaderSpinner.getWidth() >> 1) + 2, (PageView.screenHeight >> 1) + (PageView.loaderSpinner.getHeight() >> 1) - PageView.loaderFrames[this.loaderFrame].getHeight() - loaderOffset, 20);
                    if (this.loaderFrame < PageView.loaderFrames.length - 1) {
                        ++this.loaderFrame;
                    }
                    else {
                        this.loaderFrame = -1;
                    }
                }
            }
            else {
                --this.loaderCountdown;
            }
        }
    }
    
    /**
     * Picks the icons and color for the next page from the selected item, or from the page banner.
     */
    static final void setNextBanner(final FormElement selected, final PageView fallback) {
        FormElement.nextBannerIcon = null;
        FormElement.nextBannerColor = -1;
        if (selected != null && selected instanceof MenuItem) {
            FormElement.nextBannerStartIcon = ((MenuItem)selected).getImage(0);
            FormElement.nextBannerEndIcon = ((MenuItem)selected).getImage(1);
            FormElement.nextBannerIcon = ((MenuItem)selected).getImage(2);
            FormElement.nextBannerColor = ((MenuItem)selected).getIconColor();
        }
        if (FormElement.nextBannerIcon == null) {
            FormElement.nextBannerStartIcon = fallback.banner.getImage(0);
            FormElement.nextBannerEndIcon = fallback.banner.getImage(1);
            FormElement.nextBannerIcon = fallback.banner.getImage(2);
            FormElement.nextBannerColor = fallback.banner.getBackgroundColor();
        }
    }
    
    /**
     * Sets inputMode from the current focus: a dragged banner wins, then a TextFieldItem
     * selection. With no selection (index -1) and no drag, inputMode keeps its previous value.
     */
    private void updateFocusState() {
        if (this.banner.dragging) {
            this.inputMode = 2;
            return;
        }
        if (this.form.getSelectedIndex() > -1) {
            final FormElement selectedElement = this.form.getChildren()[this.form.getSelectedIndex()];
            if (selectedElement instanceof TextFieldItem) {
                this.inputMode = 1;
                return;
            }
            this.inputMode = 0;
        }
    }
    
    /**
     * Adjusts the cached-page counter by size, which may be negative, clamps it at 0, and prints
     * the new total to the console.
     */
    static final void addScreenSize(final int size) {
        PageView.totalScreenSize += size;
        if (PageView.totalScreenSize < 0) {
            PageView.totalScreenSize = 0;
        }
        System.out.println(new StringBuffer().append("TOTAL SCREEN SIZE:").append(PageView.totalScreenSize).toString());
    }
    
    /**
     * Runs whenever the page takes a soft key action. The ContentLoader.enqueue call with a null
     * URL and true flag is the same call used to stop loading elsewhere in this class. It then
     * stops audio and restarts the banner auto-scroll timer from its full width.
     */
    final void activate() {
        ContentLoader.enqueue(null, null, null, true, null);
        AudioPlayer.stopPlayer();
        this.scrollDelay = 200;
        if (this.banner != null) {
            this.scrollColumn = this.banner.getWidth();
        }
    }
    
    /**
     * Paints according to pageType and mode. The splash page draws a tiled background, the centred
     * splash image and the progress bar. XML pages draw only the parts the current mode asks for,
     * in a fixed order: chrome, banner, form, single element, loading box.
     */
    final void paintPage(final Graphics targetGraphics) {
        PageView.screenHeight = GameCanvas.instance.getHeight();
        switch (this.pageType) {
            case 0: {
                // 16777215 is 0xFFFFFF, white, filled under the background tiles.
                targetGraphics.setColor(16777215);
                targetGraphics.fillRect(0, 0, 500, 500);
                // Both loops run one tile past the screen edge so that partial tiles cover the
                // right and bottom borders.
                for (int bgY = 0; bgY < PageView.screenHeight + PageView.splashBackground.getHeight(); bgY += PageView.splashBackground.getHeight()) {
                    for (int bgX = 0; bgX < PageView.screenWidth + PageView.splashBackground.getWidth(); bgX += PageView.splashBackground.getWidth()) {
                        targetGraphics.drawImage(PageView.splashBackground, bgX, bgY, 20);
                    }
                }
                targetGraphics.drawImage(PageView.splashImage, PageView.screenWidth / 2, PageView.screenHeight / 2, 3);
                if (PageView.loadProgress > 0) {
                    // The progress bar width is width × progress / 8. With a 240-pixel screen,
                    // step 3 gives 90 pixels and step 8 fills the full width; the clip cuts the
                    // last loader tile.
                    final int loadClip = PageView.screenWidth * PageView.loadProgress >> 3;
                    targetGraphics.setClip(0, 0, loadClip, PageView.screenHeight);
                    for (int lx = 0; lx < loadClip; lx += PageView.loaderImage.getWidth()) {
                        targetGraphics.drawImage(PageView.loaderImage, lx, PageView.screenHeight - PageView.loaderImage.getHeight(), 20);
                    }
                    // Returning here leaves the clip narrowed to the progress bar; the bar is the
                    // last thing drawn on the splash.
                    return;
                }
                break;
            }
            case 1:
            case 2: {
                // Mode 1 redraws the static chrome: the background, the top bar with the centred
                // logo, the bottom strip with the soft key labels, and either the page counter or
                // the up/down arrows.
                if (this.mode == 1) {
                    targetGraphics.setColor(PageView.backgroundColor);
                    targetGraphics.fillRect(0, 0, PageView.screenWidth, PageView.screenHeight);
                    for (int hx = 0; hx < PageView.screenWidth; hx += PageView.hatImage.getWidth()) {
                        targetGraphics.drawImage(PageView.hatImage, hx, 0, 20);
                    }
                    targetGraphics.drawImage(PageView.logoImage, PageView.screenWidth / 2, PageView.hatImage.getHeight() / 2, 3);
                    for (int bx = 0; bx < PageView.screenWidth; bx += PageView.buttonsImage.getWidth()) {
                        targetGraphics.drawImage(PageView.buttonsImage, bx, PageView.screenHeight - PageView.buttonsImage.getHeight(), 20);
                    }
                    if (this.softKeys.leftLabel != null) {
                        FormElement.titleFont.drawStyled(targetGraphics, this.softKeys.leftLabel, 2, PageView.screenHeight - (PageView.buttonsImage.getHeight() >> 1) - (FormElement.titleFont.getLineHeight() >> 1) - 1, 0, 20);
                    }
                    if (this.softKeys.rightLabel != null) {
                        // Anchor 24 is TOP|RIGHT, so the right label ends 4 pixels before the
                        // screen edge.
                        FormElement.titleFont.drawStyled(targetGraphics, this.softKeys.rightLabel, PageView.screenWidth - 4, PageView.screenHeight - (PageView.buttonsImage.getHeight() >> 1) - (FormElement.titleFont.getLineHeight() >> 1) - 1, 0, 24);
                    }
                    if (this.pageCount > 1) {
                        final String pageLabel = new StringBuffer().append(this.page).append("/").append(this.pageCount).toString();
                        // The counter group is the label plus two arrows plus 4 pixels, centred.
                        // For example, a 20-pixel label with 5-pixel arrows gives 34 pixels; on a
                        // 240-pixel screen the left arrow sits at 103 and the right one at 133.
                        final int pageWidth = FormElement.titleFont.measure(pageLabel) + PageView.arrowLeftImage.getWidth() * 2 + 4;
                        final int pageStartX = (PageView.screenWidth >> 1) - (pageWidth >> 1);
                        targetGraphics.drawImage(PageView.arrowLeftImage, pageStartX, PageView.screenHeight - (PageView.buttonsImage.getHeight() >> 1) - (PageView.arrowLeftImage.getHeight() >> 1), 20);
                        FormElement.titleFont.drawText(targetGraphics, pageLabel, (PageView.screenWidth >> 1) - (FormElement.titleFont.measure(pageLabel) >> 1), PageView.screenHeight - (PageView.buttonsImage.getHeight() >> 1) - (FormElement.titleFont.getLineHeight() >> 1) - 1, 20);
                        targetGraphics.drawImage(PageView.arrowRightImage, (PageView.screenWidth >> 1) + (pageWidth >> 1) - PageView.arrowRightImage.getWidth() + 1, PageView.screenHeight - (PageView.buttonsImage.getHeight() >> 1) - (PageView.arrowLeftImage.getHeight() >> 1), 20);
                        targetGraphics.drawImage(PageView.arrowUpImage, (PageView.screenWidth >> 1) - (PageView.arrowUpImage.getWidth() >> 1), PageView.screenHeight - PageView.buttonsImage.getHeight(), 20);
                        targetGraphics.drawImage(PageView.arrowDownImage, (PageView.screenWidth >> 1) - (PageView.arrowDownImage.getWidth() >> 1), PageView.screenHeight - PageView.arrowDownImage.getHeight(), 20);
                    }
                    else {
                        targetGraphics.drawImage(PageView.arrowUpDownImage, (PageView.screenWidth >> 1) - (PageView.arrowUpDownImage.getWidth() >> 1), PageView.screenHeight - (PageView.buttonsImage.getHeight() >> 1) - (PageView.arrowUpDownImage.getHeight() >> 1), 20);
                    }
                }
                // Once the auto-scroll delay has expired and no drag is active, paintOverlay draws
                // the sliding banner. Otherwise the banner is drawn still at offset 0 under the
                // top bar.
                if (this.mode == 1 || this.mode == 5) {
                    if (this.banner.getHeight() > 0) {
                        if (this.scrollDelay <= 0 && !this.banner.dragging) {
                            paintOverlay(targetGraphics);
                        }
                        else {
                            targetGraphics.translate(0, PageView.hatImage.getHeight());
                            targetGraphics.setClip(0, 0, this.banner.getWidth(), this.banner.getHeight());
                            this.banner.paint(targetGraphics, 0, 0);
                            targetGraphics.translate(-targetGraphics.getTranslateX(), -targetGraphics.getTranslateY());
                            targetGraphics.setClip(0, 0, PageView.screenWidth, PageView.screenHeight);
                        }
                    }
                }
                if (this.mode == 1 || this.mode == 2) {
                    // The form starts under the top bar and overlaps the banner's last row by one
                    // pixel when a banner is shown.
                    targetGraphics.translate(0, PageView.hatImage.getHeight() + ((this.banner.getHeight() > 0) ? (this.banner.getHeight() - 1) : 0));
                    targetGraphics.setClip(0, 0, this.form.getWidth(), this.form.getHeight());
                    this.form.paint(targetGraphics, this.scrollX, this.scrollY);
                    targetGraphics.translate(-targetGraphics.getTranslateX(), -targetGraphics.getTranslateY());
                    targetGraphics.setClip(0, 0, PageView.screenWidth, PageView.screenHeight);
                }
                // Mode 3 repaints one element. A FormElement in pendingTarget is drawn if it
                // belongs to this form; otherwise the selected child is drawn. A scrollable form
                // clips to the element's width instead of the form's.
                if (this.mode == 3) {
                    if (PageView.pendingTarget != null) {
                        if (((FormElement)PageView.pendingTarget).parent == this.form) {
                            targetGraphics.translate(0, PageView.hatImage.getHeight() + ((this.banner.getHeight() > 0) ? (this.banner.getHeight() - 1) : 0));
                            final FormElement d1 = (FormElement)PageView.pendingTarget;
                            targetGraphics.setClip(0, 0, this.form.scrollable ? d1.getWidth() : this.form.getWidth(), this.form.getHeight());
                            d1.paint(targetGraphics, this.scrollX, this.scrollY);
                            targetGraphics.translate(-targetGraphics.getTranslateX(), -targetGraphics.getTranslateY());
                            targetGraphics.setClip(0, 0, PageView.screenWidth, PageView.screenHeight);
                        }
                    }
                    else if (this.form.getSelectedIndex() > -1) {
                        targetGraphics.translate(0, PageView.hatImage.getHeight() + ((this.banner.getHeight() > 0) ? (this.banner.getHeight() - 1) : 0));
                        final FormElement d2 = this.form.getChildren()[this.form.getSelectedIndex()];
                        targetGraphics.setClip(0, 0, this.form.scrollable ? d2.getWidth() : this.form.getWidth(), this.form.getHeight());
                        d2.paint(targetGraphics, this.scrollX, this.scrollY);
                        targetGraphics.translate(-targetGraphics.getTranslateX(), -targetGraphics.getTranslateY());
                        targetGraphics.setClip(0, 0, PageView.screenWidth, PageView.screenHeight);
                    }
                }
                // Only modes 4 and 1 fall through to the loading box; every other mode ends here.
                if (this.mode != 4) {
                    if (this.mode != 1) {
                        break;
                    }
                }
                // loading box, shown while a message is pending
                if (PageView.pendingTarget == null) {
                    return;
                }
                if (!(PageView.pendingTarget instanceof String)) {
                    return;
                }
                // The box matches the one in paintOverlay but with a clip one pixel larger each
                // way, and here it draws only the spinner, not the animated frames.
                final int loaderClipWidth = PageView.loaderBackground.getHeight() * 2;
                targetGraphics.setClip(PageView.screenWidth - loaderClipWidth >> 1, targetGraphics.getClipY(), loaderClipWidth + 1, targetGraphics.getClipHeight() + 1);
                targetGraphics.setColor(MenuItem.borderColor);
                targetGraphics.drawRect(targetGraphics.getClipX(), (PageView.screenHeight >> 1) - (PageView.loaderBackground.getHeight() >> 1) - 1, targetGraphics.getClipWidth() - 1, PageView.loaderBackground.getHeight() + 1);
                for (int tx = targetGraphics.getClipX() + 1; tx < targetGraphics.getClipX() + targetGraphics.getClipWidth() + PageView.loaderBackground.getWidth(); tx += PageView.loaderBackground.getWidth()) {
                    targetGraphics.drawImage(PageView.loaderBackground, tx, (PageView.screenHeight >> 1) - (PageView.loaderBackground.getHeight() >> 1), 20);
                }
                targetGraphics.setClip(0, 0, PageView.screenWidth, PageView.screenHeight);
                targetGraphics.drawImage(PageView.loaderSpinner, PageView.screenWidth >> 1, PageView.screenHeight >> 1, 3);
                break;
            }
        }
    }
    
    /**
     * Draws the title as a marquee that restarts after a pause.
     */
    final void paintTitle(final Graphics canvasGraphics) {
        if (this.title != null && this.titleActive) {
            final int barHeight = PageView.hatImage.getHeight();
            final int titleBlockWidth = PageView.screenWidth - this.titleX - 2;
            final String paddedTitle = new StringBuffer().append(this.title).append("   ").toString();
            final int titleWidth = FormElement.titleFont.measure(paddedTitle);
            final int titleDrawX = this.titleX + this.titleOffset;
            canvasGraphics.setClip(this.titleX, 0, titleBlockWidth, barHeight);
            FormElement.titleFont.drawText(canvasGraphics, paddedTitle, titleDrawX, (barHeight >> 1) - (FormElement.titleFont.getLineHeight() >> 1), 6);
            if (this.titlePause <= 0) {
                final int secondX = this.titleOffset + titleWidth;
                if (secondX < titleBlockWidth) {
                    FormElement.titleFont.drawText(canvasGraphics, paddedTitle, this.titleX + secondX, (barHeight >> 1) - (FormElement.titleFont.getLineHeight() >> 1), 6);
                }
                --this.titleOffset;
                if (this.titleOffset + titleWidth < 0) {
                    this.titleOffset = 0;
                    this.titlePause = 50;
                }
            }
            else {
                --this.titlePause;
            }
            canvasGraphics.setClip(0, 0, PageView.screenWidth, PageView.screenHeight);
        }
    }
    
    /**
     * True when no repaint request is pending, which is the condition setModeAndTarget uses to
     * accept a new mode.
     */
    final boolean isIdle() {
        return this.mode <= 0;
    }
    
    /**
     * Opens a target. A cached PageView is shown as is. Otherwise the history is trimmed first; an
     * XmlNode becomes a new page, and a String becomes either a local page or a server request.
     * Exceptions while building a page are swallowed, so a failure leaves the current page in
     * place. A null target only runs trimHistory.
     */
    private static void navigate(final Object target, final PageView sourcePage) {
        if (target instanceof PageView) {
            ContentLoader.navigate((PageView)target, null);
            return;
        }
        trimHistory();
        if (target instanceof XmlNode) {
            final XmlNode xmlContent = (XmlNode)target;
            try {
                final PageView destinationPage = new PageView(xmlContent, sourcePage, 1);
                ContentLoader.navigate(destinationPage, target);
                // Each newly created page counts toward the cache total that trimHistory checks.
                addScreenSize(1);
            }
            catch (Exception ex) {}
            return;
        }
        if (target instanceof String) {
            String url = (String)target;
            if (url.startsWith("herocraft://")) {
                try {
                    url = url.substring(url.indexOf("//") + 2);
                    final XmlNode localPageXml = Application.loadXml(url);
                    if (localPageXml != null) {
                        final PageView localPage = new PageView(localPageXml, sourcePage, 1);
                        ContentLoader.navigate(localPage, target);
                        addScreenSize(1);
                    }
                }
                catch (Exception ex2) {}
                return;
            }
            // Any other URL goes to ContentLoader as a network request and also counts as one more
            // cached page.
            ContentLoader.enqueue(url, null, null, true, null);
            addScreenSize(1);
        }
    }
    
    /**
     * Reads the named images packed in /data/lite.named.
     */
    public static final Hashtable loadImages() {
        DataInputStream istr = null;
        final Hashtable images = new Hashtable();
        int count = -1;
        try {
            istr = new DataInputStream(Application.instance.getClass().getResourceAsStream("/data/lite.named"));
            count = istr.readShort();
            for (int i = 0; i < count; ++i) {
                final String name = istr.readUTF();
                final int length = istr.readShort();
                final byte[] data = new byte[length];
                istr.readFully(data);
                images.put(name, Image.createImage(data, 0, length));
                // Runs a collection after each image, keeping at most one raw byte array in use at
                // a time.
                System.gc();
            }
            return images;
        }
        catch (Exception ex) {
            return images;
        }
        finally {
            try { istr.close(); } catch (Exception ex) { }
        }
    }
    
    /**
     * Runs the action described by an XML node.
     */
    static final void handleNode(final XmlNode target, final PageView sourcePage, final Object callbackData) {
        if (target != null) {
            try {
                if ("server".equals(target.name)) {
                    // A server request replaces the page flow, so the history is trimmed before
                    // the URL is queued.
                    trimHistory();
                    ContentLoader.enqueue(target.getAttribute("url"), null, null, true, null);
                    return;
                }
                if ("sms".equals(target.name)) {
                    if (SmsSender.isAvailable()) {
                        String message = null;
                        // When "msg" is missing the message defaults to "sms".
                        if ((message = target.getAttribute("msg")) == null) {
                            message = "sms";
                        }
                        
                        // Fills the "l" placeholder with an application property before the SMS is
                        // sent.
                        target.replaceText("l", Application.instance.getAppProperty("X-MIDlet-Caturl"), false);
                        SmsSender.sendSmsNote(sourcePage, target.getAttribute("url"), target.getAttribute("text"), message);
                        return;
                    }
                    // Without SMS support a local "sms" page is shown instead, with "n" and "c"
                    // filled from the node's url and text.
                    final XmlNode smsStub = Application.loadXml("sms");
                    smsStub.replaceText("n", target.getAttribute("url"), true);
                    smsStub.replaceText("c", target.getAttribute("text"), true);
                    handleNode(smsStub, sourcePage, callbackData);
                    return;
                }
                else if ("file".equals(target.name)) {
                    final XmlNode fileNode = Application.loadXml(target.getAttribute("name"));
                    if (fileNode != null) {
                        handleNode(fileNode, sourcePage, callbackData);
                    }
                    return;
                }
                else if ("wap".equals(target.name)) {
                    // With platform support the URL opens on the device; otherwise a local "wap"
                    // page is shown with "l" set to the URL.
                    if (PlatformLauncher.isPlatformSupported()) {
                        ContentLoader.navigate(PlatformLauncher.openPlatformUrl(sourcePage, target.getAttribute("url")), callbackData);
                        return;
                    }
                    final XmlNode wapStub = Application.loadXml("wap");
                    wapStub.replaceText("l", target.getAttribute("url"), true);
                    handleNode(wapStub, sourcePage, callbackData);
                    return;
                }
                else if ("ivr".equals(target.name)) {
                    // Same pattern for a call: dial when supported, else show a local "ivr" page
                    // with "n" set to the number.
                    if (PhoneDialer.isDialSupported()) {
                        ContentLoader.navigate(PhoneDialer.dialPhone(sourcePage, target.getAttribute("url")), callbackData);
                        return;
                    }
                    final XmlNode dialerStub = Application.loadXml("ivr");
                    dialerStub.replaceText("n", target.getAttribute("url"), true);
                    handleNode(dialerStub, sourcePage, callbackData);
                    return;
                }
                else if ("setting".equals(target.name)) {
                    // Hashtable.put throws on a null key or value, so a missing id or value ends
                    // in the outer catch, which prints the exception.
                    PageView.params.put(target.getAttribute("id"), target.getAttribute("value"));
                    return;
                }
                else if ("template".equals(target.name)) {
                    try {
                        // A template with this name is gated by the params flag. "1" runs the
                        // node's first child; any other value shows the local "ero" page. When the
                        // flag is absent, the name is loaded like any other template.
                        if ("erotic".equals(target.getAttribute("name")) && PageView.params.get("erotic") != null) {
                            if ("1".equals(PageView.params.get("erotic"))) {
                                if (target.getFirstChild() != null) {
                                    handleNode(target.getFirstChild(), sourcePage, callbackData);
                                }
                                return;
                            }
                            final XmlNode blockedContent = Application.loadXml("ero");
                            handleNode(blockedContent, sourcePage, callbackData);
                            return;
                        }
                        else {
                            final XmlNode templateNode = Application.loadXml(target.getAttribute("name"));
                            if (target.getFirstChild() != null) {
                                // A "template-getbyid" child fills the template's
                                // "template-action" placeholder with the text of the form element
                                // that has that id. Any other child is put in place of that
                                // placeholder as a node. A template with no child runs nothing.
                                if ("template-getbyid".equals(target.getFirstChild().name)) {
                                    templateNode.replaceText("template-action", FormElement.getElementText(sourcePage.form, target.getFirstChild().getAttribute("id")), true);
                                    handleNode(templateNode, sourcePage, callbackData);
                                    return;
                                }
                                final XmlNode embeddedAction = target.getFirstChild();
                                final XmlNode templateWithAction = templateNode.replaceChild("template-action", embeddedAction);
                                handleNode(templateWithAction, sourcePage, callbackData);
                            }
                            return;
                        }
                    }
                    catch (Exception ex2) {
                        return;
                    }
                }
                else if ("audio".equals(target.name)) {
                    if (AudioPlayer.audioEnabled()) {
                        ContentLoader.navigate(AudioPlayer.playUrl(sourcePage, target.getAttribute("url")), callbackData);
                        return;
                    }
                    // Without audio support the local "media" page is shown.
                    final XmlNode mediaFallback = Application.loadXml("media");
                    handleNode(mediaFallback, sourcePage, callbackData);
                    return;
                }
                else if ("rms".equals(target.name)) {
                    // Runs an action stored in a record store under the given name, if it exists.
                    final XmlNode persistedNode = Application.loadRecord(target.getAttribute("storage"));
                    if (persistedNode != null) {
                        handleNode(persistedNode, sourcePage, callbackData);
                    }
                    return;
                }
                else if ("list".equals(target.name)) {
                    // A "list" node is itself the content of the next page, so it is built
                    // directly from the node.
                    trimHistory();
                    final PageView listedPage = new PageView(target, sourcePage, 1);
                    ContentLoader.navigate(listedPage, callbackData);
                    return;
                }
                else if ("back".equals(target.name)) {
                    // "back" prefers the page's own backPage, then the history entry before the
                    // last, then the first one. With three pages in history it opens element 1;
                    // with one it opens element 0.
                    PageView.navDirection = 1;
                    if (sourcePage.backPage != null) {
                        navigate(sourcePage.backPage, sourcePage);
                    }
                    else if (PageView.history.size() > 1) {
                        navigate(PageView.history.elementAt(PageView.history.size() - 2), sourcePage);
                    }
                    else {
                        navigate(PageView.history.elementAt(0), sourcePage);
                    }
                    return;
                }
                else if ("left".equals(target.name)) {
                    // Paging left needs page > 1 and either a cached leftPage, which is preferred,
                    // or a prevUrl.
                    if (sourcePage.page > 1 && (sourcePage.prevUrl != null || sourcePage.leftPage != null)) {
                        PageView.navDirection = 2;
                        if (sourcePage.leftPage != null) {
                            navigate(sourcePage.leftPage, sourcePage);
                        }
                        else {
                            navigate(sourcePage.prevUrl, sourcePage);
                        }
                    }
                    return;
                }
                else if ("right".equals(target.name)) {
                    // Paging right needs page < pageCount and either a cached rightPage, which is
                    // preferred, or a nextUrl.
                    if (sourcePage.page < sourcePage.pageCount && (sourcePage.nextUrl != null || sourcePage.rightPage != null)) {
                        PageView.navDirection = 3;
                        if (sourcePage.rightPage != null) {
                            navigate(sourcePage.rightPage, sourcePage);
                        }
                        else {
                            navigate(sourcePage.nextUrl, sourcePage);
                        }
                    }
                    return;
                }
                else if ("exit".equals(target.name)) {
                    ContentLoader.enqueue(null, null, null, true, null);
                    sourcePage.activate();
                    // Raises ContentLoader's stop flag after clearing its queue and resetting this
                    // page.
                    ContentLoader.stopRequested = true;
                    return;
                }
                else if ("sequence".equals(target.name)) {
                    // Runs each child in order. Every child runs in its own recursive call with
                    // its own catch, so a failing child does not stop the ones after it.
                    for (int i = 0; i < target.getChildren().length; ++i) {
                        final XmlNode child = target.getChildren()[i];
                        handleNode(child, sourcePage, callbackData);
                    }
                }
                return;
            }
            catch (Exception exception) {
                exception.printStackTrace();
            }
        }
    }
    
    /**
     * Handles the two soft keys. soft_B goes back to returnPage, or runs the local "exit" XML with
     * the default banner color when no return page exists. soft_A acts on the selected form item,
     * or on the banner when it is dragged and nothing in the form is selected.
     */
    static final void handleSoftKey(final PageView actionScreen, final String keyName) {
        // Soft key actions count as direction 0, whichever page they open.
        PageView.navDirection = 0;
        if ("soft_B".equals(keyName)) {
            ContentLoader.enqueue(null, null, null, true, null);
            actionScreen.activate();
            if (actionScreen.returnPage != null) {
                handleNode(new XmlNode("back"), actionScreen, null);
            }
            else {
                PageView.navDirection = 0;
                FormElement.nextBannerStartIcon = null;
                FormElement.nextBannerEndIcon = null;
                FormElement.nextBannerIcon = null;
                FormElement.nextBannerColor = FormElement.getColor("default");
                final XmlNode exitNode = Application.loadXml("exit");
                handleNode(exitNode, actionScreen, exitNode);
            }
            return;
        }
        if ("soft_A".equals(keyName)) {
            actionScreen.activate();
            if (actionScreen.form.getSelectedIndex() > -1) {
                final FormElement selectedFormItem = actionScreen.form.getChildren()[actionScreen.form.getSelectedIndex()];
                if (selectedFormItem instanceof CheckBoxItem) {
                    final CheckBoxItem checkBox = (CheckBoxItem)selectedFormItem;
                    // A checkbox never navigates: its new state is stored in params under its name
                    // as "1" or "0", and only that element is repainted.
                    final boolean checkedNow = checkBox.toggle();
                    PageView.params.put(checkBox.name, checkedNow ? "1" : "0");
                    actionScreen.setMode(3);
                }
                else {
                    final XmlNode pendingAction = selectedFormItem.getNode();
                    if (pendingAction != null) {
                        // Before running an item's action, its icons are handed to the page that
                        // the action may build.
                        setNextBanner(selectedFormItem, actionScreen);
                        handleNode(pendingAction, actionScreen, pendingAction);
                    }
                }
            }
            else {
                final XmlNode dragNode;
                if (actionScreen.banner.dragging && (dragNode = actionScreen.banner.getNode()) != null) {
                    setNextBanner(actionScreen.banner.getSelected(), actionScreen);
                    handleNode(dragNode, actionScreen, dragNode);
                }
            }
        }
    }
    
    /**
     * Acts only on a change of state. Starting to load sets the flag and, when a message is given,
     * requests the mode 4 loading box on the current screen. Stopping clears the flag and the
     * pending target. Repeated calls with the same state do nothing.
     */
    static final void setLoading(final boolean isLoading, final String loadMessage) {
        if (isLoading && !PageView.loading) {
            PageView.loading = true;
            if (loadMessage != null) {
                ContentLoader.currentScreen().setModeAndTarget(4, loadMessage);
            }
        }
        else if (!isLoading && PageView.loading) {
            PageView.loading = false;
            PageView.pendingTarget = null;
        }
    }
    
    /**
     * Stores the splash step, requests a full repaint and pauses the caller for 200 ms between
     * steps.
     */
    final void setLoadProgress(final int progress) {
        PageView.loadProgress = (byte)progress;
        setMode(1);
        try {
            Thread.sleep(200L);
        }
        catch (Exception ex) {}
    }
    
    final void setMode(final int newMode) {
        setModeAndTarget(newMode, null);
    }
    
    /**
     * A busy page (mode above 0) ignores requests other than 0. The mode and pendingTarget change
     * together, so a rejected request also leaves the target unchanged.
     */
    final void setModeAndTarget(final int newMode, final Object target) {
        if (this.isIdle() || newMode == 0) {
            this.mode = newMode;
            PageView.pendingTarget = target;
        }
    }
    
    /**
     * Shows the splash screen, or loads fonts, images and settings and opens the main page.
     */
    static final void start(final boolean isSplash) {
        
        if (isSplash) {
            final Thread renderThread = new Thread(GameCanvas.instance);
            renderThread.start();
            Display.getDisplay(Application.instance).setCurrent(GameCanvas.instance);
            ContentLoader.currentScreen().setLoadProgress(1);
            return;
        }
        
        try {
            FormElement.labelFont = new BitmapFont("/data/regBlack.png", "/data/regBlack.bin");
            FormElement.smallFont = new BitmapFont("/data/regWhite.png", "/data/regWhite.bin");
            FormElement.titleFont = new BitmapFont("/data/boldBlack.png", "/data/boldBlack.bin");
            FormElement.alternateFont = new BitmapFont("/data/boldWhite.png", "/data/boldWhite.bin");
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        ContentLoader.currentScreen().setLoadProgress(3);
        final Hashtable imageTable = loadImages();
        PageView.hatImage = FormElement.loadImage("imgHat", imageTable);
        PageView.buttonsImage = FormElement.loadImage("imgButtons", imageTable);
        PageView.logoImage = FormElement.loadImage("imgLogo", imageTable);
        FormElement.scrollTrack = FormElement.loadImage("scrollFon", imageTable);
        FormElement.scrollThumb = FormElement.loadImage("scrollBegunok", imageTable);
        MenuItem.activeTile = FormElement.loadImage("imgSelector_A", imageTable);
        MenuItem.tileImage = FormElement.loadImage("imgSelector_P", imageTable);
        FormElement.separatorImage = FormElement.loadImage("separator", imageTable);
        PageView.arrowUpDownImage = FormElement.loadImage("arrowUpDwn", imageTable);
        MenuItem.selectedIcon = FormElement.loadImage("but_A", imageTable);
        MenuItem.normalIcon = FormElement.loadImage("but_P", imageTable);
        MenuItem.bottomEdgeImage = FormElement.loadImage("banHor", imageTable);
        MenuItem.topEdgeImage = FormElement.loadImage("banVert", imageTable);
        Banner.leftCap = FormElement.loadImage("banLeft", imageTable);
        Banner.rightCap = FormElement.loadImage("banRight", imageTable);
        PageView.arrowLeftImage = FormElement.loadImage("arrSmallLeft", imageTable);
        PageView.arrowRightImage = FormElement.loadImage("arrSmallRight", imageTable);
        PageView.arrowUpImage = FormElement.loadImage("arrSmallUp", imageTable);
        PageView.arrowDownImage = FormElement.loadImage("arrSmallDwn", imageTable);
        CheckBoxItem.offIcon = FormElement.loadImage("imgBox_P", imageTable);
        CheckBoxItem.onIcon = FormElement.loadImage("imgBox_A", imageTable);
        TextFieldItem.middleTile = FormElement.loadImage("inputMid", imageTable);
        TextFieldItem.leftCap = FormElement.loadImage("inputLeft", imageTable);
        TextFieldItem.rightCap = FormElement.loadImage("inputRight", imageTable);
        TextFieldItem.focusedMiddleTile = FormElement.loadImage("inputMid_A", imageTable);
        TextFieldItem.focusedLeftCap = FormElement.loadImage("inputLeft_A", imageTable);
        TextFieldItem.focusedRightCap = FormElement.loadImage("inputRight_A", imageTable);
        MenuItem.activeDefaultImage = FormElement.loadImage("iconsNoimg_A", imageTable);
        MenuItem.defaultImage = FormElement.loadImage("iconsNoimg_P", imageTable);
        MenuItem.dividerImage = FormElement.loadImage("iconsNoimg_C", imageTable);
        FormElement.arrowImage = FormElement.loadImage("imgTime", imageTable);
        
        PageView.loaderBackground = FormElement.loadImage("loaderPodlozhka", imageTable);
        PageView.loaderSpinner = FormElement.loadImage("loaderZagr", imageTable);
        // Fills the three-slot array created by the static initializer; paintOverlay cycles
        // through exactly these frames.
        PageView.loaderFrames[0] = FormElement.loadImage("loader1", imageTable);
        PageView.loaderFrames[1] = FormElement.loadImage("loader2", imageTable);
        PageView.loaderFrames[2] = FormElement.loadImage("loader3", imageTable);
        final XmlNode setupData = Application.loadXml("graphics");
        MenuItem.margin = Integer.parseInt(setupData.getAttribute("iconSize"));
        MenuItem.thumbWidth = Integer.parseInt(setupData.getAttribute("pictureSize"));
        // Thumbnails are square, so their height copies the width.
        MenuItem.thumbHeight = MenuItem.thumbWidth;
        MenuItem.fontColor = Integer.parseInt(setupData.getAttribute("title-color"));
        FormElement.focusColor = Integer.parseInt(setupData.getAttribute("cursor-color"));
        Integer.parseInt(setupData.getAttribute("title-color"));
        Banner.defaultBackgroundColor = Integer.parseInt(setupData.getAttribute("banner-color"));
        MenuItem.borderColor = Integer.parseInt(setupData.getAttribute("border-color"));
        PageView.backgroundColor = Integer.parseInt(setupData.getAttribute("background-color"));
        // The form uses the same background color as the page chrome.
        FormElement.backgroundColor = PageView.backgroundColor;
        PageView.settings.put("loader-y-shift", setupData.getAttribute("loader-y-shift"));
        final XmlNode keyData = Application.loadXml("keyboard");
        GameCanvas.softKeyLeft = Integer.parseInt(keyData.getAttribute("LEFT_SOFT"));
        GameCanvas.softKeyRight = Integer.parseInt(keyData.getAttribute("RIGHT_SOFT"));
        GameCanvas.softKeyLeft2 = Integer.parseInt(keyData.getAttribute("LEFT_SOFT2"));
        GameCanvas.softKeyRight2 = Integer.parseInt(keyData.getAttribute("RIGHT_SOFT2"));
        ContentLoader.currentScreen().setLoadProgress(6);
        PageView mainScreen = null;
        
        if (PageView.settings.get("main-page") != null) {
            // Runs the "main" query synchronously: postQuery returns the built page or null. The
            // loader is stopped again right after.
            ContentLoader.enqueue("", "main", null, true, null);
            mainScreen = ContentLoader.postQuery(ContentLoader.pendingQuery, ContentLoader.pendingQuery);
            ContentLoader.enqueue(null, null, null, true, null);
            // State -1 at this point sets state 1, loads audio formats and starts the loader
            // thread. The page is then shown and becomes the root of the history and of
            // trimHistory's walk.
            if (Application.state == -1 && mainScreen != null) {
                Application.state = 1;
                AudioPlayer.loadFormats();
                ContentLoader.currentScreen().setLoadProgress(8);
                new Thread(ContentLoader.initialize()).start();
                ContentLoader.navigate(mainScreen, null);
                PageView.history.addElement(ContentLoader.currentScreen());
                PageView.current = ContentLoader.currentScreen();
            }
            else if (mainScreen != null) {
                Application.state = 0;
                ContentLoader.currentScreen().setLoadProgress(8);
                ContentLoader.navigate(mainScreen, null);
            }
        }
        // Falls back to the local "main" XML when no server page was built, including when no
        // "main-page" setting exists.
        if (Application.state == -1 || mainScreen == null) {
            ContentLoader.currentScreen().setLoadProgress(8);
            try {
                Application.state = 0;
                final XmlNode introNode = Application.loadXml("main");
                final PageView introScreen = new PageView(introNode, null, 1);
                ContentLoader.navigate(introScreen, null);
            }
            catch (Exception ex2) {
                ex2.printStackTrace();
            }
        }
    }
    
    /**
     * Drops links to cached pages once too many are kept.
     */
    static final void trimHistory() {
        if (Application.state != 1 || PageView.totalScreenSize < 30) {
            System.gc();
            return;
        }
        PageView screen = PageView.current;
        // When current is still the history root, the walk moves to the root's parent; without one
        // there is nothing to drop.
        if (PageView.current == PageView.history.elementAt(0)) {
            if (((PageView)PageView.history.elementAt(0)).parent == null) {
                return;
            }
            screen = (PageView.current = (PageView)((PageView)PageView.history.elementAt(0)).parent);
        }
        if (PageView.current.rightPage != null) {
            // When current is on screen or the walk's page has a parent, the whole chain to the
            // right is cut off, subtracting 1 for each linked page. Otherwise only the current
            // page is dropped from the chain's left end, and current advances one step right.
            if (PageView.current == ContentLoader.currentScreen() || screen.parent != null) {
                screen = (PageView)screen.rightPage;
                PageView.current.rightPage = null;
                addScreenSize(-1);
                while (screen.rightPage != null) {
                    addScreenSize(-1);
                    screen = (PageView)screen.rightPage;
                }
            }
            else {
                ((PageView)PageView.current.rightPage).leftPage = null;
                PageView.current = (PageView)PageView.current.rightPage;
                addScreenSize(-1);
            }
        }
        else if (PageView.current != ContentLoader.currentScreen() && screen.parent != null) {
            ((PageView)PageView.current.parent).backPage = null;
            screen = (PageView.current = (PageView)PageView.current.parent);
            // Clears backPage along the whole right chain, so none of those pages keeps a link
            // back to the dropped page.
            while (screen.rightPage != null) {
                ((PageView)screen.rightPage).backPage = null;
                screen = (PageView)screen.rightPage;
            }
            addScreenSize(-1);
        }
        System.gc();
    }
    
    /**
     * Processes the pending key action.
     */
    final void handleKey() {
        if (this.pendingAction != -1) {
            boolean softKey = false;
            switch (this.pageType) {
                case 1:
                case 2: {
                    switch (this.pendingAction) {
                        case -2: {
                            // Digits are appended and '*' deletes. Other keys change nothing, but
                            // the field is still repainted in mode 3.
                            if (this.inputMode == 1) {
                                final TextFieldItem textField = (TextFieldItem)this.form.getChildren()[this.form.getSelectedIndex()];
                                switch (PageView.keyCode) {
                                    case Canvas.KEY_NUM0: {
                                        textField.appendChar('0');
                                        break;
                                    }
                                    case Canvas.KEY_NUM1: {
                                        textField.appendChar('1');
                                        break;
                                    }
                                    case Canvas.KEY_NUM2: {
                                        textField.appendChar('2');
                                        break;
                                    }
                                    case Canvas.KEY_NUM3: {
                                        textField.appendChar('3');
                                        break;
                                    }
                                    case Canvas.KEY_NUM4: {
                                        textField.appendChar('4');
                                        break;
                                    }
                                    case Canvas.KEY_NUM5: {
                                        textField.appendChar('5');
                                        break;
                                    }
                                    case Canvas.KEY_NUM6: {
                                        textField.appendChar('6');
                                        break;
                                    }
                                    case Canvas.KEY_NUM7: {
                                        textField.appendChar('7');
                                        break;
                                    }
                                    case Canvas.KEY_NUM8: {
                                        textField.appendChar('8');
                                        break;
                                    }
                                    case Canvas.KEY_NUM9: {
                                        textField.appendChar('9');
                                        break;
                                    }
                                    case Canvas.KEY_STAR: {
                                        textField.deleteChar();
                                        break;
                                    }
                                }
                                this.setMode(3);
                                break;
                            }
                            break;
                        }
                        case 0: {
                            // While the banner is dragged, horizontal keys move the banner
                            // selection and repaint only the banner. Otherwise they page through
                            // the "right" or "left" node.
                            if (this.banner.dragging) {
                                this.banner.moveSelection(true, 0, 0);
                                this.setMode(5);
                                break;
                            }
                            if (this.page < this.pageCount && this.nextUrl != null) {
                                // A null target makes navigate only run trimHistory before the
                                // page change.
                                navigate(null, this);
                                handleNode(new XmlNode("right"), this, null);
                                break;
                            }
                            break;
                        }
                        case 1: {
                            if (this.banner.dragging) {
                                this.banner.moveSelection(false, 0, 0);
                                this.setMode(5);
                                break;
                            }
                            if (this.page > 1 && this.prevUrl != null) {
                                navigate(null, this);
                                handleNode(new XmlNode("left"), this, null);
                                break;
                            }
                            break;
                        }
                        case 2: {
                            if (!this.banner.dragging) {
                                final int selectedIndex = this.form.getSelectedIndex();
                                final int scrollDelta = this.form.moveSelection(true, this.scrollY, this.form.getHeight());
                                // If moving forward changed neither the scroll nor the selection,
                                // focus passes to a visible type-22 banner by starting a drag.
                                // scrollY is kept at 0 or above.
                                if (scrollDelta != 0 || selectedIndex != this.form.getSelectedIndex()) {
                                    this.scrollY += scrollDelta;
                                    this.scrollY = Math.max(this.scrollY, 0);
                                    this.updateFocusState();
                                    this.setMode(1);
                                    break;
                                }
                                if (this.banner.getHeight() > 0 && this.banner.bannerType == 22) {
                                    this.banner.dragging = true;
                                    this.updateFocusState();
                                    this.setMode(1);
                                    break;
                                }
                            }
                            break;
                        }
                        case 3: {
                            // The first press releases banner focus back to the form; only a later
                            // press moves the form selection.
                            if (this.banner.dragging) {
                                this.banner.dragging = false;
                                this.updateFocusState();
                                this.setMode(1);
                                break;
                            }
                            final int scrollDelta = this.form.moveSelection(false, this.scrollY, this.form.getHeight());
                            this.scrollY += scrollDelta;
                            this.updateFocusState();
                            this.setMode(1);
                            break;
                        }
                        // Codes not handled above fall through to the soft key switch, where only
                        // 4 and 5 act.
                        default: {
                            softKey = true;
                            break;
                        }
                    }
                    break;
                }
                default: {
                    softKey = true;
                    break;
                }
            }
            if (softKey) {
                switch (this.pendingAction) {
                    case 4: {
                        handleSoftKey(this, "soft_A");
                        break;
                    }
                    case 5: {
                        handleSoftKey(this, "soft_B");
                        break;
                    }
                }
            }
            this.pendingAction = -1;
        }
    }
    
    static {
        // Loads only the splash images here; the rest come from start. GameCanvas.instance must
        // exist before this class initializes, because the screen size is read from it.
        PageView.splashBackground = FormElement.loadImage("imgSplashfon", null);
        PageView.splashImage = FormElement.loadImage("imgSplash", null);
        PageView.loaderImage = FormElement.loadImage("imgLoader", null);
        PageView.loaderFrames = new Image[3];
        PageView.loadProgress = 0;
        PageView.screenWidth = GameCanvas.instance.getWidth();
        PageView.screenHeight = GameCanvas.instance.getHeight();
        PageView.pendingTarget = null;
        PageView.navDirection = 0;
        params = new Hashtable(6);
        settings = new Hashtable(2);
        PageView.loading = false;
        PageView.totalScreenSize = 0;
        history = new Vector(1);
    }
    
    /**
     * Soft key labels and style flags of a page.
     */
    class SoftKeys
    {
        String leftLabel;
        String rightLabel;
        /**
         * "bold" is passed to FormElement.build; "temporary" makes pages opened from this one skip
         * it when going back.
         */
        boolean bold;
        boolean temporary;
        
        /**
         * Reads the "style" attribute, where a missing style counts as empty. The left label is
         * set unless the style contains "text". returnPage is `from`, or `from`'s own returnPage
         * when `from` is temporary, or null for a "start" style. The right label is set in
         * finally, so it matches returnPage even if parsing fails.
         */
        SoftKeys(final XmlNode n, final PageView from) {
            this.leftLabel = null;
            this.rightLabel = null;
            this.bold = false;
            this.temporary = false;
            PageView.this.softKeys = this;
            String style = n.getAttribute("style");
            try {
                PageView.this.returnPage = from;
                this.leftLabel = "выбрать";
                if (style == null) {
                    style = "";
                }
                if (style.indexOf("bold") > -1) {
                    this.bold = true;
                }
                if (style.indexOf("temporary") > -1) {
                    this.temporary = true;
                }
                if (style.indexOf("text") > -1) {
                    this.leftLabel = null;
                }
                if (from != null && from.softKeys != null && from.softKeys.temporary) {
                    PageView.this.returnPage = from.returnPage;
                }
                if (style.indexOf("start") > -1) {
                    PageView.this.returnPage = null;
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            finally {
                // One fixed label when there is a page to return to and another when soft_B will
                // run the exit action instead.
                this.rightLabel = ((PageView.this.returnPage != null) ? "назад" : "выход");
            }
        }
    }
}
