// Stand-in for the document server: the markups of a document, kept as files beside it. A markup
// named by its CSI_DocName ("<document name without extension>.<markup id>", as the client builds
// it) is the file "<CSI_DocName>.mkp" in the document's folder; its bytes are stored as sent.
package com.melsanor.jvueserver;

import com.melsanor.core.Property;
import com.melsanor.core.VueRemoteException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class MarkupFiles {

    private static final String EXTENSION = ".mkp";

    private final File folder;
    private final String prefix;

    MarkupFiles(File document) {
        folder = document.getParentFile();
        String name = document.getName();
        int dot = name.lastIndexOf('.');
        prefix = (dot > 0 ? name.substring(0, dot) : name) + ".";
    }

    /**
     * The markup list: a CSI_Markups property with one Markup child per markup file.
     */
    Property list(boolean onlyIfWriteable) {
        String[] names = folder.list();
        List<Property> markups = new ArrayList<Property>();
        if (names != null) {
            Arrays.sort(names);
            for (int i = 0; i < names.length; i++) {
                File f = new File(folder, names[i]);
                if (names[i].startsWith(prefix) && names[i].endsWith(EXTENSION) && f.isFile()
                        && (!onlyIfWriteable || f.canWrite())) {
                    markups.add(describe(f));
                }
            }
        }
        return new Property(Property.CSI_Markups, markups.toArray(new Property[markups.size()]));
    }

    boolean exists(Property markup) throws VueRemoteException {
        return file(markup).isFile();
    }

    byte[] open(Property markup) throws IOException {
        File f = file(markup);
        if (!f.isFile()) {
            throw new VueRemoteException("Markup not found: " + f.getName());
        }
        return Files.readAllBytes(f.toPath());
    }

    /**
     * Writes the markup file and returns its description.
     */
    Property save(Property markup, byte[] data) throws IOException {
        if (data == null) {
            throw new VueRemoteException("No markup data");
        }
        File f = file(markup);
        FileOutputStream out = new FileOutputStream(f);
        try {
            out.write(data);
        } finally {
            out.close();
        }
        return describe(f);
    }

    private Property describe(File f) {
        String name = f.getName().substring(0, f.getName().length() - EXTENSION.length());
        return new Property(Property.PROP_MARKUP, new Property[] {
            new Property(Property.CSI_DocName, name),
            new Property(Property.CSI_DocReadOnly, String.valueOf(!f.canWrite())),
            new Property(Property.CSI_DocSize, String.valueOf(f.length())),
            new Property(Property.CSI_DocDateLastModified, String.valueOf(f.lastModified()))
        });
    }

    /**
     * The file of the markup named by the property's CSI_DocName; a name with a path is refused.
     */
    private File file(Property markup) throws VueRemoteException {
        String name = null;
        try {
            name = markup.getSinglePropertyValue(Property.CSI_DocName);
        } catch (RuntimeException ex) {
            // no name given
        }
        if (name == null || name.trim().length() == 0) {
            throw new VueRemoteException("No markup name (" + Property.CSI_DocName + ") given");
        }
        if (name.indexOf('/') >= 0 || name.indexOf('\\') >= 0 || name.startsWith(".")) {
            throw new VueRemoteException("Not a markup name: " + name);
        }
        return new File(folder, name + EXTENSION);
    }
}
