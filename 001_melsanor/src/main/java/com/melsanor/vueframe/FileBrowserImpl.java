/*
 * Implements the file browser by showing the file-open dialog for the frame and returning the
 * chosen document id.
 */
package com.melsanor.vueframe;

import com.melsanor.core.DocID;
import com.melsanor.util.FileBrowser;
import com.melsanor.vueaction.VueActionFileOpen;

/*package*/ class FileBrowserImpl implements FileBrowser {
	
	private final VueFrame frame;
	
/**
* Constructor.
*/	
	
	/*package*/ FileBrowserImpl(VueFrame vueframe) {
		frame = vueframe;
	}

	public DocID browse () {
		return VueActionFileOpen.showFileOpenDialog(frame);
	}
}
