package com.melsanor.jvue2d.drc;

/**
	Marker type for the package-visible CandidatePair constructor.
*/
class AccessMarker {
}
