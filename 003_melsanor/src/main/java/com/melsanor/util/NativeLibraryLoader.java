package com.melsanor.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.jar.JarFile;

/**
 * Extracts and loads the native libraries listed in the JOGL natives archive.
 */
public class NativeLibraryLoader
{
	/**
	 * Loads the native libraries JAR and its contents.
	 *
	 * @param source A source for finding the native libraries JAR.
	 * @param includeAwt <code>true</code> to also load the jawt library (except on Mac).
	 * @return <code>true</code> if all found and loaded okay; <code>false</code> otherwise.
	 */
	public static synchronized boolean loadNativeLibraries(ByteSource source, boolean includeAwt)
	{
		boolean success = true;
		String libsJar = "jogl_natives.jar";

		// Native setup is done before any library is extracted or loaded.
		NativeSetup.initialize();

		try
		{
			// Resolve the file
			String path = resolveLibraryPath(source, libsJar);
			if(path == null)
			{
				throw new IOException("Could not resolve " + libsJar);
			}

			// Now, get a hold of the jarfile object.
			JarFile jar = new JarFile(path);

			// Each entry named in the manifest is extracted and test loaded.
			Iterator mainFiles = jar.getManifest().getEntries().keySet().iterator();

			// jawt is loaded from the system path, not from the archive. A failure is only logged
			// and does not affect the returned result.
			if(includeAwt && !JavaVendor.isMac())
			{
				try
				{
					System.loadLibrary("jawt");
				}
				catch(UnsatisfiedLinkError ule)
				{
					Messages.debugMsg("Attempt to load jawt library failed: " + ule.getMessage());
				}
			}

			// Entry names come from the manifest's per-entry sections, so a library present in the
			// jar but absent from the manifest is never loaded.
			while(mainFiles.hasNext())
			{
				// Get the next file or folder name
				final String entryName = (String)mainFiles.next();

				// Skip the cg, es, gl2es, mobile and newt libraries.
				if((entryName.indexOf("jogl_cg") < 0) &&
					(entryName.indexOf("jogl_es") < 0) &&
					(entryName.indexOf("jogl_gl2es") < 0) &&
					(entryName.indexOf("jogl_mobile") < 0) &&
					(entryName.indexOf("newt") < 0))
				{
					// AWT based libraries are skipped unless includeAwt is set.
					if(!includeAwt && entryName.indexOf("_awt") >= 0)
					{
						continue;
					}

					// Load up this library
					try
					{
						// Get the input stream
						final InputStream stream = jar.getInputStream(jar.getEntry(entryName));

						// Test the loading of the library
						if(!isLibraryAvailable(new ByteSource()
						{
							@Override
							public byte[] getBytes()
							{
								try
								{
									// The whole entry is read into one array sized from
									// available(). The loop repeats because a single read may
									// return fewer bytes than requested.
									int length = stream.available();
									byte[] sourceArray = new byte[length];

									// read until all loaded
									int offset = 0;
									while(offset < length)
									{
										offset += stream.read(sourceArray, offset, length - offset);
									}
									return sourceArray;
								}
								catch(IOException e)
								{
									Messages.error("Failed to extract library: " + entryName, e);
									// A null result lets findLibrary fail for this entry, so the
									// entry counts as unavailable.
									return null;
								}
							}

						}, entryName))
						{
							// One failed library marks the whole load as failed, but the remaining
							// entries are still tried.
							success = false;
						}
					}
					catch(IOException e)
					{
						Messages.error("Failed to load library: " + entryName, e);
						success = false;
					}
				}
			}
		}
		catch(IOException e)
		{
			Messages.error("Failed to parse native libraries archive.", e);
			success = false;
		}
		return success;
	}

	/**
	 * Ensures that the library is resolved.
	 *
	 * @param source a source for finding the library
	 * @param lName name of the library
	 * @return the path to the resolved library, or <code>null</code> if it could not be resolved.
	 */
	private static String resolveLibraryPath(final ByteSource source, final String lName)
	{
		// With testLoad false, the archive is only extracted, and its path is returned without
		// loading it.
		return findLibrary(source, lName, false);
	}

	/**
	 * Test resolving and loading the library.
	 *
	 * @param source a source for getting the library
	 * @param lName name of the library
	 * @return <code>true</code> if the lib was resolved and loaded okay, <code>false</code>
	 * otherwise.
	 */
	private static boolean isLibraryAvailable(ByteSource source, String lName)
	{
			return findLibrary(source, lName, true) != null;
	}

	/**
	 * Resolves the library from the given source.
	 *
	 * @param source A source
	 * @param lName name of the library
	 * @param testLoad <tt>true</tt> to also test loading the library,
	 * <tt>false</tt> to merely return the library's path (in its extracted location).
	 *
	 * @return the path to the library (already resolved), or <tt>null</tt> if it
	 * couldn't be resolved or, when testLoad is <tt>true</tt>, couldn't be loaded.
	 */
	private static String findLibrary(ByteSource source, String lName, boolean testLoad)
	{
		// Get the base name, strip the extension and period.
		String path = null;
		String base = stripExtension(lName);
		String ext = extractExtension(lName);

		try
		{
			path = LibraryResolver.extractLibrary(base, ext, false, source);
			if(testLoad)
			{
				// A library that extracted but failed to load is reported as null, the same as one
				// that could not be found.
				if(!LibraryResolver.loadLibrary(path))
				{
					// We want test loading and it failed,
					// so set the path to null even though
					// it was found as a resource.
					path = null;
				}
			}
		}
		catch(Exception e)
		{
			// it failed to resolve or load
		}
		return path;
	}

	/**
	 * Strip the extension off of the name, including the dot character. If no dot character
	 * is found, simply return the passed in string.
	 *
	 * @param name a name of a file to trim
	 * @return the base name without extension.
	 */
	private static String stripExtension(String name)
	{
		// The last dot is used, so "a.b.jar" gives "a.b" and ".jar". A name without a dot gives
		// the whole name and an empty extension.
		int dotIndex = name.lastIndexOf('.');
		if(dotIndex >= 0)
		{
			// we have an extension
			return name.substring(0, dotIndex);
		}
		else
		{
			return name;
		}
	}

	/**
	 * Extract the extension of the name, including the dot character. If no dot character
	 * is found, return an empty string.
	 *
	 * @param name a name of a file
	 * @return the extension with the period as the first character.
	 */
	private static String extractExtension(String name)
	{
		int dotIndex = name.lastIndexOf('.');
		if(dotIndex >= 0)
		{
			// we have an extension
			return name.substring(dotIndex);
		}
		else
		{
			// our extension is blank
			return "";
		}
	}
}
