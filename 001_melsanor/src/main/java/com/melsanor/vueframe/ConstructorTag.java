package com.melsanor.vueframe;

/*package*/ class ConstructorTag {
	
/**
* Constructor.
*
* Marker type used to reach the private constructor of BarTabListener.
*/	
	
	/*package*/ ConstructorTag() {
	}

}
