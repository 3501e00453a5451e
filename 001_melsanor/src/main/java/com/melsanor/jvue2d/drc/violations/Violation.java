package com.melsanor.jvue2d.drc.violations;

import java.util.Enumeration;

/**
 * One design rule violation: its texts, the entities that form it, its priority and code.
 */
public interface Violation {

	String getCsvLine(ViolationContext lookup);

	/** Brief or full description, as the lookup's brief flag says. */
	String getMessage(ViolationContext lookup);

	Enumeration getEntities(ViolationContext lookup);

	int getPriority();

	int getCode();
}
