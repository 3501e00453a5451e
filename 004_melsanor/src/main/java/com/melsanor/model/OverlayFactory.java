package com.melsanor.model;

import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.PAN_OverlayData;

import java.util.HashMap;

/**
 * Conviennence class for creating cached overlays.
 */
public class OverlayFactory {
	/**
	 * Creates a cached overlay given the passed in overlay data.
	 *
	 * @param  data  the data to inject into the newly created overlay
	 * @param  overlay  the cached overlay used for session data
	 *
	 * @return  the newly cached overlay created
	 */
	public static CachedOverlay create(PAN_OverlayData data, CachedOverlay overlay) {
		// Unknown data types, or types whose payload is null, return null.
		BaseOverlay result = null;
		switch (data.getDataType()) {
		case 2:
			result = new BaseOverlay(overlay.getViewContext(), (OverlayContext) overlay.getLoader());
			break;
		case 1:
			if (data.getBandListData() != null) {
				result = new CmfOverlay(overlay.getViewContext(), (OverlayContext) overlay.getLoader(), new HashMap(), true);
			}
			break;
		case 0:
			if (data.getRasterData() != null) {
				RasterOverlay ovl = new RasterOverlay(overlay.getViewContext(), (OverlayContext) overlay.getLoader());
				PAN_CtlRange ctlr = data.getOverlay().getSrcExtents();
				if (ctlr != null) {
					// Source extents are widened outward to whole units. Example: 1.2 to 3.7
					// becomes 1.0 to 4.0.
					ctlr = new PAN_CtlRange(Math.floor(ctlr.min.x), Math.floor(ctlr.min.y), Math.ceil(ctlr.max.x), Math.ceil(ctlr.max.y));
					data.getOverlay().setSrcExtents(ctlr);
				}
				ovl.setOverlay(data.getOverlay());
				result = ovl;
			}
			break;
		}
		return result;
	}
}
