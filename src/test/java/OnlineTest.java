import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import javax.microedition.media.PlayerListener;

import components.CheckBoxItem;
import components.MenuItem;
import components.TextFieldItem;

/** The jobs of a MIDlet that reaches the content server's stand-in; each test starts on the main page. */
public class OnlineTest {

	@BeforeClass
	public static void startPhone() throws Exception {
		Phone.start(true);
	}

	/**
	 * Resets both settings and returns to the main page, so no test depends on what an earlier one
	 * left behind.
	 */
	@Before
	public void home() throws Exception {
		PageView.params.put("preview", "0");
		PageView.params.put("erotic", "0");
		if (!"Портал".equals(Phone.page().title)) Phone.run("<server url=\"main\"/>");
		Phone.shows("Портал");
	}

	@Test
	public void mainPageComesFromServer() {
		// This is the query the server stub printed for the main page.
		assertTrue(Phone.printed().contains("content server: <query url=\"\" type=\"content\" style=\"main\" audio=\"1\">"));
		assertEquals("1", PageView.params.get("gprs"));
		assertEquals(1, Application.state);
	}

	@Test
	public void linkOpensServerPageAndSoftKeyReturns() throws Exception {
		PageView main = Phone.page();
		int history = PageView.history.size();
		Phone.open("<server url=\"actions\"");
		PageView actions = Phone.shows("Действия");
		// Opening a page pushes one history entry, and going back pops it.
		assertSame(main, actions.backPage);
		assertEquals(history + 1, PageView.history.size());
		Phone.back();
		assertSame(main, Phone.shows("Портал"));
		assertEquals(history, PageView.history.size());
	}

	@Test
	public void rightAndLeftPageTheList() throws Exception {
		Phone.open("<server url=\"catalog\"");
		PageView first = Phone.shows("Каталог");
		Phone.press(Phone.RIGHT);
		Phone.waitFor(() -> Phone.page().page == 2);
		assertSame(first, Phone.page().leftPage);
		Phone.press(Phone.LEFT);
		Phone.waitFor(() -> Phone.page() == first);
	}

	@Test
	public void bannerTakesFocusRotatesAndOpensShownLink() throws Exception {
		// Up moves the focus onto the banner, after which no form element is selected.
		for (int i = 0; i < 5 && !Phone.page().banner.dragging; i++) Phone.press(Phone.UP);
		assertTrue(Phone.page().banner.dragging);
		assertEquals(-1, Phone.page().form.getSelectedIndex());
		MenuItem shown = Phone.page().banner.getSelected();
		Phone.press(Phone.RIGHT);
		assertNotSame(shown, Phone.page().banner.getSelected());
		// The url is read after rotating, so the expected page follows the link that is shown.
		String url = Phone.page().banner.getNode().getAttribute("url");
		Phone.select();
		Phone.shows("catalog".equals(url) ? "Каталог" : "Действия");
	}

	@Test
	public void checkboxTogglesItsSetting() throws Exception {
		Phone.focus("CheckBoxItem");
		Phone.select();
		assertEquals("1", PageView.params.get("preview"));
		Phone.select();
		assertEquals("0", PageView.params.get("preview"));
	}

	@Test
	public void inputTakesDigitsAndTemplateReadsIt() throws Exception {
		Phone.open("<server url=\"actions\"");
		Phone.shows("Действия");
		TextFieldItem input = (TextFieldItem) Phone.focus("TextFieldItem");
		// '*' is not taken, leaving only the digits.
		for (int key : new int[] {'0', '6', '1', '1', '9', '*'}) Phone.press(key);
		assertEquals("0611", input.getText());
		Phone.open("<template name=\"sendsms\"");
		Phone.shows("SMS");
		assertEquals("0611", Phone.focus("<sms").getNode().getAttribute("url"));
	}

	@Test
	public void templateRunsItsEmbeddedActionAndEroticNeedsTheSetting() throws Exception {
		Phone.open("<server url=\"actions\"");
		Phone.shows("Действия");
		Phone.open("<template name=\"confirm\"");
		Phone.shows("Подтверждение");
		assertEquals("http://127.0.0.1:18080/wap", Phone.focus("<wap").getNode().getAttribute("url"));
		Phone.back();
		Phone.shows("Действия");
		// Without the setting, the erotic template stops at its own page.
		Phone.open("<template name=\"erotic\"");
		Phone.shows("18+");
		Phone.back();
		Phone.shows("Действия");
		PageView.params.put("erotic", "1");
		Phone.open("<template name=\"erotic\"");
		Phone.shows("Каталог");
	}

