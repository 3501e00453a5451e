package com.melsanor.vuelink.authentication;

/**
 * Basic subclass of {@code AuthorizationException}, used to notify VuelinkServer that a connection must be first
 * authorized. It asks for a username and a password.
 */
public class BasicAuthorizationException extends AuthorizationException {

    /** Serialization ID. */
    private static final long serialVersionUID = 2130704106768783260L;

    /** Text displayed to the user. */
    private static final String BASIC_AUTH_PROMPT = "Please, identify yourself.";

    /** ID used for username entered. */
    public static final String USERNAME_AUTH_PARAM_ID = "username";

    /** ID used for password entered. */
    public static final String PASSWORD_AUTH_PARAM_ID = "password";

    /**
     * Create an authentication exception with the default prompt message.
     *
     * @param rc the return code
     * @param msg the message associated with the exception
     *
     * @deprecated Use the version with a specified prompt message.
     */
    @Deprecated
    public BasicAuthorizationException(final int rc, final String msg) {
        // The deprecated form uses the fixed English prompt "Please, identify yourself.".
        this(rc, msg, BASIC_AUTH_PROMPT);
    }

    public BasicAuthorizationException(final int rc, final String msg, final String promptMsg) {
        super(rc, msg, promptMsg);

        // Order is kept: the username comes first, then the hidden password. "USER_NAME" and
        // "PASSWORD" are display names; the IDs are the constants above.
        addParameter(new AuthorizationParam(USERNAME_AUTH_PARAM_ID, "USER_NAME"));
        addParameter(new AuthorizationParam(PASSWORD_AUTH_PARAM_ID, "PASSWORD", true));
    }

    /**
     * Creates an authentication exception that asks only for the password.
     *
     * @param rc the return code
     * @param msg the message associated with the exception
     * @param promptMsg the message to be displayed to the user
     * @param password text appended to the prompt message
     */
    public BasicAuthorizationException(final int rc, final String msg, final String promptMsg, final char[] password) {
        // The char array becomes part of the prompt text. For example, prompt "Enter" with
        // {'a','b'} gives "Enter (ab) ". A null array throws before the exception is built.
        super(rc, msg, promptMsg + " (" + new String(password) + ") ");
        // Only the password is asked for; no username parameter is added.
        addParameter(new AuthorizationParam(PASSWORD_AUTH_PARAM_ID, "PASSWORD", true));
    }

    /**
     * @param rc the non-localized return code
     * @param msg the message associated with the exception
     * @param promptMsg the message to display to the user
     * @param internalData optional data for the password parameter
     */
    public BasicAuthorizationException(final int rc, final String msg, final String promptMsg,
            final String internalData) {
        super(rc, msg, promptMsg);

        addParameter(new AuthorizationParam(USERNAME_AUTH_PARAM_ID, "USER_NAME"));
        // Internal data is attached to the password parameter only.
        addParameter(new AuthorizationParam(PASSWORD_AUTH_PARAM_ID, "PASSWORD", true, internalData));
    }

    /**
     * @param rc the non-localized return code
     * @param msg the message associated with the exception
     * @param promptMsg the message to display to the user
     * @param password text appended to the prompt message
     * @param internalData optional data for the password parameter
     */
    public BasicAuthorizationException(final int rc, final String msg, final String promptMsg, final char[] password,
            final String internalData) {
        // Same prompt building as the password-only form above: the char array is appended in
        // parentheses.
        super(rc, msg, promptMsg + " (" + new String(password) + ") ");

        addParameter(new AuthorizationParam(PASSWORD_AUTH_PARAM_ID, "PASSWORD", true, internalData));
    }

}
