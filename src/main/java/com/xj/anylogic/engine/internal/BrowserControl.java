package com.xj.anylogic.engine.internal;

import java.lang.reflect.Method;

/**
 * Helper class to open URL in default system browser
 */
public class BrowserControl {

	/**
	 * Prefix of the "os.name" property on Windows
	 */
	private static final String WIN_ID  = "Windows"; //$NON-NLS-1$

	/**
	 * Windows-specific executable path
	 */
	private static final String WIN_PATH = "rundll32";//$NON-NLS-1$

	/**
     * This is the parameter passed to the rundll32 executable identifying the DLL and method to call
     */
	private static final String WIN_FLAG = "url.dll,FileProtocolHandler";//$NON-NLS-1$

	/**
	 * UNIX-specific executable path
	 */
	private static final String UNIX_PATH = "netscape";//$NON-NLS-1$

	/**
	 * Browser remote control flag; see UNIX_PATH
	 */
	private static final String UNIX_FLAG = "-remote openURL";//$NON-NLS-1$
	
	/**
	 * Display a file in the system browser.  If you want to display a
	 * file, you must include the absolute path name.
	 *
	 * @param url the file's url
	 * 
	 */
	@SuppressWarnings("nls")
	public static void displayURL( String url ) throws Exception
	{
		boolean windowsPlatform = isWindowsPlatform();
		Process process = null;

		try
		{
			// On Windows the command is launched without waiting for it, so a launch that starts
			// but fails is not detected.
			if ( windowsPlatform )
			{
			  String cmd = WIN_PATH + " " + WIN_FLAG + " " + url;
	          Runtime.getRuntime().exec(cmd);
			}
			else
			{
			  //Under Unix, Netscape has to be running for the "-remote"
			  //command to work.  So, we try sending the command and
			  //check for an exit value.  If the exit command is 0,
			  //it worked, otherwise we need to start the browser.
	          String cmd = UNIX_PATH + " " + UNIX_FLAG + "(" + url + ")";
			      
			  process = Runtime.getRuntime().exec(cmd);
			  try {
			    // wait for exit code -- if it's 0, command worked,
			    // otherwise we need to start the browser up.
			    if (process.waitFor() != 0) { // command failed
			      cmd = UNIX_PATH + " " + url;
			      Runtime.getRuntime().exec(cmd);
			    }
			  } catch (InterruptedException x) {
			      System.err.println(String.format(Messages.BrowserControl_errorInBrowserLaunch, x.getLocalizedMessage()));
			  }
			}
		}
		catch(Throwable x ) {
			// Any failure of the first attempt falls back to per-OS launching; a failure there is
			// rethrown as a RuntimeException.
			Utils.processThreadDeath(x);
			String theOS = System.getProperty("os.name");
			try {
				if (theOS.startsWith("Mac OS")) {
					Class fileMgr = Class.forName("com.apple.eio.FileManager");
					Method openURL = fileMgr.getDeclaredMethod("openURL", new Class[] {String.class});
					openURL.invoke(null, new Object[] {url});
				} else if (theOS.startsWith("Windows")) {
					Runtime.getRuntime().exec(WIN_PATH + " " + WIN_FLAG + " " + url);
				} else { //assume Unix or Linux
					String[] browsers = {
							"firefox", "opera", "konqueror", "epiphany", "mozilla", "netscape" };
					String browser = null;
					// Takes the first browser in list order for which "which" exits with 0.
					for (int count = 0; count < browsers.length && browser == null; count++) {
						if (Runtime.getRuntime().exec(
								new String[] {"which", browsers[count]}).waitFor() == 0)
							browser = browsers[count];
					}
					if (browser == null)
						throw new Exception(Messages.BrowserControl_errorCouldntFindWebBrowser);
					else
						Runtime.getRuntime().exec(new String[] {browser, url});
				}
			} catch (Throwable e) {
				Utils.processThreadDeath(e);
				throw new RuntimeException(String.format(Messages.BrowserControl_errorInBrowserLaunch, e.getLocalizedMessage()));
			}			
		}
	}
	
	/**
	 * Try to determine whether this application is running under Windows
	 * or some other platform by examing the "os.name" property.
	 *
	 * @return true if this application is running under a Windows OS
	 */
	public static boolean isWindowsPlatform()
	{
	  String os = System.getProperty( "os.name" );
		
	  // A missing os.name property counts as not Windows.
	  if ( os != null && os.startsWith(WIN_ID))
	     return true;
	  else
	     return false;
	}
}
