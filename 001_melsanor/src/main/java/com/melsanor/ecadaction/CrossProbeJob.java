package com.melsanor.ecadaction;

import com.melsanor.core.DocID;
import com.melsanor.core.DocumentInfo;
import com.melsanor.job.Job;
import com.melsanor.jvue2d.EDADesignInfo;
import com.melsanor.vueframe.VueFrame;

import java.util.Hashtable;

/**
 * Job that opens the documents to cross-probe as necessary
 * and marks their frames for cross-probing.
 */
class CrossProbeJob extends Job
{

  /** File names of designs to cross-probe. */
  private final String[] docNames;
  
  /** Cross-probe flags, one for each document name. */
  private final boolean[] openFlags;
  
  /** Hashtable of doc names to doc IDs (if available). */
  private final Hashtable docIdTable;

  /** The cross-probe action that started this job. */
  private final EcadActionFileCrossProbe probe;

  /**
   * Constructor for CrossProbeJob.
   * @param probe The cross-probe action.
   * @param jobName The name of the job.
   * @param docNames File names of designs to cross-probe.
   * @param openFlags Cross-probe flags, one for each document name.
   * @param docIdTable Hashtable of doc names to doc IDs, or null.
   */
  CrossProbeJob(EcadActionFileCrossProbe probe, String jobName,
                String[] docNames, boolean[] openFlags,
                Hashtable docIdTable)
  {
    super(jobName);
    this.probe = probe;
    this.docNames = docNames;
    this.openFlags = openFlags;
    this.docIdTable = docIdTable;
  }


  /**
   * Open the necessary designs and cross probe to each of them.
   */
  public void doWork()
  {
    // Existing probe frames take the first document names and flags, in order.
    VueFrame[] crossProbeFrames = EcadActionFileCrossProbe.framesOf(probe,
        probe.getFrame());

    // If for some reason we didn't get equal-size non-null arrays then quit.
    if (docNames == null || docNames.length < crossProbeFrames.length
        || openFlags == null || openFlags.length < crossProbeFrames.length
        || docNames.length != openFlags.length)
    {
      // Quits without changing any frame and without broadcasting.
      return;
    }

    // Apply the cross-probe flags to the existing frames.
    for (int openFlagIdx = 0;
         openFlagIdx < crossProbeFrames.length; openFlagIdx++)
    {
      // Frame i takes flag i.
      EcadActionFileCrossProbe.setFrameCrossProbeOf(
          probe, crossProbeFrames[openFlagIdx], openFlags[openFlagIdx]);
    }

    // If there are more docs than frames then open more frames.
    // Start at the index of the first unused frame.
    if (docNames.length > crossProbeFrames.length)
    {
      // Every name past the existing frames opens a new frame.
      for (int eventSourceIdx = crossProbeFrames.length;
           eventSourceIdx < docNames.length; eventSourceIdx++)
      {
        DocID curDocID = null;

        // determine whether the docName carries the "CSI_DocID" prefix
        if (docNames[eventSourceIdx].startsWith("CSI_DocID"))
        {
          // lookup the matching doc ID, if none build it
          String docName = docNames[eventSourceIdx].
              substring("CSI_DocID".length());
          // The table is keyed by the name without its "CSI_DocID" prefix.
          if (docIdTable != null)
          {
            curDocID = (DocID)docIdTable.get(docName);
          }

          if (curDocID == null)
          {
            // Without a table entry, the ID is built from the stripped name and the performer's
            // DMS.
            curDocID = new DocID(docName,
                           probe.getPerformer().getDMS(),
                           docName);
          }

        }
        else
        {
          // treat the docNames[] element as a file name and build the doc ID
          curDocID = new DocID(docNames[eventSourceIdx]);
        }

        // Flag 1 is set only when the probe uses automatic page type and this document is flagged.
        boolean setAutoSaveFlags = EcadActionFileCrossProbe.isAutomaticPageTypeOf(probe)
               && openFlags[eventSourceIdx];
        if (setAutoSaveFlags)
        {
          curDocID.setFlags(1);
        }

        VueFrame openedFrame = null;
        openedFrame = EcadActionFileCrossProbe.openProbeFrameOf(probe, probe.getFrame(), curDocID);
        // Opening can yield null. The flag and page steps are then skipped for this document.
        if (openedFrame != null)
        {
          // Apply the cross-probe flag to the opened frame.
          EcadActionFileCrossProbe.setFrameCrossProbeOf(probe,
              openedFrame, openFlags[eventSourceIdx]);
        }

        // Open the next automatic page type document at the default page number.
        if (setAutoSaveFlags && openedFrame != null)
        {
          EDADesignInfo edaInfo = openedFrame.getActiveBean().getEDADesignInfo();

          // without any design information, show the default page.
          if (edaInfo == null || !edaInfo.getDesigns().hasMoreElements())
          {
            // The default page is used only when the opened design has no design information.
            DocumentInfo docInfo = new DocumentInfo(openedFrame.getActiveBean().getFileInfo());
            int defaultPage = docInfo.getDefaultPage();
            openedFrame.getActiveBean().setPage(defaultPage);
          }
        }
      }
    }

    // Broadcast the probe frames.
    EcadActionFileCrossProbe.broadcastProbeFramesOf(probe);
  }
}
