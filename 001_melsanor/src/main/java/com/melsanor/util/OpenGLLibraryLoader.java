package com.melsanor.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

/**
 * The <code>OpenGLLibraryLoader</code> is responsible for loading OpenGL
 * libraries from jar files that contain the native libraries,
 * and store them in a temporary directory until they are
 * loaded.  Clients can specify whether they want <code>jawt</code>
 * loaded.
 *
 */
public class OpenGLLibraryLoader {

    /**
     * Loads all native libraries listed in the manifest of the
     * native libraries jar.  If the loadJawt flag is <code>true</code>,
     * <code>jawt</code> is loaded first (except on Mac); otherwise
     * libraries containing "_awt" are not loaded.  Libraries containing
     * "_cg" are never loaded.
     *
     * @return whether or not the libraries were loaded correctly
     */
    public synchronized static boolean load( DataLoader loader, boolean loadJawt ) {
        String fileName = "jogl_natives.jar";
        boolean result = true;
        // The temp directory must be set up before any extraction.
        LibraryLoader.setupTempDir();

        try {
            // The jar is only extracted, not loaded, so its file path can be opened to read the
            // manifest.
            fileName = extractLibrary( loader, fileName );
            JarFile jarFile = new JarFile( fileName );
            Manifest manifest = jarFile.getManifest();
            Map entries = manifest.getEntries();

            Iterator iter = entries.keySet().iterator();
            // jawt is loaded before the other libraries; a failure is only logged as a debug
            // message and does not change the result.
            if ( loadJawt && !JavaVendor.isMac() ) {
                try {
                    System.loadLibrary( "jawt" );
                } catch ( UnsatisfiedLinkError ex ) {
                    Messages.debugMsg( new StringBuffer().
                                        append( "Attempt to load jawt library failed: " ).
                                        append( ex.getMessage() ).toString() );
                }
            }

            // A failed library sets the result to false but the loop goes on, so later libraries
            // are still tried.
            while ( iter.hasNext() ) {
                String name = (String)iter.next();
                if ( name.indexOf( "_cg" ) >= 0 ) continue;
                if ( !loadJawt && name.indexOf( "_awt" ) >= 0 ) continue;
                try {
                    // The manifest entry names are used as the names of jar entries, so each
                    // listed name has to exist in the jar.
                    InputStream in = jarFile.getInputStream( jarFile.getEntry( name ) );
                    StreamDataLoader sdl = new StreamDataLoader( in, name);
                    if ( !loadLibrary( sdl, name) ) {
                        result = false;
                    }
                } catch( IOException e ) {
                    Messages.error( new StringBuffer().
                                        append( "Failed to load library: " ).
                                        append( name ).toString(), e );
                    result = false;
                }
            }
        }
        catch( IOException e ) {
            Messages.error( "Failed to parse native libraries archive.", e );
            result = false;
        }
        return result;
    }

    /**
     * Extract library does not actually load the library,
     * it just stores them off in the temporary dir.
     */
    private static String extractLibrary( DataLoader loader, String name ) {
        return extractAndMaybeLoad( loader, name, false );
    }

    private static boolean loadLibrary( DataLoader loader, String name) {
        return (extractAndMaybeLoad( loader, name, true ) != null);
    }

    /**
     * Extract one library, maybe try to load it as well.
     * @return the name of the extracted library or
     * <code>null</code> if loading was requested and failed.
     */
    private static String extractAndMaybeLoad( DataLoader loader,
                                        String libraryName, boolean load ) {
        String name = null;
        String baseName = baseName( libraryName );
        String extension = extensionOf( libraryName );
        try {
            // LibraryLoader holds static state, so these settings are shared; the finally block
            // resets them even when extraction throws.
            LibraryLoader.setDataLoader( loader );
            LibraryLoader.setName( baseName );
            LibraryLoader.setExtension( extension );
            LibraryLoader.setCompressed( false );
            name = LibraryLoader.extract();
            if ( load ) {
                if ( !LibraryLoader.load() ) {
                    name = null;
                }
            }
        } finally {
            LibraryLoader.setDataLoader( null );
            // Compression is turned back on after each call, so the next LibraryLoader user starts
            // from its default.
            LibraryLoader.setCompressed( true );
        }
        return name;
    }

    private static String baseName( String name ) {
        int dot = name.lastIndexOf( '.' );
        if ( dot >= 0 ) {
            return name.substring( 0, dot );
        }
        return name;
    }

    private static String extensionOf( String name ) {
        int dot = name.lastIndexOf( '.' );
        if ( dot >= 0 ) {
            // The extension keeps its dot, so "gl.dll" splits into "gl" and ".dll".
            return name.substring( dot );
        }
        return "";
    }
}
