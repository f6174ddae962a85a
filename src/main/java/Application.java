import talbeza.kxmldom.XmlNode;
import talbeza.kxmldom.XmlParser;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Enumeration;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * MIDlet entry point. The constructor merges saved and bundled settings before anything reads
 * them, then starts a second thread that runs PageView.start(false).
 */
public class Application extends MIDlet implements Runnable
{
	static Application instance;
	static int state = -1;
	
	public Application()
	{
		instance = this;
		try
		{
			XmlNode node = loadXml("properties");
			// Saved settings
			XmlNode[] nodes = node.getChildren("setting");
			for (int i = 0; i < nodes.length; i++)
			{
				String src;
				// Entries without an id are skipped.
				if ((src = nodes[i].getAttribute("id")) == null) continue;
				XmlNode rep;
				// A value saved in the record store wins. If the record is missing or has no text,
				// the declared value attribute is used, and an absent value attribute gives "".
				// Note that loadRecord itself falls back to /data/<id>.xml.
				if (((rep = loadRecord(src)) == null) || (rep.text == null))
				{
					String val = nodes[i].getAttribute("value");
					if (val != null) PageView.params.put(src, val);
					else PageView.params.put(src, "");
				}
				else PageView.params.put(src, rep.text);
			}
			// Static settings
			nodes = node.getChildren("constant");
			for (int i = 0; i < nodes.length; i++)
			{
				String src;
				if ((src = nodes[i].getAttribute("id")) == null) continue;
				String val = nodes[i].getAttribute("value");
				if (val != null) PageView.settings.put(src, val);
				else PageView.settings.put(src, "");
			}
		}
		catch (Exception ex) { ex.printStackTrace(); }
		// Must come after the constants loop, because initialize() reads content-url and audio-url
		// from PageView.settings.
		ContentLoader.initialize();
		PageView.start(true);
		Thread loader = new Thread(this);
		loader.start();
	}

	public final void destroyApp(boolean unconditional)
	{
		AudioPlayer.stopPlayer();
		try
		{
			Enumeration keys = PageView.params.keys();
			while (keys.hasMoreElements())
			{
				String key = (String) keys.nextElement();
				String val = (String) PageView.params.get(key);
				StringBuffer buff = new StringBuffer();
				buff.append("<xml>");
				// Escapes '&' and '<' so the value parses back as the text of a single <xml>
				// element in loadRecord.
				for (int i = 0; i < val.length(); i++)
				{
					char c = val.charAt(i);
					if (c == '&') buff.append("&amp;");
					else if (c == '<') buff.append("&lt;");
					else buff.append(c);
				}
				buff.append("</xml>");
				byte[] cont = buff.toString().getBytes();
				saveRecord(key, cont);
			}
		}
		catch (Exception ex) { }
	}

	/**
	 * Reads the bundled resource, e.g. "properties" is read from "/data/properties.xml". Returns
	 * null on any failure, including a missing resource.
	 */
	static final XmlNode loadXml(String src)
	{
		try
		{
			StringBuffer buff = new StringBuffer();
			buff.append("/data/").append(src).append(".xml");
			InputStream istr = instance.getClass().getResourceAsStream(buff.toString());
			try { return new XmlParser().parse(istr, true, false); }
			finally { istr.close(); }
		}
		catch (Exception ex) { ex.printStackTrace(); }
		return null;
		
	}

	static final XmlNode loadRecord(String src)
	{
		try
		{
			// With false the store is not created, so a missing store throws and the bundled XML
			// of the same name is used instead.
			RecordStore store = RecordStore.openRecordStore(src, false);
			byte[] cont = store.getRecord(1);
			ByteArrayInputStream istr = new ByteArrayInputStream(cont);
			store.closeRecordStore();
			
			return new XmlParser().parse(istr, true, false);
		}
		catch (Exception ex)
		{ ex.printStackTrace(); return loadXml(src); }
	}
	
	protected final void pauseApp()
	{
		ContentLoader.active = false;
		PageView.handleSoftKey(ContentLoader.currentScreen(), "pause");
	    this.notifyPaused();
	}
	
	public final void run()
	{
		PageView.start(false);
	}

	static final void saveRecord(String src, byte[] data)
	{
		if (data == null) return;
		RecordStore store = null;
		try
		{
			store = RecordStore.openRecordStore(src, true);
			// Each store holds one record with id 1. The first save adds it and later saves
			// overwrite it.
			if (store.getNumRecords() == 0)
			{
				store.addRecord(data, 0, data.length);
			}
			else store.setRecord(1, data, 0, data.length);
			store.closeRecordStore();
		}
		catch (Exception ex) { ex.printStackTrace(); try { store.closeRecordStore(); } catch (Exception ex2) { } }
	}

	protected final void startApp()
	{
		ContentLoader.active = true;
		PageView.handleSoftKey(ContentLoader.currentScreen(), "start");
		ContentLoader.currentScreen().setMode(1);
	}
}
