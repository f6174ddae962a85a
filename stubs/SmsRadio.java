// Stand-in for the phone's SMS radio, given to MicroEmulator with --impl SmsRadio: an "sms" connection whose
// send prints the message's address and text on standard output instead of sending it. Like a phone, it
// refuses to open an address that holds no phone number.
import java.util.Date;
import java.util.Map;

import javax.microedition.io.Connection;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.ImplementationInitialization;
import org.microemu.microedition.io.ConnectorAdapter;

public final class SmsRadio implements ImplementationInitialization {

	public void registerImplementation(Map parameters) {
		ImplFactory.registerGCF("sms", new ConnectorAdapter() {
			public Connection open(String name, int mode, boolean timeouts) {
				if (!name.matches("sms://\\+?[0-9]+")) throw new IllegalArgumentException("no phone number in " + name);
				return new SmsConnection(name);
			}
		});
	}

	public void notifyMIDletStart() {
	}

	public void notifyMIDletDestroyed() {
	}

	static final class SmsConnection implements MessageConnection {
		private final String address;

		SmsConnection(String address) {
			this.address = address;
		}

		public Message newMessage(String type) {
			return new Text(address);
		}

		public Message newMessage(String type, String to) {
			return null;
		}

		public int numberOfSegments(Message message) {
			return 0;
		}

		public Message receive() {
			return null;
		}

		public void send(Message message) {
			System.out.println("SMS to " + message.getAddress() + ": " + ((TextMessage) message).getPayloadText());
		}

		public void setMessageListener(MessageListener listener) {
		}

		public void close() {
		}
	}

	static final class Text implements TextMessage {
		private final String address;
		private String text;

		Text(String address) {
			this.address = address;
		}

		public String getAddress() {
			return address;
		}

		public void setAddress(String to) {
		}

		public Date getTimestamp() {
			return null;
		}

		public String getPayloadText() {
			return text;
		}

		public void setPayloadText(String text) {
			this.text = text;
		}
	}
}
