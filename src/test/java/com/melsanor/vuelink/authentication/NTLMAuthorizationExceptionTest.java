/*
 * Builds each NTLMAuthorizationException constructor's parameter list into one string. Each
 * assertion then checks, in a single comparison, which IDs the list asks for, their order, that
 * none repeats, and which one carries data.
 */
package com.melsanor.vuelink.authentication;

import static org.junit.Assert.assertEquals;

import java.util.Collections;

import org.junit.Test;

/** NTLMAuthorizationException: each constructor asks for each parameter once. */
public class NTLMAuthorizationExceptionTest {

    private static String ids(AuthorizationException e) {
        StringBuilder ids = new StringBuilder();
        for (AuthorizationParam p : Collections.list(e.getParameters())) {
            // Each parameter prints as its ID, followed by =data when it has internal data. The
            // results are joined with spaces and trimmed.
            ids.append(p.getID()).append(p.getInternalData() != null ? "=" + p.getInternalData() : "").append(' ');
        }
        return ids.toString().trim();
    }

    @Test
    public void asksForEachParameterOnce() {
        // Given a char array, the constructor asks for no username. Without one it asks for
        // username first. In both, only password carries the data.
        assertEquals("password=data host domain",
            ids(new NTLMAuthorizationException(1, "denied", "Password", "x".toCharArray(), "data")));
        assertEquals("username password=data host domain",
            ids(new NTLMAuthorizationException(1, "denied", "Log in", "data")));
    }
}
