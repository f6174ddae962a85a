import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** A MIDlet started with no content server to answer. */
public class OfflineTest {

	@BeforeClass
	public static void startPhone() throws Exception {
		Phone.start(false);
	}

	@Test
	public void firstFailureShowsErrorAndReachesLocalMain() throws Exception {
		// The first failure gives state 0 and shows the system error message.
		PageView error = Phone.shows("Нет связи");
		assertEquals(0, Application.state);
		assertTrue(Phone.text(error.form.getChildren()[0]).endsWith("Connection refused"));
		// The local main page has no page to return to.
		Phone.open("<file name=\"main\"");
		Phone.shows("Портал");
		assertNull(Phone.page().returnPage);
	}

	@Test
	public void failureAfterAnEarlierConnectionShowsGprs2() throws Exception {
		// State -1 with gprs "1" stands for an earlier connection, which changes the error text.
		Application.state = -1;
		PageView.params.put("gprs", "1");
		ContentLoader.enqueue("", "main", null, true, null);
		PageView page = ContentLoader.postQuery(ContentLoader.pendingQuery, ContentLoader.pendingQuery);
		assertTrue(Phone.text(page.form.getChildren()[0]).startsWith("Сервер сейчас недоступен: "));
		assertEquals(0, Application.state);
	}
}
