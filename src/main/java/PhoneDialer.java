final class PhoneDialer
{
	static final PageView dialPhone(PageView page, String number)
	{
		String url = "tel:" + number;
		try
		{
			page.activate();
			// A true result means the MIDlet must exit before the call is placed.
			if (Application.instance.platformRequest(url)) ContentLoader.stopRequested = true;
		}
		catch (Exception ex) { }
		return null;
	}

	public static final boolean isDialSupported()
	{
		return true;
	}
}
