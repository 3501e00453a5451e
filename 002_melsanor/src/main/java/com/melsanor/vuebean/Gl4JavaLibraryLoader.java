/*
 * Makes the gl4java native library loadable on the client. Under Netscape, a class initializer and
 * each load call copy the gl4java JNI wrapper classes into place, guarded by nativesInstalled.
 * load builds a build-stamped library file name in the temp directory and, if that file is
 * missing, downloads the library from the server through ServerControl. It writes the file with
 * the bean's controller and marks it executable on Unix. It then attaches through LibraryLoader
 * and falls back to System.loadLibrary with the plain library name.
 */
package com.melsanor.vuebean;

import com.melsanor.util.JNIWrapperInstaller;
import com.melsanor.util.JavaVendor;
import com.melsanor.util.LibraryLoader;
import com.melsanor.util.Messages;
import com.melsanor.util.NetscapeSecurity;
import com.melsanor.util.Resources;
import com.melsanor.vueconnection.ServerControl;

import gl4java.GLContext;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import netscape.security.PrivilegeManager;
import netscape.security.Target;

public class Gl4JavaLibraryLoader
{
	/**
	 * Set only after every wrapper-class call has run, so later calls to installJniWrappers return
	 * at once.
	 */
	private static boolean nativesInstalled = false;

	static 
	{
		installJniWrappers();
	}
	
	private synchronized static void installJniWrappers()
	{
		// Outside Netscape nothing is installed.
		if (!JavaVendor.isNetscape() || nativesInstalled)
			return;
		
		try
		{
			// A refused privilege is only logged; installation still proceeds.
			PrivilegeManager.enablePrivilege("UniversalFileWrite");
		}
		catch (Exception e)
		{
			Messages.msg("Failed to set UniversalFileWrite privilege");
		}
		
		JNIWrapperInstaller.installJNIWrapperClass("/gl4java/",
		   "GLCapabilities.class");

		JNIWrapperInstaller.installJNIWrapperClass("/gl4java/",
		   "GLContext.class");

		JNIWrapperInstaller.installJNIWrapperClass("/gl4java/",
		   "GLEnum.class");

		JNIWrapperInstaller.installJNIWrapperClass("/gl4java/",
		   "GLFunc.class");

		JNIWrapperInstaller.installJNIWrapperClass("/gl4java/",
		   "GLFuncJauJNI.class");

		JNIWrapperInstaller.installJNIWrapperClass("/gl4java/",
		   "GLFuncJauJNISynchronized.class");

		JNIWrapperInstaller.installJNIWrapperClass("/gl4java/",
		   "GLUEnum.class");

		JNIWrapperInstaller.installJNIWrapperClass("/gl4java/",
		   "GL4JavaInitException.class");

		JNIWrapperInstaller.installJNIWrapperClass("/gl4java/",
		   "GLUFunc.class");

		JNIWrapperInstaller.installJNIWrapperClass("/gl4java/",
		   "GLUFuncJauJNI.class");

		JNIWrapperInstaller.installJNIWrapperClass("/gl4java/",
		   "GLUFuncJauJNISynchronized.class");

		JNIWrapperInstaller.installJNIWrapperClass("/gl4java/",
		   "GLRunnable.class");

		JNIWrapperInstaller.installJNIWrapperClass("/gl4java/jau/awt/",
		   "WinHandleAccess.class");

		// Only the handle-access classes for the current platform are installed; anything that is
		// neither Windows nor Mac gets the X11 class.
		if (JavaVendor.isWindows())
		{
			JNIWrapperInstaller.installJNIWrapperClass("/gl4java/jau/awt/windows/",
			   "Win32HandleAccess.class");

			JNIWrapperInstaller.installJNIWrapperClass("/gl4java/jau/awt/windows/",
			   "MSWin32HandleAccess.class");
		}
		else if (JavaVendor.isMac())
		{
			JNIWrapperInstaller.installJNIWrapperClass("/gl4java/jau/awt/macintosh/",
			   "MacHandleAccess.class");
		}
		else
		{
			JNIWrapperInstaller.installJNIWrapperClass("/gl4java/jau/awt/motif/",
			   "X11HandleAccess.class");
		}
		
		nativesInstalled = true;
	}