	@Test
	public void smsIsSentAndConfirmed() throws Exception {
		Phone.open("<server url=\"actions\"");
		PageView actions = Phone.shows("Действия");
		Phone.open("<sms");
		PageView ok = Phone.shows("SMS");
		assertEquals("Сообщение на номер 0611 отправлено.", Phone.text(ok.form.getChildren()[0]));
		assertTrue(Phone.printed().contains("SMS to sms://0611: HELLO"));
		// a temporary page is replaced by the next one, not stacked
		int history = PageView.history.size();
		Phone.run("<server url=\"catalog\"/>");
		assertSame(actions, Phone.shows("Каталог").backPage);
		assertEquals(history, PageView.history.size());
	}

	@Test
	public void smsToAnEmptyNumberShowsTheFailPage() throws Exception {
		Phone.open("<server url=\"actions\"");
		Phone.shows("Действия");
		Phone.open("<template name=\"sendsms\"");
		PageView confirm = Phone.shows("SMS");
		Phone.open("<sms");
		Phone.waitFor(() -> Phone.page() != confirm);
		// The empty number leaves a double space, and nothing is printed as sent.
		assertEquals("Не удалось отправить на номер  текст: Привет", Phone.text(Phone.shows("SMS").form.getChildren()[0]));
		assertFalse(Phone.printed().contains("SMS to sms://:"));
	}

	@Test
	public void wapAndDialAreHandedToThePhone() throws Exception {
		Phone.open("<server url=\"actions\"");
		Phone.shows("Действия");
		Phone.open("<wap");
		Phone.open("<ivr");
		// Both URLs must reach the emulator's platform-request messages.
		Phone.waitFor(() -> Phone.messages.contains("MIDlet requests that the device handle the following URL: http://127.0.0.1:18080/wap")
				&& Phone.messages.contains("MIDlet requests that the device handle the following URL: tel:0611"));
	}

	@Test
	public void audioEndsOnMediaPage() throws Exception {
		Phone.open("<server url=\"actions\"");
		Phone.shows("Действия");
		Phone.open("<audio");
		Phone.shows("Звук");
	}

	@Test
	public void previewsLoadThumbnails() throws Exception {
		// a clip that has played to its end no longer holds the downloads back
		ContentLoader.mediaPlaying = true;
		// With downloads free, turning previews on lets the catalogue fetch thumbnails.
		new AudioPlayer().playerUpdate(null, PlayerListener.END_OF_MEDIA, null);
		Phone.focus("CheckBoxItem");
		Phone.select();
		Phone.open("<server url=\"catalog\"");
		Phone.shows("Каталог");
		MenuItem item = (MenuItem) Phone.page().form.getChildren()[1];
		Phone.waitFor(() -> Phone.field(MenuItem.class, "thumbnail", item) != null);
		assertTrue(Phone.printed().contains("content server: GET /thumb.png -> thumb.png"));
	}

	@Test
	public void settingFileRmsListAndSequenceActions() throws Exception {
		Phone.open("<server url=\"actions\"");
		Phone.shows("Действия");
		Phone.open("<setting");
		assertEquals("1", PageView.params.get("erotic"));
		Phone.open("<file");
		Phone.shows("Портал");
		assertEquals(null, Phone.page().returnPage);
		Phone.run("<rms storage=\"exit\"/>");
		Phone.shows("Выход");
		Phone.run("<list title=\"Список\"><label text=\"x\"/></list>");
		Phone.shows("Список");
		// The sequence runs in order, so the setting is stored before the catalogue loads.
		Phone.run("<sequence><setting id=\"preview\" value=\"1\"/><server url=\"catalog\"/></sequence>");
		Phone.shows("Каталог");
		assertEquals("1", PageView.params.get("preview"));
	}

	@Test
	public void missingPageShowsServerPage() throws Exception {
		Phone.run("<server url=\"missing\"/>");
		Phone.shows("Ошибка");
		assertTrue(Phone.printed().contains("-> missing.xml"));
	}
}
