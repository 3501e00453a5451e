package com.melsanor.vueaction.dialogs;

/**
 * One row of the acknowledgements dialog's file version table: file name, version and build date.
 */
class FileVersionEntry {

    private final String fileName;
    private final String version;
    private final String buildDate;

    FileVersionEntry(AcknowledgementsDialog dialog, String fileName, String version, String buildDate) {
        this.fileName = fileName;
        this.version = version;
        this.buildDate = buildDate;
    }

    /** Column 0 the file name, 1 the version, 2 the build date. */
    String getValueAt(int column) {
        switch (column) {
            case 0:
                return fileName;
            case 1:
                return version;
            case 2:
                return buildDate;
            default:
                return null;
        }
    }

    /** The export line: the three fields separated by tabs. */
    public String toString() {
        return fileName + "\t" + version + "\t" + buildDate;
    }
}