	public synchronized static boolean load(VueBean bean)
	{
		VueBeanController controller = bean.getController();
		ServerControl server = bean.getServerControl();
		// Under Netscape the privilege and wrappers are set up first; installJniWrappers does
		// nothing if the static initializer already completed it.
		if (JavaVendor.isNetscape())
		{
			try
			{
				PrivilegeManager.enablePrivilege("UniversalFileWrite");
			}
			catch (Exception e)
			{
				Messages.msg("Failed to set UniversalFileWrite privilege");
			}
			
			LibraryLoader.installJNIWrapper();
			installJniWrappers();
		}		

        String localLibName = GLContext.getLibraryName();

		String osName = GLContext.getNativeOSName();
		String osVersion = GLContext.getLibraryOSVersion();
		String osArch = GLContext.getLibraryArchitecture();
		String libVersion = GLContext.getLibraryVersion();

        Messages.debugMsg("os=" + osName + " " + osVersion);
		Messages.debugMsg("architecture=" + osArch);
		Messages.debugMsg("version=" + libVersion);

		// A Mac VM for which isJava2 is false skips the download and loads the library directly,
		// returning false if that fails.
		if (JavaVendor.isMac() && !JavaVendor.isJava2())
		{
			try 
            {
			    Messages.debugMsg("Loading library " + localLibName);
				System.loadLibrary(localLibName);
				return true; 
			} 
            catch (UnsatisfiedLinkError e) 
			{
				Messages.error("Failed to load library "
					+ localLibName, e);
			} 
            catch (SecurityException e) 
			{ 
				Messages.error("Security restriction on load library "
					+ localLibName, e);
			}
			return false; 
		}

		String platformName = null;
		String buildName;
		String fileName;

		// Append the build number to the library name.
		java.lang.String version = Resources.loadString("_BUILD");
		
		// A missing _BUILD resource leaves the build part empty, so the name still gains an
		// underscore.
		if (version == null)
		    buildName = "";
		else
		    buildName = version.trim();

		// The build goes before the first dot: 'gljni.so' with build '42' becomes 'gljni_42.so',
		// and 'gljni' with no dot becomes 'gljni_42'.
		int location = localLibName.indexOf(".");
		if (location == -1) 
			platformName = localLibName + "_" + buildName;
		else 
				platformName = localLibName.substring(0,location) 
		                        + "_" + buildName
		                        + localLibName.substring(location);
			
		String prefix = LibraryLoader.setupTempDir();
		fileName = platformName;
		
		// fileName keeps the bare stamped name for LibraryLoader.setName, while platformName
		// becomes the full path in the temp directory.
		platformName = prefix + fileName;

		if (JavaVendor.isNetscape())
		{
			try
			{
				// Read permission for this one path is requested only when universal file read is
				// not already held; failing to get it aborts the load.
				if (NetscapeSecurity.hasUniversalFileRead() == false)
				{
					Target target = Target.findTarget("FileRead");
					PrivilegeManager pm = 
						PrivilegeManager.getPrivilegeManager();
					pm.enablePrivilege(target,null,platformName);
				}
			} 
			catch (Exception e) 
			{
				Messages.error("Failed to get permission for file "+ 
				       platformName, e);
				return false;
			}

		}

		File libFile = new File(platformName);
		try
		{
			// An existing file is reused as is; only a missing file is downloaded.
			if (!libFile.exists())
			{
				byte[] data = null;

				Messages.msg("Downloading gl4java library " + localLibName);
				data = server.fileGetGL4JavaLibrary(osName, osVersion, osArch, libVersion); 
				FileOutputStream fos = controller.openFileOutputStream(platformName);
				try
				{
					controller.transferData(data, fos, true, null);
					fos.flush();
					fos.close();
				}
				catch(Throwable t)
				{
					// On a failed write the partial file is deleted, with the delete privilege
					// requested first under Netscape, and load returns false.
					Messages.error("Couldn't transfer file");
					if (JavaVendor.isNetscape())
					{
					    try
					    {
							PrivilegeManager.enablePrivilege("UniversalFileDelete");
					    }
					    catch (Exception e)
					    {
							Messages.msg("Failed to set UniversalFileDelete privilege");
					    }
					}
					libFile.delete();
					return false;
				}
				if (JavaVendor.isUnix() && !setExecutableBit(platformName))
					Messages.error("Cannot set executable attribute on " +
							platformName);
			}
			else 
			{
				Messages.debugMsg("File " + platformName +
		            " already exists... File not downloaded");
			}
		} 
		catch (Exception ex) 
		{
			// Other download errors are only logged, and attaching is still attempted below.
			Messages.error("Failed to download gl4java library", ex);
		}

		Messages.debugMsg("Attaching to library " + fileName);
		LibraryLoader.setName(fileName);
		boolean loaded;
		// If attaching to the stamped copy fails, the plain library name is tried through
		// System.loadLibrary.
		if (! (loaded = LibraryLoader.load())) 
		{
			try 
            {
				System.loadLibrary(localLibName);
				return true; 
			} 
            catch (UnsatisfiedLinkError e) 
			{
				Messages.error("Failed to load library "
					+ localLibName, e);
			}
            catch (SecurityException e) 
			{ 
				Messages.error("Security restriction on load library "
					+ localLibName, e);
			}
			return false; 
		}
		return true;
	}

	
	/**
	 * Starts chmod +x on the path without waiting for the process to finish; an IOException from
	 * exec is only logged, and true is returned on every path.
	 */
	private static boolean setExecutableBit(String pathname)
	{
		 if (JavaVendor.isUnix())
		{
			if (JavaVendor.isNetscape())
			{
				try
				{
					PrivilegeManager.enablePrivilege("UniversalExecAccess");
				}
				catch (Exception e)
				{
					Messages.msg("Failed to set UniversalExecAccess privilege");
				}
			}
			try
			{
				Messages.debugMsg("Setting executable attribute on " 
						+ pathname);
				String[] chmod = {"chmod", "+x", pathname};
				Runtime.getRuntime().exec(chmod);
			}
			catch (IOException ioe)
			{
				Messages.error("Cannot set executable attribute on " + pathname);
			}
		}
		return true;
	}

}
