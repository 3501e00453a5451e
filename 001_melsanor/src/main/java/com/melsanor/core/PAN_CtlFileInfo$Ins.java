package com.melsanor.core;

import java.io.Serializable;

/*
    Ins class encapsulates the information needed to insert an image into a page.
*/
	public class PAN_CtlFileInfo$Ins implements Serializable {
		static final long serialVersionUID = 9121954681966738932L;

		/**
		 * Every copy path allocates new points, so an Ins never shares them with its source.
		 */
		public PAN_CtlPoint offset = null;  // X-Y insertion offset in the units
		public PAN_CtlPoint scale  = null;  // X-Y scale
		public PAN_CtlPoint dpi    = null;  // X-Y DPI resolution

		public double rot          = 0.0D;  // rotation
		public short  flip         = 0;

		public int    units        = 0;

		public short  page         = 1;     // Page number in a multi-page document

		public PAN_CtlFileInfo$Ins() {}

		/**
		 * Throws NullPointerException when ins is null.
		 */
		public PAN_CtlFileInfo$Ins(PAN_CtlFileInfo$Ins ins) {
			offset = new PAN_CtlPoint(ins.offset);
			scale  = new PAN_CtlPoint(ins.scale);
			dpi    = new PAN_CtlPoint(ins.dpi);
			rot    = ins.rot;
			flip   = ins.flip;
			units  = ins.units;
			page   = ins.page;
		}

		public PAN_CtlFileInfo$Ins(DocumentInsertionInfo insertionInfo) {
			setInsertionInfo(insertionInfo);
		}

		public void setInsertionInfo(DocumentInsertionInfo insertionInfo) {
			DocumentInsertionInfo info = insertionInfo;
			// A null info keeps all current values, including the defaults of page 1 and rotation
			// 0.
			if (info != null) {
				offset = new PAN_CtlPoint(info.offset);
				scale  = new PAN_CtlPoint(info.scale);
				dpi    = new PAN_CtlPoint(info.dpi);
				rot    = info.rot;
				flip   = info.flip;
				units  = info.units;
				page   = info.page;
			}
		}
		
		public void setRot(double rot) {
			this.rot = rot;
		}
	}
