package com.melsanor.ecadaction.dialogs;

import com.melsanor.core.DRCRequest;
import com.melsanor.util.Profile;
import com.melsanor.util.Util;

/** Definition of a DRC rule. */
public class DrcRule {
  /** Pad to pad clearance. */
  public static final int PAD_TO_PAD = 1;
  
  /** Pad to trace clearance. */
  public static final int PAD_TO_TRACE = 2;
  
  /** Trace to trace clearance. */
  public static final int TRACE_TO_TRACE = 3;
  
  /** Component to component clearance. */
  public static final int COMP_TO_COMP = 4;
  
  /** Annular ring. */
  public static final int ANNULAR_RING = 5;
  
  /** Pad diameter. */
  public static final int PAD_DIAMETER = 6;
  
  /** Via count. */
  public static final int VIA_COUNT = 7;
  
  /** Acute angle. */
  public static final int ACUTE_ANGLE = 8;
  
  /** Minimum drill hole size. */
  public static final int MIN_DRILL_SIZE = 9;
  
  /** Maximum drill hole size. */
  public static final int MAX_DRILL_SIZE = 10;
  
  /** Minimum route width. */
  public static final int MIN_ROUTE_WIDTH = 11;
  
  /** Maximum route width. */
  public static final int MAX_ROUTE_WIDTH = 12;
  
  /** Minimum route length. */
  public static final int MIN_ROUTE_LENGTH = 13;
  
  /** Maximum route length. */
  public static final int MAX_ROUTE_LENGTH = 14;
  
  /** Report empty nets. */
  public static final int EMPTY_NETS = 15;
  
  /** Report unrouted traces. */
  public static final int UNROUTED_TRACES = 16;
  
  /**
   * Rule type constants are 1-based and index PROFILE_KEYS as ruleType - 1, so a new constant
   * needs a matching row in the same position.
   */
  public static final int SINGLE_CONNECTION = 17;
  
  public static final int SHORT_CIRCUIT = 18;
  
  public static final int UNCONNECTED_PIN = 19;
  
  /** Profile keys {enabled, value} for each type of rule. */
  private static final String[][] PROFILE_KEYS = {
    { "ECAD_DRC_CHECK_PP", "ECAD_DRC_EDIT_PP" },
    { "ECAD_DRC_CHECK_PT", "ECAD_DRC_EDIT_PT" },
    { "ECAD_DRC_CHECK_TT", "ECAD_DRC_EDIT_TT" },
    { "ECAD_DRC_CHECK_CC", "ECAD_DRC_EDIT_CC" },
    { "ECAD_DRC_CHECK_ANULARRING", "ECAD_DRC_EDIT_ANULARRING" },
    { "ECAD_DRC_CHECK_PADDIA", "ECAD_DRC_EDIT_PADDIA" },
    { "ECAD_DRC_CHECK_VIACOUNT", "ECAD_DRC_EDIT_VIACOUNT" },
    { "ECAD_DRC_CHECK_ACUTEANGLE", "ECAD_DRC_EDIT_ACUTEANGLE" },
    { "ECAD_DRC_CHECK_MINDRILLSIZE", "ECAD_DRC_EDIT_MINDRILLSIZE" },
    { "ECAD_DRC_CHECK_MAXDRILLSIZE", "ECAD_DRC_EDIT_MAXDRILLSIZE" },
    { "ECAD_DRC_CHECK_MINROUTEWIDTH", "ECAD_DRC_EDIT_MINROUTEWIDTH" },
    { "ECAD_DRC_CHECK_MAXROUTEWIDTH", "ECAD_DRC_EDIT_MAXROUTEWIDTH" },
    { "ECAD_DRC_CHECK_MINROUTELENGTH", "ECAD_DRC_EDIT_MINROUTELENGTH" },
    { "ECAD_DRC_CHECK_MAXROUTELENGTH", "ECAD_DRC_EDIT_MAXROUTELENGTH" },
    { "ECAD_DRC_CHECK_EMPTYNETS", "" },
    { "ECAD_DRC_CHECK_UNROUTEDTRACES", "" },
    { "ECAD_DRC_CHECK_SINGLECONN", "" },
    { "ECAD_DRC_CHECK_SHORTCIRCUIT", "" },
    { "ECAD_DRC_CHECK_UNCONNECTEDPIN", "" },
  };
  
