package com.melsanor.vuebean;

import com.melsanor.core.PAN_RESOURCEINFO;

/**
 * Implementations are used locate the necessary resources needed to render a file. VueBean
 * requires certain resources on the server that are external to the main communication model.
 * Resources are located by unique server-side names. User-specified locators associate a local
 * resource with one or many server resources.
 */
public interface ResourceLocator {
	/**
	 * Locates a resource before any other action is taken on a dwg.
	 * 
	 * @param pData GSI specific data about the field that needs to be located.
	 * @param context Context information about the field that needs to be located. This
	 *        information could be empty if it's not known. Further, more than one context could be
	 *        located based on the field's logic.
	 * @return An array of resources that are available (locally). Null should be returned if no
	 *         local resources can be found.
	 */
	public String[] preLocate(PAN_RESOURCEINFO pData, String context);

	/**
	 * Locates a resource right before it's being sent to the server.
	 * 
	 * @param pData GSI specific data about the field that needs to be located.
	 * @param context Context information about the field that needs to be located. This
	 *        information could be empty if it's not known. Further, more than one context could be
	 *        located based on the field's logic.
	 * @return An array of resources that are available (locally). Null should be returned if no
	 *         local resources can be found.
	 */
	public String[] postLocate(PAN_RESOURCEINFO pData, String context);
}
