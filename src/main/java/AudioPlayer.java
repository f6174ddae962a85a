import talbeza.kxmldom.XmlNode;

import java.io.ByteArrayInputStream;
import java.util.Hashtable;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class AudioPlayer implements PlayerListener
{
	private static String supportedTypes = "";
	final static Hashtable formats = new Hashtable(7);
	
	private static Player player = null;
	private static String mimeType = null;
	
	/**
	 * Returns the MIME type for a file extension, or null when properties maps no type to it or
	 * the platform does not report that type. The lookup upper-cases the extension, so format ids
	 * must be upper case.
	 */
	private static String findContentType(String src)
	{
		String ctt;
		if (((ctt = (String) AudioPlayer.formats.get(src.toUpperCase())) == null) || "".equals(ctt))
		{ return null; }
		if (AudioPlayer.supportedTypes.indexOf(ctt + ";") == -1)
		{ return null; }
		return ctt;
	}
	
	static final void loadFormats()
	{
		try
		{
			// Builds a list with every type followed by ';', which findContentType searches for.
			String[] ctts = Manager.getSupportedContentTypes(null);
			for (int i = 0; i < ctts.length; i++)
			{ supportedTypes = supportedTypes + ctts[i] + ";"; }
			
			XmlNode node = Application.loadXml("properties");
			XmlNode[] root = node.getChildren("format");
			for (int i = 0; i < root.length; i++)
			{
				String ctt = root[i].getAttribute("id");
				AudioPlayer.formats.put(ctt, root[i].text);
			}
		}
		catch (Exception ex) { }
	}
	
	public static final boolean audioEnabled()
	{
		return true;
	}
	
    public final void playerUpdate(Player player, String event, Object eventData)
	{
		// Only END_OF_MEDIA clears mediaPlaying, and that lets ContentLoader.run resume its queued
		// downloads.
		if (PlayerListener.STOPPED.equals(event)) return;
		else if (PlayerListener.END_OF_MEDIA.equals(event)) 
		{
			ContentLoader.mediaPlaying = false;
			return;
		}
		else if (PlayerListener.STARTED.equals(event)) return;
		else if (PlayerListener.ERROR.equals(event)) return;
    }
	
	/**
	 * Reuses an existing player. The MIME type is the one set earlier by playUrl. Any failure
	 * shows the "media" page instead.
	 */
	static final PageView playBytes(PageView page, byte[] data)
	{
		try
		{
			ContentLoader.mediaPlaying = true;
			if (player == null)
			{
				ByteArrayInputStream istr = new ByteArrayInputStream(data);
				player = Manager.createPlayer(istr, mimeType);
			}
				player.addPlayerListener(new AudioPlayer());
			
				player.realize();
				player.setLoopCount(5);
				player.start();
			return null;
		}
		catch (Exception ex)
		{
			ex.printStackTrace(); ContentLoader.mediaPlaying = false;
			XmlNode node = Application.loadXml("media");
			try { return new PageView(node, page, 1); }
			catch (Exception ex2) { }
		}
		return null;
	}

	static final PageView playUrl(PageView page, String src)
	{
		// The extension is the text after the last '.'. Without a dot, the whole string is used.
		String ext = src.substring(src.lastIndexOf('.') + 1);
		mimeType = findContentType(ext);
		
		if (mimeType == null)
		{
			ContentLoader.mediaPlaying = false;
			XmlNode node = Application.loadXml("media");
			try { return new PageView(node, page, 1); }
			catch (Exception ex2) { }
			return null;	
		}
		// Passing an AudioPlayer as sender makes the loader fetch this file through audio-url.
		ContentLoader.enqueue(src, null, new AudioPlayer(), false, null);
		return null;
	}

	static final void stopPlayer()
	{
		try
		{
			// If no player exists, the resulting exception is swallowed.
			if (player.getState() != Player.CLOSED)
			{
				player.stop();
				player.close();
				player = null;
				mimeType = null;
				ContentLoader.mediaPlaying = false;
			}
		}
		catch (Exception ex) { }
	}
}
