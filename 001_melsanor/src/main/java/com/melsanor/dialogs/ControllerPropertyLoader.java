package com.melsanor.dialogs;

import com.melsanor.core.Property;

/**
 * Loads properties through the controller of the opener's active bean.
 */
class ControllerPropertyLoader implements PropertyLoader
{

    private final DocumentOpener opener;

    ControllerPropertyLoader(DocumentOpener opener)
    {
        this.opener = opener;
    }

    public Property loadProperty(Property property) throws Exception
    {
        return DocumentOpener.beanOf(opener).getController().getProperty(property);
    }
}
