import talbeza.kxmldom.XmlNode;
import talbeza.kxmldom.XmlParser;
import components.MenuItem;
import components.Banner;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Background loader. It keeps at most one pending page query, plus a FIFO of image and audio URLs
 * with their targets.
 */
public final class ContentLoader implements Runnable
{
	static boolean active = false, stopRequested = false, mediaPlaying = false;
	static XmlNode pendingQuery = null, currentQuery = null;

	private static Vector pendingUrls = null, pendingData = null;
	private static String contentUrl = "", audioUrl = "";
	private static ContentLoader instance;
	
	private PageView screen;
	
	static final byte[] fetchBytes(String url, boolean useWap)
	{
		HttpConnection conn = null;
		InputStream istr = null;
		byte[] data = null;
		// Frees heap before each request.
		System.gc();
		try
		{
			System.out.println("URL: " + url);
			conn = (HttpConnection) Connector.open(url, Connector.READ_WRITE, true);
			if (useWap) conn.setRequestMethod(HttpConnection.POST);
			else conn.setRequestMethod(HttpConnection.GET);
			
			conn.setRequestProperty("Content-Type", "image/png, image/jpg, image/gif, audio/midi");
			if (Application.instance.getAppProperty("X-MIDlet-UA") != null)
			{ conn.setRequestProperty("User-Agent", Application.instance.getAppProperty("X-MIDlet-UA")); }
			conn.setRequestProperty("Accept", "*/*");
			conn.setRequestProperty("Connection", "close");
			int code = conn.getResponseCode();
			// Only 200 and 302 are accepted. A 302 is followed through its Location header by
			// recursion, with no limit on the number of redirects.
			if ((code != HttpConnection.HTTP_OK) && (code != HttpConnection.HTTP_MOVED_TEMP))
			{ throw new Exception(conn.getResponseCode() + " " + conn.getResponseMessage()); }
			
			if (code == HttpConnection.HTTP_MOVED_TEMP) return fetchBytes(conn.getHeaderField("location"), useWap);
			
			istr = conn.openInputStream();
			// Reads one byte at a time into a Vector, then copies it into an exact-size array.
			// Returns null on any failure.
			byte[] temp = new byte[1];
			Vector stor = new Vector();
			while (istr.read(temp) > -1)
			{
				stor.addElement(new Byte(temp[0]));
			}
			byte[] buff = new byte[stor.size()];
			for (int i = 0; i < stor.size(); i++)
			{
				buff[i] = ((Byte) stor.elementAt(i)).byteValue();
			}
			data = buff;
			
		}
		catch (Exception ex) { ex.printStackTrace(); }
		finally
		{
			try { if (istr != null) istr.close(); } catch (Exception ex) { }
			try { if (conn != null) conn.close(); } catch (Exception ex) { }
		}
		return data;
	}
	
