/*
 * Accepts only entities whose type value is strictly greater than the one it was built with; it is
 * used to search descendants for section settings.
 */
package com.melsanor.jvue3d.common;

import com.melsanor.jvue3d.EntityFilter;
import com.melsanor.jvue3d.VueEntity;

class SectionTypeFilter
	implements EntityFilter
{
	private final ModelSectioning owner;
	private final int type;

	SectionTypeFilter(ModelSectioning o, int t)
	{
		owner = o;
		type = t;
	}

	public boolean ok(VueEntity e)
	{
		return e.getType() > type;
	}
}
