// Stand-in for the document server: mobile packs. A pack is a zip that the client stores as a
// ".avp" file: "pack.properties" names the packed document by its path in the document folder,
// "document/<file name>" holds the document and "markups/<markup name>" each of its markups. A pack
// opened from the document folder or the upload cache is unpacked into a folder of its own and served as the document
// it holds, with the pack's markups, under a DocID marked as a package file; a markup saved there is
// written back into the pack, and synchronizing copies the pack's markups beside the packed
// document. Packs carry no markup policy rules, so the policy of a pack allows every action.
package com.melsanor.jvueserver;

import com.melsanor.core.MarkupPolicy;
import com.melsanor.core.Property;
import com.melsanor.core.VueRemoteException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

class MobilePacks {

    private static final String MANIFEST = "pack.properties";
    private static final String DOCUMENT = "document/";
    private static final String MARKUPS = "markups/";

    /** The folder a pack is unpacked into, with the pack file and the packed document's path. */
    private final Map<File, File> packs = new HashMap<File, File>();
    private final Map<File, String> originals = new HashMap<File, String>();

    /**
     * fileCreatePackageFile: the pack of a document of the folder and its markups.
     */
    byte[] create(File folder, ServedDocument doc) throws IOException {
        if (isPackage(doc)) {
            throw new VueRemoteException("A mobile pack is not packed again: " + doc.getDocID().getOriginalUrl());
        }
        return zip(folder.toPath().relativize(doc.getFile().toPath()).toString().replace(File.separatorChar, '/'), doc);
    }

    /**
     * The file to serve for a file of the folder: the document unpacked from it for a pack, the
     * file itself otherwise.
     */
    File unpack(File file) throws IOException {
        if (!file.getName().toLowerCase().endsWith(".avp")) {
            return file;
        }
        File dir = Files.createTempDirectory("pack").toFile();
        File document = null;
        Properties manifest = new Properties();
        ZipFile zip = new ZipFile(file);
        try {
            for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements(); ) {
                ZipEntry entry = e.nextElement();
                InputStream in = zip.getInputStream(entry);
                try {
                    if (entry.getName().equals(MANIFEST)) {
                        manifest.load(in);
                    } else if (entry.getName().startsWith(DOCUMENT)) {
                        document = new File(dir, new File(entry.getName()).getName());
                        Files.copy(in, document.toPath());
                    }
                } finally {
                    in.close();
                }
            }
            if (document == null || manifest.getProperty("document") == null) {
                throw new VueRemoteException("Not a mobile pack: " + file.getName());
            }
            MarkupFiles markups = new MarkupFiles(document);
            for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements(); ) {
                ZipEntry entry = e.nextElement();
                if (entry.getName().startsWith(MARKUPS)) {
                    InputStream in = zip.getInputStream(entry);
                    try {
                        markups.save(markup(entry.getName().substring(MARKUPS.length())), in.readAllBytes());
                    } finally {
                        in.close();
                    }
                }
            }
        } finally {
            zip.close();
        }
        synchronized (this) {
            packs.put(dir, file);
            originals.put(dir, manifest.getProperty("document"));
        }
        return document;
    }

    synchronized boolean isPackage(ServedDocument doc) {
        return packs.containsKey(doc.getFile().getParentFile());
    }

    /** fileGetPackageFile: the pack file of an opened pack. */
    synchronized File pack(ServedDocument doc) throws VueRemoteException {
        File pack = packs.get(doc.getFile().getParentFile());
        if (pack == null) {
            throw new VueRemoteException("Not a mobile pack: " + doc.getDocID().getOriginalUrl());
        }
        return pack;
    }

    /** After a markup of an opened pack was saved: the pack is written again with it. */
    void markupSaved(ServedDocument doc) throws IOException {
        if (isPackage(doc)) {
            Files.write(pack(doc).toPath(), zip(original(doc), doc));
        }
    }

    /**
     * fileSyncPackageFile: the markups of an opened pack are saved beside the packed document.
     */
    void sync(File folder, ServedDocument doc) throws IOException {
        pack(doc);
        File document = new File(folder, original(doc)).getCanonicalFile();
        if (!document.getPath().startsWith(folder.getPath() + File.separator) || !document.isFile()) {
            throw new VueRemoteException("The packed document is not in the document folder: " + original(doc));
        }
        MarkupFiles target = new MarkupFiles(document);
        Property[] markups = doc.markups().list(false).getChildrenWithName(Property.PROP_MARKUP);
        for (int i = 0; markups != null && i < markups.length; i++) {
            target.save(markups[i], doc.markups().open(markups[i]));
        }
    }

    /** fileGetMarkupPolicy: a pack holds no rules. */
    MarkupPolicy policy(ServedDocument doc) throws VueRemoteException {
        pack(doc);
        return MarkupPolicy.createEmptyPolicy();
    }

    private synchronized String original(ServedDocument doc) {
        return originals.get(doc.getFile().getParentFile());
    }

    private static byte[] zip(String original, ServedDocument doc) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        Properties manifest = new Properties();
        manifest.setProperty("document", original);
        zip.putNextEntry(new ZipEntry(MANIFEST));
        manifest.store(zip, null);
        zip.putNextEntry(new ZipEntry(DOCUMENT + doc.getFile().getName()));
        zip.write(Files.readAllBytes(doc.getFile().toPath()));
        Property[] markups = doc.markups().list(false).getChildrenWithName(Property.PROP_MARKUP);
        for (int i = 0; markups != null && i < markups.length; i++) {
            zip.putNextEntry(new ZipEntry(MARKUPS + markups[i].getSinglePropertyValue(Property.CSI_DocName)));
            zip.write(doc.markups().open(markups[i]));
        }
        zip.close();
        return bytes.toByteArray();
    }

    private static Property markup(String name) {
        return new Property(Property.PROP_MARKUP, new Property[] {new Property(Property.CSI_DocName, name)});
    }
}
