/*
 * Keeps a measure calibration factor with distance and area unit codes, and moves them to and from
 * a Profile. setProfile reads all three with fixed fallbacks, getProfile turns them into
 * string-valued WIN_INIENTRY records, and writeProfile hands the typed values directly to a
 * Profile.
 */
package com.melsanor.common;

import com.melsanor.core.WIN_INIENTRY;
import com.melsanor.util.Profile;

import java.io.Serializable;

/**
 * Holds the measure calibration and the distance and area units,
 * read from and written to the profile.
 */

public class MeasureProfile implements Serializable
{
   //
   // Members
   //

   private double m_calib = 1.0;  // The calibration for the measure object.
   /**
    * Unit codes are plain ints; 65535 is the fallback in both the no-argument constructor and
    * setProfile.
    */
   private int m_distanceUnits; 
   private int m_areaUnits;
   
   //
   // Constants
   //
   
   public static final String SECTION_MEASURE = "Measure";
   public static final String ENTRY_CALIBRATION = "Calibration";
   public static final String ENTRY_DISTANCE_UNITS = "Distance Units";
   public static final String ENTRY_AREA_UNITS = "Area Units";
   

   /**
    * A fixed serialVersionUID makes Java serialization compare this value rather than one computed
    * from the class shape.
    */
   static final long serialVersionUID = 2168624254397636791L;

   //
   //Public Methods
   //

   public MeasureProfile()
   {
      m_calib = 1;
      m_distanceUnits = 65535;
      m_areaUnits = 65535;
   }

   public MeasureProfile(double calibration, int distanceUnits, int areaUnits)
   {
      m_calib =  calibration;
      m_distanceUnits = distanceUnits;
      m_areaUnits = areaUnits;
   }

   /**
    * Copies through the getters; a null rhs throws NullPointerException.
    */
   public MeasureProfile(MeasureProfile rhs)
   {
      m_calib =  rhs.getCalibration();
      m_distanceUnits = rhs.getDistanceUnits();
      m_areaUnits = rhs.getAreaUnits();
   }

   public void setCalibration(double calibration)
   {
      m_calib = calibration;
   }

   public double getCalibration()
   {
      return m_calib;
   }
   
   public int getDistanceUnits()
   {
      return m_distanceUnits;
   }

   public void setDistanceUnits(int mode)
   {
      m_distanceUnits = mode;
   }   

   public int getAreaUnits()
   {
      return m_areaUnits;
   }

   public void setAreaUnits(int mode)
   {
      m_areaUnits = mode;
   }
   
   /**
    * A missing entry resets the field to the fixed fallback, 1 for calibration or 65535 for the
    * units, and discards whatever was set before.
    */
   public void setProfile(Profile profile)
   {
      m_calib = profile.getDouble(
                        SECTION_MEASURE,
                        ENTRY_CALIBRATION,
                        1);
      m_distanceUnits = profile.getInteger(
                       SECTION_MEASURE, 
                       ENTRY_DISTANCE_UNITS, 
                       65535 );
      m_areaUnits = profile.getInteger(
                       SECTION_MEASURE, 
                       ENTRY_AREA_UNITS, 
                       65535 );
   }

   /**
    * Each value is written as its decimal string, e.g. a calibration of 2.5 becomes "2.5" and a
    * default unit code becomes "65535".
    */
   public WIN_INIENTRY[] getProfile()
   {
      WIN_INIENTRY[] entries;

      entries = new WIN_INIENTRY[3];

      entries[0] = new WIN_INIENTRY(SECTION_MEASURE, 
                                    ENTRY_CALIBRATION, 
                                    new Double(m_calib).toString());
      entries[1] = new WIN_INIENTRY(SECTION_MEASURE, 
                                    ENTRY_DISTANCE_UNITS, 
                                    new Integer(m_distanceUnits).toString());
      entries[2] = new WIN_INIENTRY(SECTION_MEASURE, 
                                    ENTRY_AREA_UNITS, 
                                    new Integer(m_areaUnits).toString());
      return entries;
   }
   
   /**
    * Writes the same three keys as getProfile, but passes typed values rather than strings.
    */
   public void writeProfile(Profile profile)
   {
      profile.addDouble(SECTION_MEASURE, ENTRY_CALIBRATION, m_calib);
      profile.addInteger(SECTION_MEASURE, ENTRY_DISTANCE_UNITS, m_distanceUnits);
      profile.addInteger(SECTION_MEASURE, ENTRY_AREA_UNITS, m_areaUnits);
   }   
}