  /**
   * UNSET and NOT_SET both equal -1, so getValueText treats a type left unset as NOT_SET.
   */
  private static final int UNSET = -1;

  /** This value enabled flag is not set. */
  public static final int NOT_SET = -1;
  
  /** An integer value type. */
  public static final int INT_TYPE = 0;
  
  /** A double value type. */
  public static final int DOUBLE_TYPE = 1;
  
  /** The rule type. */
  private int ruleType;
  
  /** The UI name. */
  private String label;
  
  /** The value type. */
  private int valueType = UNSET;
  
  /** The enabled state. */
  private boolean enabled;
  
  /** The rule value. */
  private Object value;
  
  /**
   * Constructs this object.
   * @param ruleType The rule type.
   * @param label The UI name.
   * @param valueType The value type.
   */
  public DrcRule(int ruleType, String label, int valueType) {
    this.ruleType = ruleType;
    this.label = label;
    // Any valueType other than INT_TYPE or DOUBLE_TYPE leaves value null.
    this.valueType = valueType;
    
    if (valueType == INT_TYPE) {
      value = new Integer(0); 
    } else if (valueType == DOUBLE_TYPE) {
      value = new Double(0.0);
    }
  }
  
  /**
   * @return The rule type.
   */
  public int getRuleType() {
    return ruleType;
  }

  /**
   * @return The UI name.
   */
  public String getLabel() {
    return label;
  }
  
  /**
   * @return The enabled flag.
   */
  public boolean isEnabled() {
    return enabled;
  }
  
