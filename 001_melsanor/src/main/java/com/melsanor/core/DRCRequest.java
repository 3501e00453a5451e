package com.melsanor.core;

import java.io.Serializable;

/**
 * The design rules to check on a board (ECAD design rule check): clearances, sizes, counts and
 * the checks to run, with the units and the insertion of the page.
 */
public class DRCRequest implements Serializable
{
	static final long serialVersionUID = -3418957283675540927L;

	private double minClearanceTraceToTrace;
	private double minClearancePadToPad;
	private double minClearancePadToTrace;
	private double minClearanceCompToComp;
	private double minRouteWidth;
	private double maxRouteWidth;
	private double minRouteLength;
	private double maxRouteLength;
	private double minDrillHoleSize;
	private double maxDrillHoleSize;
	private double minAnnularRing;
	private double minPadDia;
	private double acuteAngle;
	private int maxViaCount;
	private int maxViolations;
	private boolean shortCircuit;
	private boolean emptyNets;
	private boolean unconnectedPin;
	private boolean unRoutedTraces;
	private boolean singleConnection;
	private double unitsFactor = 1.0;
	private String unitsString;
	private DocumentInsertionInfo insertionInfo;

	public double getMinClearanceTraceToTrace() { return minClearanceTraceToTrace; }
	public void setMinClearanceTraceToTrace(double value) { minClearanceTraceToTrace = value; }

	public double getMinClearancePadToPad() { return minClearancePadToPad; }
	public void setMinClearancePadToPad(double value) { minClearancePadToPad = value; }

	public double getMinClearancePadToTrace() { return minClearancePadToTrace; }
	public void setMinClearancePadToTrace(double value) { minClearancePadToTrace = value; }

	public double getMinClearanceCompToComp() { return minClearanceCompToComp; }
	public void setMinClearanceCompToComp(double value) { minClearanceCompToComp = value; }

	public void setMinRouteWidth(double value) { minRouteWidth = value; }
	public void setMaxRouteWidth(double value) { maxRouteWidth = value; }
	public void setMinRouteLength(double value) { minRouteLength = value; }
	public void setMaxRouteLength(double value) { maxRouteLength = value; }
	public void setMinDrillHoleSize(double value) { minDrillHoleSize = value; }
	public void setMaxDrillHoleSize(double value) { maxDrillHoleSize = value; }
	public void setMinAnnularRing(double value) { minAnnularRing = value; }
	public void setMinPadDia(double value) { minPadDia = value; }
	public void setAcuteAngle(double value) { acuteAngle = value; }

	public int getMaxViaCount() { return maxViaCount; }
	public void setMaxViaCount(int value) { maxViaCount = value; }

	/** @return the number of violations after which the check stops */
	public int getMaxViolations() { return maxViolations; }
	public void setMaxViolations(int value) { maxViolations = value; }

	public boolean isShortCircuitSet() { return shortCircuit; }
	public void setShortCircuit(boolean check) { shortCircuit = check; }

	public boolean isEmptyNetsSet() { return emptyNets; }
	public void setEmptyNets(boolean check) { emptyNets = check; }

	public boolean isUnconnectedPinSet() { return unconnectedPin; }
	public void setUnconnectedPin(boolean check) { unconnectedPin = check; }

	public void setUnRoutedTraces(boolean check) { unRoutedTraces = check; }
	public void setSingleConnection(boolean check) { singleConnection = check; }

	/** @return the factor from document units to the units shown */
	public double getUnitsFactor() { return unitsFactor; }
	public void setUnitsFactor(double factor) { unitsFactor = factor; }

	public String getUnitsString() { return unitsString; }
	public void setUnitsString(String units) { unitsString = units; }

	public DocumentInsertionInfo getInsertionInfo() { return insertionInfo; }
	public void setInsertionInfo(DocumentInsertionInfo info) { insertionInfo = info; }
}
