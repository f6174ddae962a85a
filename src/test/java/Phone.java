import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Vector;

import components.FormElement;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;

/** Runs the MIDlet in-process under MicroEmulator's Headless, presses its keys and reads what it shows and prints. */
final class Phone {

	/**
	 * The negative key codes the canvas receives for the arrow keys.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

	private static final ByteArrayOutputStream printed = new ByteArrayOutputStream();
	static final Vector messages = new Vector();

	static void start(boolean withServer) throws Exception {
		final PrintStream console = System.out;
		// Copies everything printed to both the console and a buffer that tests search.
		System.setOut(new PrintStream(new OutputStream() {
			public synchronized void write(byte[] b, int off, int len) {
				console.write(b, off, len);
				printed.write(b, off, len);
			}

			public void write(int b) {
				// Single bytes go through the array form, so both copies get every byte.
				write(new byte[] {(byte) b}, 0, 1);
			}
		}, true));
		// Keeps emulator messages, such as platform requests, for assertions.
		Message.addListener((level, title, text, error) -> messages.addElement(text));
		if (withServer) ContentServer.start(new File("stubs/server"));
		// A daemon thread, so the JVM can exit when the tests end. Application is the MIDlet that
		// is run.
		Thread phone = new Thread(() -> Headless.main(new String[] {"--usesystemclassloader", "--impl", "SmsRadio", "Application"}));
		phone.setDaemon(true);
		phone.start();
		// Returns once the first page of type 1 is shown and loading has finished.
		waitFor(() -> page().pageType == 1 && !PageView.loading);
	}

	static String printed() {
		synchronized (printed) {
			return new String(printed.toByteArray());
		}
	}

	interface Condition {
		boolean holds() throws Exception;
	}

	static void waitFor(Condition condition) throws Exception {
		// Gives up after 20 s, polling every 20 ms. The error names the page shown.
		long end = System.currentTimeMillis() + 20000;
		while (!holds(condition)) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out on " + page().title);
			Thread.sleep(20);
		}
	}

	/**
	 * An exception, e.g. no page yet, counts as not yet true.
	 */
	private static boolean holds(Condition condition) {
		try {
			return condition.holds();
		} catch (Exception e) {
			return false;
		}
	}

	static PageView page() {
		return ContentLoader.currentScreen();
	}

	/** Waits until the page with this title is shown and takes keys. */
	static PageView shows(String title) throws Exception {
		waitFor(() -> title.equals(page().title) && !PageView.loading && page().pendingAction == -1);
		return page();
	}

	/** Presses a key once the page takes keys, and waits until the render loop has handled it. */
	static void press(int code) throws Exception {
		waitFor(() -> !PageView.loading && page().pendingAction == -1);
		PageView before = page();
		GameCanvas.instance.keyPressed(code);
		// Waits on the page held before the press, because the press may replace the page.
		waitFor(() -> before.pendingAction == -1);
	}

	static void select() throws Exception {
		press(GameCanvas.softKeyLeft);
	}

	static void back() throws Exception {
		press(GameCanvas.softKeyRight);
	}

	static FormElement selected() {
		int index = page().form.getSelectedIndex();
		return index < 0 ? null : page().form.getChildren()[index];
	}

	/** Moves the focus down to the first form element whose action, or class name, starts with the given text. */
	static FormElement focus(String action) throws Exception {
		// At most 40 presses down before giving up.
		for (int i = 0; i < 40; i++) {
			FormElement element = selected();
			if (element != null && (element.getClass().getSimpleName().startsWith(action)
					|| element.getNode() != null && element.getNode().toString().startsWith(action)))
				return element;
			press(DOWN);
		}
		throw new AssertionError("no " + action + " on " + page().title);
	}

	/** The lines a label, title or note shows. */
	static String text(FormElement element) throws Exception {
		return String.join(" ", (String[]) field(FormElement.class, "lines", element));
	}

	static Object field(Class owner, String name, Object of) throws Exception {
		java.lang.reflect.Field field = owner.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(of);
	}

	static void open(String action) throws Exception {
		focus(action);
		select();
	}

	/** Runs an action as the page's own links do. */
	static void run(String action) throws Exception {
		// Runs the action through the same handler that links use.
		PageView.handleNode(XmlTest.parse(action), page(), null);
	}
}
