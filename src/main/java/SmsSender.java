import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import talbeza.kxmldom.XmlNode;

final class SmsSender {

	/**
	 * Sends an SMS in a background thread and then opens the success or fail
	 * page.
	 * 
	 * @param fromPage page the result page is opened from
	 * @param to destination phone number
	 * @param txt text to send
	 * @param viewId view prefix for the success and fail pages
	 * @return always null
	 */
	public final static PageView sendSmsNote(final PageView fromPage, final String to, final String txt,
			final String viewId) {
		// The caller gets null at once; the send and the move to the result page happen on the
		// thread below.
		PageView.setLoading(true, (String) PageView.settings.get("sms-note"));
		(new Thread() {
			public final void run() {
				MessageConnection conn = null;
				try {
					// send an SMS
					conn = (MessageConnection) Connector.open("sms://" + to);
					TextMessage tmsg = (TextMessage) conn.newMessage(MessageConnection.TEXT_MESSAGE);
					tmsg.setPayloadText(txt);
					conn.send(tmsg);
					conn.close();
					// display success
					XmlNode success = Application.loadXml(viewId + "-ok");
					success.replaceText("n", to, false);
					try {
						ContentLoader.navigate(new PageView(success, fromPage, 1), success);
					} catch (Exception e2) {}
				} catch (Exception e) {
					// Any exception after the send, such as from loading the ok view, also lands
					// here. conn is null if open failed, and that close error is swallowed.
					try { conn.close(); } catch (Exception e3) {}
					// fail
					XmlNode fail = Application.loadXml(viewId + "-fail");
					fail.replaceText("n", to, false);
					fail.replaceText("c", txt, false);
					try {
						ContentLoader.navigate(new PageView(fail, fromPage, 1), fail);
					} catch (Exception e2) {}
				}
			}
		}).start();
		return null;
	}

	public static final boolean isAvailable() {
		return true;
	}

}
