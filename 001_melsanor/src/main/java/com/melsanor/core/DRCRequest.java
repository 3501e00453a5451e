/*
 * Holds the design rule check settings as one serializable value. Each numeric limit starts at -1,
 * each check flag starts false, the units factor starts at 1.0, and the units string and insertion
 * info start null. The getters and setters only read and store fields. No rule is validated and no
 * field depends on another, so the setters can be called in any order.
 */
package com.melsanor.core;

import java.io.Serializable;

/**
 * The design rules to check on a board (ECAD design rule check): clearances, sizes, counts and
 * the checks to run, with the units and the insertion of the page.
 */
public class DRCRequest implements Serializable
{
	/**
	 * Fixed so the serialized form stays readable; changing it makes instances written under the
	 * old value fail to deserialize.
	 */
	static final long serialVersionUID = -3418957283675540927L;

	// A limit left at -1 is not checked (the dialogs set only the rules that are ticked).
	private double minClearanceTraceToTrace = -1;
	private double minClearancePadToPad = -1;
	private double minClearancePadToTrace = -1;
	private double minClearanceCompToComp = -1;
	private double minRouteWidth = -1;
	private double maxRouteWidth = -1;
	private double minRouteLength = -1;
	private double maxRouteLength = -1;
	private double minDrillHoleSize = -1;
	private double maxDrillHoleSize = -1;
	private double minAnnularRing = -1;
	private double minPadDia = -1;
	private double acuteAngle = -1;
	/**
	 * Uses the same -1 sentinel as the double limits, though it is an int.
	 */
	private int maxViaCount = -1;
	/**
	 * Defaults to 0, not -1, unlike the limits above.
	 */
	private int maxViolations;
	/**
	 * These five checks are requested only when set to true, so a new request asks for none of
	 * them.
	 */
	private boolean shortCircuit;
	private boolean emptyNets;
	private boolean unconnectedPin;
	private boolean unRoutedTraces;
	private boolean singleConnection;
	/**
	 * The default 1.0 leaves values as they are in document units, for example 0.2 stays 0.2.
	 */
	private double unitsFactor = 1.0;
	private String unitsString;
	/**
	 * Stays null until set.
	 */
	private DocumentInsertionInfo insertionInfo;

	/**
	 * Returns the stored value as is, which is -1 if the rule was never set; each getter below
	 * does the same.
	 */
	public double getMinClearanceTraceToTrace() { return minClearanceTraceToTrace; }
	public void setMinClearanceTraceToTrace(double value) { minClearanceTraceToTrace = value; }

	public double getMinClearancePadToPad() { return minClearancePadToPad; }
	public void setMinClearancePadToPad(double value) { minClearancePadToPad = value; }

	public double getMinClearancePadToTrace() { return minClearancePadToTrace; }
	public void setMinClearancePadToTrace(double value) { minClearancePadToTrace = value; }

	public double getMinClearanceCompToComp() { return minClearanceCompToComp; }
	public void setMinClearanceCompToComp(double value) { minClearanceCompToComp = value; }

	/**
	 * Each minimum and maximum pair is stored independently, and nothing checks that the minimum
	 * stays at or below the maximum.
	 */
	public double getMinRouteWidth() { return minRouteWidth; }
	public void setMinRouteWidth(double value) { minRouteWidth = value; }
	public double getMaxRouteWidth() { return maxRouteWidth; }
	public void setMaxRouteWidth(double value) { maxRouteWidth = value; }
	public double getMinRouteLength() { return minRouteLength; }
	public void setMinRouteLength(double value) { minRouteLength = value; }
	public double getMaxRouteLength() { return maxRouteLength; }
	public void setMaxRouteLength(double value) { maxRouteLength = value; }
	public double getMinDrillHoleSize() { return minDrillHoleSize; }
	public void setMinDrillHoleSize(double value) { minDrillHoleSize = value; }
	public double getMaxDrillHoleSize() { return maxDrillHoleSize; }
	public void setMaxDrillHoleSize(double value) { maxDrillHoleSize = value; }
	public double getMinAnnularRing() { return minAnnularRing; }
	public void setMinAnnularRing(double value) { minAnnularRing = value; }
	public double getMinPadDia() { return minPadDia; }
	public void setMinPadDia(double value) { minPadDia = value; }
	/** @return the angle in degrees below which two joined segments are reported */
	public double getAcuteAngle() { return acuteAngle; }
	public void setAcuteAngle(double value) { acuteAngle = value; }

	/**
	 * Returns -1 until a count is set.
	 */
	public int getMaxViaCount() { return maxViaCount; }
	public void setMaxViaCount(int value) { maxViaCount = value; }

	/** @return the number of violations after which the check stops */
	public int getMaxViolations() { return maxViolations; }
	public void setMaxViolations(int value) { maxViolations = value; }

	/**
	 * Each of these getters reports only whether its check was requested.
	 */
	public boolean isShortCircuitSet() { return shortCircuit; }
	public void setShortCircuit(boolean check) { shortCircuit = check; }

	public boolean isEmptyNetsSet() { return emptyNets; }
	public void setEmptyNets(boolean check) { emptyNets = check; }

	public boolean isUnconnectedPinSet() { return unconnectedPin; }
	public void setUnconnectedPin(boolean check) { unconnectedPin = check; }

	public boolean isUnRoutedTracesSet() { return unRoutedTraces; }
	public void setUnRoutedTraces(boolean check) { unRoutedTraces = check; }
	public boolean isSingleConnectionSet() { return singleConnection; }
	public void setSingleConnection(boolean check) { singleConnection = check; }

	/** @return the factor from document units to the units shown */
	public double getUnitsFactor() { return unitsFactor; }
	public void setUnitsFactor(double factor) { unitsFactor = factor; }

	public String getUnitsString() { return unitsString; }
	public void setUnitsString(String units) { unitsString = units; }

	public DocumentInsertionInfo getInsertionInfo() { return insertionInfo; }
	/**
	 * Stores the given reference without copying it, so later changes to that object show through
	 * this request.
	 */
	public void setInsertionInfo(DocumentInsertionInfo info) { insertionInfo = info; }
}
