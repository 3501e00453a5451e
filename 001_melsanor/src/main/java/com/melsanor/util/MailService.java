package com.melsanor.util;

/**
 * Hands mails to the user's mail program.
 *
 * On Windows the mail goes through the MAPI mailer of the native library (the library is fetched
 * from the server with the data loader given to init). Elsewhere, or when that fails, the mailer
 * program whose path the user gives is started with a mailto: URI (the user is asked once, see
 * setMailerPathInput); without such a path the mailto: URI is opened with the desktop's handler.
 * A mailto: URI cannot carry attachments.
 */
public final class MailService {

    /** Server file of the native library that holds the MAPI mailer. */
    private static final String REQUIRED_LIBRARY = "highres.dll.gz";

    /**
     * Set only by init, and only true when the native library loaded on Windows; once it is true,
     * init does nothing more.
     */
    private static boolean mapiAvailable = false;
    private static UserInput mailerPathInput = null;
    private static String mailerPath = null;

    private MailService() {
    }

    /**
     * @return the server file name of the library the MAPI mailer needs
     */
    public static String getRequiredLibrary() {
        return REQUIRED_LIBRARY;
    }

    /**
     * Loads the native mailer on Windows (once).
     *
     * @param loader gives the bytes of the required library
     */
    public static synchronized void init(DataLoader loader) {
        if (!mapiAvailable && JavaVendor.isWindows()) {
            mapiAvailable = HighResPrint.init(loader);
        }
    }

    /**
     * Sets what asks the user for the path of the mailer program.
     */
    public static synchronized void setMailerPathInput(UserInput input) {
        mailerPathInput = input;
    }

    private static synchronized String getMailerPath() {
        if (mailerPath == null && mailerPathInput != null) {
            String path = mailerPathInput.getUserInput();
            // A cancelled or blank answer is kept as "", so the user is asked at most once. While
            // no input is set, the path stays null and is asked for once an input is given.
            mailerPath = (path != null) ? path.trim() : "";
        }
        return mailerPath;
    }

    /**
     * Opens the mail in the user's mail program for sending.
     *
     * @return false when no mail program could be started
     */
    public static boolean send(Mail mail) {
        if (mapiAvailable) {
            try {
                // When the native mailer returns false or throws, the mail falls through to the
                // mailto: route and loses its attachments.
                if (CSI_JNIWrapper.openMapiMailer(null, mail.getToAddrs(), mail.getCcAddrs(), mail.getSubject(),
                                                  mail.getBody(), mail.getAttachments())) {
                    return true;
                }
            }
            catch (Throwable t) {
                Messages.error("MAPI mailer failed", t);
            }
        }
        String uri = mail.toMailToString();
        String path = getMailerPath();
        if (path != null && path.length() > 0) {
            try {
                // The path and the URI go as separate arguments, so no shell splits the URI.
                Runtime.getRuntime().exec(new String[] { path, uri });
                return true;
            }
            catch (Exception e) {
                Messages.error("Failed to start mailer " + path, e);
                return false;
            }
        }
        // Reports success without knowing whether any handler opened the URI.
        LaunchService.openURL(uri);
        return true;
    }
}
