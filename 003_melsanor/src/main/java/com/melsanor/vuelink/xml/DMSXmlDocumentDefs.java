package com.melsanor.vuelink.xml;

/**
 * Names shared by the LCP XML documents.
 */
public interface DMSXmlDocumentDefs {
}
