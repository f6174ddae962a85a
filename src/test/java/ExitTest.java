import static org.junit.Assert.*;

import java.util.Map;

import org.junit.Test;

/** Exit: the right soft key on the main page, the exit item, and the settings saved on the way out. */
public class ExitTest {

	/**
	 * Turning the preview checkbox on and then exiting must leave "1" in the stored settings.
	 */
	@Test
	public void exitStopsTheLoopsAndSavesSettings() throws Exception {
		Phone.start(true);
		Phone.shows("Портал");
		Phone.focus("CheckBoxItem");
		Phone.select();
		Phone.back();
		Phone.shows("Выход");
		Phone.open("<exit");
		Phone.waitFor(() -> !running("GameCanvas.run") && !running("ContentLoader.run"));
		assertEquals("1", Application.loadRecord("preview").text);
	}

	/**
	 * Looks at every frame of every live thread, so a loop counts as running even while it is
	 * inside another call.
	 */
	private static boolean running(String method) {
		for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet())
			for (StackTraceElement frame : thread.getValue())
				if (method.equals(frame.getClassName() + "." + frame.getMethodName())) return true;
		return false;
	}
}