	/**
	 * Returns null when sender is no longer pendingQuery, so answers to superseded queries are
	 * dropped. This is checked before the body is sent and again after the response.
	 */
	static final PageView postQuery(XmlNode query, XmlNode sender)
	{
		HttpConnection conn = null;
		OutputStream ostr = null;
		InputStream istr = null;
		byte[] data = null;
		PageView page = null;
		System.gc();
		try
		{
			conn = (HttpConnection) Connector.open(contentUrl, Connector.READ_WRITE, true);
			conn.setRequestMethod(HttpConnection.POST);
			conn.setRequestProperty("Content-Type", "image/png");
			if (Application.instance.getAppProperty("X-MIDlet-UA") != null)
			{ conn.setRequestProperty("User-Agent", Application.instance.getAppProperty("X-MIDlet-UA")); }
			conn.setRequestProperty("Accept", "*/*");
			conn.setRequestProperty("Connection", "close");
			System.out.println(query.toString());
			data = query.toString().getBytes();
			conn.setRequestProperty("Content-Length", "" + data.length);
			if (sender != pendingQuery) return null;
			ostr = conn.openDataOutputStream();
			ostr.write(data);
			ostr.close();
			ostr = null;
			
			int code = conn.getResponseCode();
			if (code != HttpConnection.HTTP_OK)
			{ throw new Exception(conn.getResponseCode() + " " + conn.getResponseMessage()); }
			
			istr = conn.openDataInputStream();
			XmlNode node = new XmlParser().parse(istr, true, false);
			System.out.println(node.toString());
			page = new PageView(node, currentScreen(), 1);
			// While state is -1, a success records gprs=1, so later failures show gprs-2 instead
			// of gprs-1.
			if (Application.state == -1)
			{
				if (!"1".equals(PageView.params.get("gprs")))
				{ PageView.params.put("gprs", "1"); }
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			// First failure: unless gprs-msg is "1", show gprs-1 or gprs-2 with the exception
			// message replacing text "w". Setting state to 0 makes enqueue ignore every later
			// request.
			if (Application.state == -1)
			{
				try
				{
					if (!"1".equals(PageView.params.get("gprs-msg")))
					{
						if ("1".equals(PageView.params.get("gprs")))
						{
							XmlNode node = Application.loadXml("gprs-2");
							node.replaceText("w", ex.getMessage(), false);
							page = new PageView(node, null, 1);
						}
						else
						{
							XmlNode node = Application.loadXml("gprs-1");
							node.replaceText("w", ex.getMessage(), false);
							page = new PageView(node, null, 1);
						}
					}
				}
				catch (Exception ex2) { ex2.printStackTrace(); }
				Application.state = 0;
			}
			else
			{
				try
				{
					XmlNode node = Application.loadXml("server");
					page = new PageView(node, currentScreen(), 1);
				}
				catch (Exception ex2) { }
			}
		}
		catch (Error err)
		{
			try
			{
				XmlNode node = Application.loadXml("memory");
				page = new PageView(node, currentScreen(), 1);
			}
			catch (Exception ex2) { }
		}
		finally
		{
			try { if (istr != null) istr.close(); } catch (Exception ex) { }
			try { if (ostr != null) ostr.close(); } catch (Exception ex) { }
			try { if (conn != null) conn.close(); } catch (Exception ex) { } 
		}
		if (sender != pendingQuery) return null;
		return page;
	}
	
	static final PageView currentScreen()
	{ return instance.screen; }
	
	/**
	 * Idempotent. Failures of the initial test connection are ignored.
	 */
	static final ContentLoader initialize()
	{
		if (instance != null) return instance;
		contentUrl = (String) PageView.settings.get("content-url");
		audioUrl = (String) PageView.settings.get("audio-url");
		
		try
		{
			HttpConnection conn = (HttpConnection) Connector.open(contentUrl, Connector.READ_WRITE, true);
			conn.close();
		}
		catch (Exception ex) { }
		instance = new ContentLoader();
		active = true;
		try { instance.screen = new PageView(null, null, 0); }
		catch (Exception ex) { ex.printStackTrace(); }
		return instance;
	}

	/**
	 * With asFirst, a non-null url replaces the page query, a null url cancels it, and both clear
	 * the download queues. Otherwise the url and its sender are appended to the queue.
	 */
	static final synchronized void enqueue(String url, String options, Object sender, boolean asFirst, PageView from)
	{
		if (Application.state == 0) return;
		if (url == null) pendingQuery = null;
		if (asFirst)
		{
			if (url != null)
			{
				pendingQuery = null;
				PageView.setLoading(true, (String) PageView.settings.get("server-note"));
				String model;
				if (((model = Application.instance.getAppProperty("X-MIDlet-Model")) != null) && ("".equals(model.trim()) == false))
				{
					if (url.indexOf("?") > -1) url += "&amp;model=" + model;
					else url += "?model=" + model;
				}
				System.out.println("=URL=:" + url);
				pendingQuery = new XmlNode("query");
				pendingQuery.setAttribute("type", "content");
				pendingQuery.setAttribute("url", url);
				if (options != null) pendingQuery.setAttribute("style", options);
				if (AudioPlayer.audioEnabled())
				{
					String audio = (String) PageView.settings.get("audio-formats");
					if ((audio != null) && (audio.trim().length() > 0)) pendingQuery.setAttribute("audio", "1");
				}
			}
			// A fresh node means a response already in flight will not match it at the check in
			// run().
			currentQuery = new XmlNode("!");
			if (pendingUrls != null) { pendingUrls.removeAllElements(); pendingUrls = null; }
			if (pendingData != null) { pendingData.removeAllElements(); pendingData = null; }
		}
		else
		{
			pendingQuery = null;
			if (pendingUrls == null) pendingUrls = new Vector();
			if (pendingData == null) pendingData = new Vector();
			if (url != null)
			{
				pendingUrls.addElement(url);
				pendingData.addElement(sender);
			}
		}
	}	
	
	public final void run()
	{
		long last = System.currentTimeMillis();
		while (!stopRequested)
		{
			if ((pendingQuery != null) && (currentQuery != pendingQuery))
			{
				currentQuery = pendingQuery;
				PageView result = postQuery(currentQuery, currentQuery);
				PageView.setLoading(false, null);
				// Navigates only if no newer query arrived while posting.
				if (currentQuery == pendingQuery) navigate(result, currentQuery.getAttribute("url"));
				else instance.screen.setMode(1);
			}
			else currentQuery = pendingQuery;
			// Queued downloads wait while audio plays, and run only while the screen is in
			// preview.
			if ((this.screen != null) && (mediaPlaying == false))
			{
				Vector urlStack;
				String url = null;
				Object target = null;
				synchronized (ContentLoader.class)
				{
					if (((urlStack = pendingUrls) != null) && this.screen.isPreview && (urlStack.size() > 0))
					{
						// FIFO order. removeElement drops the first equal element, which is this
						// one.
						url = (String) urlStack.firstElement(); urlStack.removeElement(url);
						target = pendingData.firstElement(); pendingData.removeElement(target);
					}
				}
				if (url != null)
				{
					byte[] data = null;
					if (target instanceof AudioPlayer)
					{
						PageView.setLoading(true, (String) PageView.settings.get("audio-note"));
						data = fetchBytes(audioUrl + "?file-url=" + url, false);
						PageView.setLoading(false, null);
						instance.screen.setMode(1);
						navigate(AudioPlayer.playBytes(ContentLoader.currentScreen(), data), url);
					}
					else
					{
						MenuItem item = (MenuItem) target;
						
						String ext = url.substring(url.lastIndexOf('.') + 1);
						String imageFormats = (String) PageView.settings.get("image-formats");
						// image-formats is a ';'-terminated list of extensions. Listed files are
						// fetched directly; anything else goes through content-url with a file-url
						// parameter.
						if (imageFormats.indexOf(ext + ";") > -1) { data = fetchBytes(url, false); }
						else
						{
							data = fetchBytes(contentUrl + "?file-url=" + url, false);						
						}
						if (data != null)
						{
							item.setImage(data);
							// A null queue means an asFirst enqueue cleared it during the fetch,
							// so no item is targeted.
							if (pendingUrls != null)
							{
								if (item.parent instanceof Banner)
								{ ContentLoader.currentScreen().setModeAndTarget(5, item); }
								else ContentLoader.currentScreen().setModeAndTarget(3, item);
							}
						}
						else item.setImage(null);
					}
				}
			}
			Thread.yield();
			try
			{ long diff = 50 - (System.currentTimeMillis() - last); if (diff > 0) Thread.sleep(diff); }
			catch (Exception ex) { }
			last = System.currentTimeMillis();
		}
	}

	/**
	 * Does nothing when page is null or already current. navDirection selects the link: 0 forward,
	 * 1 back, 2 the new page to the left, 3 to the right.
	 */
	static final void navigate(PageView page, Object target)
	{
		if ((page != null) && (instance.screen.equals(page) == false))
		{
			instance.screen.activate();
			switch (PageView.navDirection)
			{
				case 0:
					// Pages of type 0 are never linked or added to history.
					if (ContentLoader.currentScreen().pageType == 0) break;
					if (ContentLoader.currentScreen().softKeys.temporary == false)
					{
						ContentLoader.currentScreen().parent = page;
						page.backPage = ContentLoader.currentScreen();
						if (Application.state == 1)
						{
							PageView.history.addElement(target);
							PageView.trimHistory();
							PageView.addScreenSize(1);
						}
					}
					else
					{
						((PageView) ContentLoader.currentScreen().backPage).parent = page;
						page.backPage = ContentLoader.currentScreen().backPage;
						if (Application.state == 1)
						{
							PageView.history.removeElementAt(PageView.history.size() - 1);
							PageView.history.addElement(target);
						}		
					}
					break;
				case 1:
					if ((Application.state == 1) && (PageView.history.size() > 1))
					{
						PageView.history.removeElementAt(PageView.history.size() - 1);
						PageView.addScreenSize(-1);
						PageView.history.trimToSize();
					}
					PageView parent = (PageView) page.parent;
					// Walks the parent's rightPage chain, subtracting one screen for each page.
					if (parent != null) while ((parent.rightPage != null))
					{ parent = (PageView) parent.rightPage; PageView.addScreenSize(-1); }
					page.parent = null;
					PageView.current = page;
					break;
				case 2:
					page.backPage = ContentLoader.currentScreen().backPage;
					page.rightPage = ContentLoader.currentScreen();
					ContentLoader.currentScreen().leftPage = page;
					PageView.current = page;
					break;
				case 3:
					page.backPage = ContentLoader.currentScreen().backPage;
					page.leftPage = ContentLoader.currentScreen();
					ContentLoader.currentScreen().rightPage = page;
					break;
			}
			// The direction applies to one navigation only.
			PageView.navDirection = 0;
			instance.screen = page;
			PageView.setLoading(false, null);
			instance.screen.setMode(1);
			page.applyPreview();
		}
		System.gc();
	}
}
