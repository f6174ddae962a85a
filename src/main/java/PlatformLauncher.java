final class PlatformLauncher {

	/**
	 * Activates the given page and hands the URL to the platform, e.g. one
	 * starting with "tel:", "mailto:" or "sms:".
	 * 
	 * @param url
	 *            url string to pass to the platform
	 * @return always null
	 */
	final static PageView openPlatformUrl(PageView fromPage, String url) {
		try {
			// activate this page
			fromPage.activate();
			// The loader stop flag is set only when platformRequest returns true; any exception is
			// swallowed and null is still returned.
			if (Application.instance.platformRequest(url) ) {
				// the platform takes over the request; flag the loader to stop
				ContentLoader.stopRequested = true;
			}
		} catch (Exception e2) {
		}
		return null;
	}

	public static final boolean isPlatformSupported() {
		return true;
	}

}
