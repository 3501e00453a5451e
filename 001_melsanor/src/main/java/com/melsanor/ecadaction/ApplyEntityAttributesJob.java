package com.melsanor.ecadaction;

import com.melsanor.job.Job;
import com.melsanor.vuebean.VueBean;

import java.util.Hashtable;

/**
 * Job that applies entity attribute filter settings to a schematic.
 */
class ApplyEntityAttributesJob extends Job
{
  /** The schematic to update. */
  private final VueBean m_schematic;

  /** Names of the attributes to apply. */
  private final String[] m_regenAttrNames;

  /** Attribute values, one table for each attribute name. */
  private final Hashtable[] m_attrValsHashes;

  /** The filter that started this job. */
  private final EcadActionViewEntityTypeFilter filter;

  /**
   * @param curBean The schematic to update.
   * @param jobname The name of the job.
   */
  ApplyEntityAttributesJob(EcadActionViewEntityTypeFilter f, String jobname,
                           VueBean curBean,
                           String[] regenAttrNames,
                           Hashtable[] attrValsHashes)
  {
    // The arrays are held by reference. m_attrValsHashes is read in parallel with
    // m_regenAttrNames.
    super(jobname);
    filter = f;
    m_schematic = curBean;
    m_regenAttrNames = regenAttrNames;
    m_attrValsHashes = attrValsHashes;
  }

  /**
   * Update the schematic to reflect the filter settings.
   */
  public void doWork()
  {
    // Apply the entity attributes to the 2D controller.
    m_schematic.getController().get2DController().setEntityAttributes(
        m_regenAttrNames, m_attrValsHashes);

    // Regenerate the schematic if the filter requires it.
    if (EcadActionViewEntityTypeFilter.applyEntityAttributesFor(filter,
        m_regenAttrNames, m_attrValsHashes))
    {
      // The controller already has the new attributes, so the regeneration uses them. The
      // broadcast below follows whether or not regeneration ran.
      m_schematic.regenerate(true);
    }

    // Broadcast the state of this filter.
    EcadActionViewEntityTypeFilter.broadcastFilterStateFor(filter,
        m_regenAttrNames, m_attrValsHashes);
  }

}
