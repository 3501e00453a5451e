/*
 * Supplies the decrypter's public key, Base64-encoded, as the value of a property named after the
 * requested one; the query, session and arguments are not used.
 */
package com.melsanor.vuelink.propsaction;

import com.melsanor.vuelink.authentication.Decrypter;
import com.melsanor.vuelink.context.DMSContext;
import com.melsanor.vuelink.defs.VuelinkException;
import com.melsanor.vuelink.io.Base64;
import com.melsanor.vuelink.property.Property;
import com.melsanor.vuelink.propsaction.arguments.DMSArgument;
import com.melsanor.vuelink.query.DMSQuery;
import com.melsanor.vuelink.session.DMSSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** Returns the decrypter's public key, Base64-encoded. */
public class GetPropPK implements DMSGetPropAction<DMSContext> {
	private static final Logger m_logger = LogManager.getLogger(GetPropPK.class);

	@Override
	public DMSProperty execute(DMSContext dmsContext, DMSSession session, DMSQuery dmsQuery, DMSArgument[] dmsArguments,
			Property property) throws VuelinkException {
		m_logger.debug("Enter GetPropPK .....");
		String keyBase64String = Base64.encode(Decrypter.getDecrypter().getPublicKey());
		// The result keeps the requested property's name; the string constructor stores the key as
		// both the string value and the single object value.
		return new DMSProperty(property.getName(), keyBase64String);
	}

}
