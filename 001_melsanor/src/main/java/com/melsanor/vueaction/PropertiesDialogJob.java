package com.melsanor.vueaction;

import com.melsanor.core.Property;
import com.melsanor.job.Job;
import com.melsanor.vueaction.dialogs.PropertiesDialog;

class PropertiesDialogJob extends Job {
			
	private final PropertiesDialog pd;
	private final VueActionFileProperties prop;
	
	PropertiesDialogJob(VueActionFileProperties prop, String name, PropertiesDialog pd) {
		super(name);
		this.prop = prop;
		this.pd = pd;
	}
	
	//overrides the doWork() of Job class
	public void doWork() {
		Property[] props = prop.getAllProperties();
		pd.setProperties(props);
	}

}