  /**
   * Sets the enabled flag.
   * @param enabled The enabled flag.
   */
  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }
  
  /**
   * @return The value.
   */
  public Object getValue() {
    return value;
  }

  /**
   * @param value The new value.
   */
  public void setValue(Object value) {
    this.value  = value;
  }
  
  /**
   * @return The value type.
   */
  public int getValueType() {
    return valueType;
  }

  /**
   * @return The value as text, or the empty string if the type is not set.
   */
  public String getValueText() {
    switch (valueType) {
      case NOT_SET:
        return "";
      case INT_TYPE:
        Integer intValue = (Integer)value;
        // Throws ClassCastException if setValue stored something other than an Integer.
        return "" + intValue.intValue();
      case DOUBLE_TYPE:
        // Formats with the Util.formatDouble arguments 4, 6 and true.
        return Util.formatDouble(getDoubleValue(), 4, 6, true);
      default:
        return "";
    }
  }
  
  /**
   * Scales the value.
   * @param factor The scaling factor.
   */
  public void applyScale(double factor) {    
    if (valueType == DOUBLE_TYPE) {
      // Replaces the stored value, so calling this twice compounds the scale; integer rules are
      // never scaled.
      value = new Double(getDoubleValue() * factor);                
    }
  }
  
  /**
   * Loads the enabled/value pair from a profile.
   * @param p The profile.
   * @param factor The scaling factor.
   */
  public void loadFromProfile(Profile p, double factor) {
    // The enabled flag defaults to false when the key is missing.
    enabled = p.getBoolean("ECAD", PROFILE_KEYS[ruleType - 1][0], false);
    
    if (valueType == INT_TYPE) {
      // Falls back to the current value when the profile has no entry.
      value = new Integer(p.getInteger("ECAD", PROFILE_KEYS[ruleType - 1][1], 
        ((Integer)value).intValue()));    
    } else if (valueType == DOUBLE_TYPE) {
      value = new Double(p.getDouble("ECAD", PROFILE_KEYS[ruleType - 1][1], 
        ((Double)value).doubleValue()));
      // Stored profile values are scaled by factor on load; saveToProfile multiplies by its factor
      // on save. For a stored 2.0, a load factor of 0.5 gives 1.0, and saving with 2.0 writes 2.0
      // again.
      applyScale(factor);
    }
  }
  
  /**
   * Saves the enabled/value pair into a profile.
   * @param p The profile.
   * @param factor The scaling factor.
   */
  public void saveToProfile(Profile p, double factor) {
    p.addBoolean("ECAD", PROFILE_KEYS[ruleType - 1][0], enabled);
    
    // The last five rule types have an empty value key in PROFILE_KEYS, so they must not be built
    // with INT_TYPE or DOUBLE_TYPE.
    if (valueType == INT_TYPE) {
      p.addInteger("ECAD", PROFILE_KEYS[ruleType - 1][1], ((Integer)value).intValue());
    } else if (valueType == DOUBLE_TYPE) {
      p.addDouble("ECAD", PROFILE_KEYS[ruleType - 1][1], factor * getDoubleValue());
    }
  }
  
  /**
   * Applies this rule to a request.
   * @param request The request.
   * @param factor The scaling factor.
   */
  public void applyToRequest(DRCRequest request, double factor) {
    // Disabled rules leave the request untouched, so the boolean checks below are only ever set to
    // true here.
    if (!enabled) {
      return;
    }
    
    switch (ruleType) {
      case PAD_TO_PAD:
        request.setMinClearancePadToPad(factor * getDoubleValue());
        break;
      case PAD_TO_TRACE:
        request.setMinClearancePadToTrace(factor * getDoubleValue());
        break;
      case TRACE_TO_TRACE:
        request.setMinClearanceTraceToTrace(factor * getDoubleValue());
        break;
      case COMP_TO_COMP:
        request.setMinClearanceCompToComp(factor * getDoubleValue());
        break;
      case ANNULAR_RING:
        request.setMinAnnularRing(factor * getDoubleValue());
        break;
      case PAD_DIAMETER:
        request.setMinPadDia(factor * getDoubleValue());
        break;
      case VIA_COUNT:
        // VIA_COUNT reads value as an Integer, so it needs INT_TYPE.
        request.setMaxViaCount(((Integer)value).intValue());
        break;
      case ACUTE_ANGLE:
        // Acute angle is not scaled by the factor, unlike the length rules.
        request.setAcuteAngle(getDoubleValue());
        break;
      case MIN_DRILL_SIZE:
        request.setMinDrillHoleSize(factor * getDoubleValue());
        break;
      case MAX_DRILL_SIZE:
        request.setMaxDrillHoleSize(factor * getDoubleValue());
        break;
      case MIN_ROUTE_WIDTH:
        request.setMinRouteWidth(factor * getDoubleValue());
        break;
      case MAX_ROUTE_WIDTH:
        request.setMaxRouteWidth(factor * getDoubleValue());
        break;
      case MIN_ROUTE_LENGTH:
        request.setMinRouteLength(factor * getDoubleValue());
        break;
      case MAX_ROUTE_LENGTH:
        request.setMaxRouteLength(factor * getDoubleValue());
        break;
      case EMPTY_NETS:
        request.setEmptyNets(isEnabled());
        break;
      case UNROUTED_TRACES:
        request.setUnRoutedTraces(isEnabled());
        break;
      case SINGLE_CONNECTION:
        request.setSingleConnection(isEnabled());
        break;
      case SHORT_CIRCUIT:
        request.setShortCircuit(isEnabled());
        break;
      case UNCONNECTED_PIN:
        request.setUnconnectedPin(isEnabled());
        break;
    }
  }

  private double getDoubleValue() {
    if (value == null) {
      // A null value gives -1.0. For a non-Double value, the cast below throws.
      return (double)NOT_SET;
    }
    
    Double dValue = (Double)value;
    return dValue.doubleValue();
  }
}
