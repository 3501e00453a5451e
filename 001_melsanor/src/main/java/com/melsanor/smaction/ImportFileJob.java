/*
 * Brings the 3D model in line with a list of document IDs. Imported files whose remote name
 * matches no ID are deleted, files that match are kept without being imported again, and the
 * remaining IDs are imported. The caller's ids array is overwritten with nulls to mark IDs already
 * present. An unsupported format is reported through the owner without stopping the loop. At the
 * end, markup mode may be entered and the active markup flagged as modified.
 */
package com.melsanor.smaction;

import com.melsanor.core.DocID;
import com.melsanor.core.PAN_CtlImportFile;
import com.melsanor.core.Property;
import com.melsanor.job.Job;
import com.melsanor.jvue3d.VueEntity;
import com.melsanor.markupbean.MarkupBean;
import com.melsanor.vuebean.UnsupportedFormatException;
import com.melsanor.vuebean.Vue3DController;

/**
 * Import file job.
 *  
 */
class ImportFileJob extends Job {
    private final SMActionFileImportModel owner;
    private final boolean replaceExisting;
    private final PAN_CtlImportFile[] files;
    private final DocID[] ids;
    private final Vue3DController controller;
    
    ImportFileJob( SMActionFileImportModel owner_, String name_, boolean replaceExisting_, 
            PAN_CtlImportFile[] files_, DocID[] ids_, Vue3DController controller_ ) {
        super(name_);
        this.owner = owner_;
        this.replaceExisting = replaceExisting_;
        this.files = files_;
        this.ids = ids_;
        this.controller = controller_;
    }

    public void doWork() {
      boolean modified = replaceExisting;
      PAN_CtlImportFile existing = null;
      VueEntity candidateEntity = null;
      if ( files != null && files.length > 0 ) {
          for ( int existIdx = 0; existIdx < files.length; existIdx++ ) {
              existing = files[existIdx];
              boolean remove = true;

              // Each ID is consumed by at most one existing file: its slot is nulled, so it is
              // neither compared again nor imported below. Example: files {A, B} and ids {B, C}
              // give ids {null, C}, delete A, keep B and import only C.
              for ( int index = 0; ids != null && index < ids.length; ++index ) {
                  DocID id = ids[index];
                  if ( id != null ) {
                      if ( existing.getDocID().getRemoteName().equals( id.getRemoteName() ) ) {
                          remove = false;
                      }
                      if ( !remove ) {
                          ids[index] = null;
                          break;
                      }
                  }
              }

              if ( remove ) {
                  // The entity to delete is looked up by the file's own ID, not by its remote
                  // name.
                  candidateEntity = controller.findEntity( files[existIdx].getID() );
                  controller.delete( candidateEntity );
                  modified = true;
              }
          }
      }

      for ( int j = 0; ids != null && j < ids.length; ++j ) {
          // Null slots are IDs that already matched an existing file, or null entries passed in by
          // the caller.
          if ( ( ids[j] == null ) ) continue;
          try {           
              // modified is set only after a successful import. For an unsupported format the
              // owner is notified and the loop moves on to the next ID.
              PAN_CtlImportFile importFile = new PAN_CtlImportFile( ids[j] );                      
              controller.import3DFile( importFile );
              modified = true;
          } catch ( UnsupportedFormatException e ) {
              SMActionFileImportModel.notifyNotModel(owner, ids[j] );
          }
      }
      if ( replaceExisting ){
          // The caller passes the dialog's "enter markup mode" choice here: markup mode starts
          // after the import with a new markup, which counts as a change even if no file is
          // added or removed.
          owner.getFrame().getController().setMarkupMode( true );
      }
      // The active markup is flagged when any file was deleted or imported, or when markup mode
      // was entered.
      if ( modified ) {
          MarkupBean markup = owner.getMarkupBean();
          if ( markup != null ){
              markup.getActiveMarkup().setModified( true );
          }
      } 

    }
}
