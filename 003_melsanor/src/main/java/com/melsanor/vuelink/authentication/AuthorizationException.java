package com.melsanor.vuelink.authentication;

import com.melsanor.vuelink.defs.VuelinkException;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Used to notify VuelinkServer that a connection must be first authorized. Carries the prompt message
 * and the parameters and options to ask the user for.
 *
 */
public class AuthorizationException extends VuelinkException {

    /** Serialization ID. */
    private static final long serialVersionUID = 9082830461759936316L;

    /** Message regarding username and password. */
    private final String m_promptMsg;

    /** List of parameters required for connection. */
    private final Vector<AuthorizationParam> m_params = new Vector<AuthorizationParam>(1);

    /**
     * Options start empty; none of the exception subclasses here add any.
     */
    private final Vector<AuthorizationOption> m_options = new Vector<AuthorizationOption>(0);

    /**
     * Creates a new {@code AuthorizationException}.
     *
     * @param rc the return code
     * @param msg the message associated with the exception
     * @param promptMsg the message displayed to user regarding username and password
     */
    public AuthorizationException(final int rc, final String msg, final String promptMsg) {
        // The prompt is kept apart from msg, which goes to VuelinkException.
        super(rc, msg);

        m_promptMsg = promptMsg;
    }

    /**
     * Adds a new parameter to this exception.
     *
     * @param param the new parameter
     */
    public void addParameter(final AuthorizationParam param) {
        // Parameters keep insertion order, which is the order getParameters reports. Duplicates
        // are not checked.
        m_params.add(param);
    }

    /**
     * Adds a new option to this exception.
     *
     * @param option the new option
     */
    public void addOption(final AuthorizationOption option) {
        m_options.add(option);
    }

    /**
     * Gets the message to be displayed to the user regarding username and password.
     *
     * @return the message
     */
    public String getPromptMessage() {
        return m_promptMsg;
    }

    /**
     * Gets all required parameters for this exception.
     *
     * @return all parameters
     */
    public Enumeration<AuthorizationParam> getParameters() {
        return m_params.elements();
    }

    public Enumeration<AuthorizationOption> getOptions() {
        return m_options.elements();
    }

}
