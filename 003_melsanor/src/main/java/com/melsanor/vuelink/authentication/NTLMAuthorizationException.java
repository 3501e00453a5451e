package com.melsanor.vuelink.authentication;

/**
 * Authorization exception that also asks for the host and the domain.
 **/
public class NTLMAuthorizationException extends BasicAuthorizationException {
    private static final long serialVersionUID = -5061738068175285089L;

    /** ID used for host. */
    public static final String HOST_AUTH_PARAM_ID = "host";

    /** ID used for the domain. */
    public static final String DOMAIN_AUTH_PARAM_ID = "domain";

    /**
     * @see BasicAuthorizationException#BasicAuthorizationException(int, String)
     */
    public NTLMAuthorizationException(final int rc, final String msg) {
        super(rc, msg);

        setNTLMParams();
    }

    /**
     * @see BasicAuthorizationException#BasicAuthorizationException(int, String, String)
     */
    public NTLMAuthorizationException(final int rc, final String msg, final String promptMsg) {
        super(rc, msg, promptMsg);

        setNTLMParams();
    }

    /**
     * @see BasicAuthorizationException#BasicAuthorizationException(int, String, String, String)
     */
    public NTLMAuthorizationException(final int rc, final String msg, final String promptMsg,
            final String internalData) {
        super(rc, msg, promptMsg, internalData);

        setNTLMParams();
    }

    /**
     * @see BasicAuthorizationException#BasicAuthorizationException(int, String, String, char[], String)
     */
    public NTLMAuthorizationException(final int rc, final String msg, final String promptMsg, final char[] password,
            final String internalData) {
        super(rc, msg, promptMsg, password, internalData);

        setNTLMParams();
    }

    private void setNTLMParams() {
        addParameter(new AuthorizationParam(HOST_AUTH_PARAM_ID, "Host"));
        addParameter(new AuthorizationParam(DOMAIN_AUTH_PARAM_ID, "Domain"));
    }
}
