/*
 * Runs a manager dialog for offline copies of documents, compares the documents left selected with
 * those already stored, and writes changes only after a password check. choiceAction only queues a
 * job on the performer's root job group; the static runManageDialog(action) entry lets code in
 * this package reach the private instance method. When the selection differs, the new options and
 * selection are stored, a fresh VueBean is set up for the creation, and the earlier list is put
 * back if creation returns false. When only the options differ, they are saved without touching
 * the files.
 */
package com.melsanor.vueaction;

import com.melsanor.common.OfflineFileOptions;
import com.melsanor.core.DocID;
import com.melsanor.gui.GUIFactory;
import com.melsanor.util.Crypto;
import com.melsanor.vuebean.VueBean;
import com.melsanor.vuebean.event.VueEvent;

/**
 * This action handles creating files that can be stored locally
 * and then opened on the same machine (not given to others).
 *
 */

public class VueActionManageOfflineFiles extends VueActionMultiMenu
{
    private final static String [] MENU_NAMES =
                                       { "FILE_MANAGE_OFFLINE_FILES" };

    private final static String [] MENU_LABELS =
                                       { "Manage Offline Files" };

    /**
     * The no-argument form uses the single offline-files entry; the other form lets callers supply
     * their own names and labels.
     */
    public VueActionManageOfflineFiles ()
    {
        this (MENU_NAMES, MENU_LABELS);
    }

    public VueActionManageOfflineFiles (

        String [] menuNames,
        String [] menuLabels)
    {
        super (null, null, menuNames, menuLabels);

        setCheckboxes (false);
        setExclusion (false);
    }

    public void choiceAction (int which)
    {
        getPerformer().getRootJobGroup ().add (
            new o (this, "Manage Offline Files"));
    }

    private void runManageDialog()
    {
        ao omf = new ao();
        DocID [] docIds = omf.b();

        com.melsanor.vueaction.dialogs.ab managerDialog =

             new com.melsanor.vueaction.dialogs.ab (

                 getFrame(),
                 "OFFLINE_FILES", " ", docIds);

        // A copy of the options is taken before the dialog can edit them, so equal can compare old
        // and new afterwards.
        final OfflineFileOptions originalOptions =
                     new OfflineFileOptions();
        originalOptions.copy(omf.a());

        managerDialog.a(omf.a());
        managerDialog.setMultiSelectionEnabled (true);
        managerDialog.show();

        if (managerDialog.getResult())
        {
            DocID [] selection =  (DocID [])managerDialog.getSelectedDocIDs ();

            boolean changes = false;

            // Changes are detected as a set comparison: a length mismatch, or any ID on one side
            // that ao.a does not find on the other. For example, [A,B] against [B,A] gives no
            // change, while [A,B] against [A,C] does. One null side against a non-null side counts
            // as a change; both null do not.
            if ((docIds != null) && (selection != null))
            {
                if (docIds.length != selection.length)
                    changes = true;
                else
                {
                    for (int i=0; i<docIds.length; i++)
                    {
                        if (!ao.a(docIds[i],
                            selection))
                            changes = true;
                    }

                    for (int i=0; i<selection.length; i++)
                    {
                        if (!ao.a(selection[i],
                            docIds))
                            changes = true;
                    }
                }
            }

            else if ((docIds == null) && (selection == null))
                changes = false;
            else
                changes = true;

            boolean passwordOkay = false;

            if (changes)
            {
                if (ensurePassword(omf))
                {
                    omf.a(managerDialog.a());
                    omf.b(selection);

                    VueBean vb = new VueBean (getFrame ().getFormat ());

                    getFrame ().setupVueBean (vb, false);
                    com.melsanor.dialogs.n indicator =
                        new com.melsanor.dialogs.n (getFrame (),
                                 "MSG_OFFLINEFILE_CREATION");


                    at ofc = new at (vb,
                                            getFrame (), null,
                                            indicator, new bk());

                    // If creation returns false, the stored list is set back to the IDs read
                    // before the dialog opened. omf.d then runs in either case, and the temporary
                    // VueBean is destroyed.
                    if (!omf.a(ofc))
                        omf.b(docIds);

                    omf.d();
                    vb.destroy();
                }
            }

            else if (!originalOptions.equal(managerDialog.a()))
            {
                // note: if we want to update without files
                // then we do this here, without altering the
                // actual files.

                if (selection != null)
                    passwordOkay = ensurePassword(omf);
                else
                    passwordOkay = true;

                // Only option changes reach this point. They are saved without a password prompt
                // when the selection is null; otherwise they are saved only after ensurePassword
                // succeeds.
                if (passwordOkay)
                {
                    omf.a(managerDialog.a());
                    omf.d();
                }
            }
        }
    }

    /**
     * Returns true at once when the options do not include a password. With no stored offline
     * files it asks for a new password; otherwise it requires one that omfm.a accepts against the
     * existing files. In both paths an accepted password is placed into the options as a
     * StringBuffer, and the char and byte arrays are wiped with Crypto.obliterate before
     * returning.
     */
    private boolean ensurePassword (ao omfm)
    {
        boolean passwordOkay = false;

        if (!omfm.a().getIncludePassword())
            return true;

        // if there are no offline files yet then we call up
        // the simpler 1 stage dialog to get a new password.
        //
        if ( omfm.b () == null)
        {
            char [] newPassword = null;

            // The dialog reappears while it returns a null password; cancelling breaks out with
            // false.
            while ( !passwordOkay )
            {
                com.melsanor.vueaction.dialogs.bi passwordDialog =
                    new com.melsanor.vueaction.dialogs.bi (getFrame ());

                passwordDialog.show();

                if (!passwordDialog.getResult())
                    break;
                newPassword = passwordDialog.a();
                if ( newPassword != null)
                {
                    omfm.a().setPassword(new StringBuffer(new String(newPassword)));
                    passwordOkay = true;
                }
            }

            Crypto.obliterate(newPassword);

            return passwordOkay;
        }
        // otherwise, we check the entered password
        // against the existing offline files
        else
        {
            char [] passwordChars = null;
            byte [] passwordBytes = null;

            while ( !passwordOkay )
            {
                com.melsanor.vueaction.dialogs.bc passwordDialog =
                     new com.melsanor.vueaction.dialogs.bc(getFrame ());

                passwordDialog.show();

                if (!passwordDialog.getResult())
                    break;
                passwordChars = passwordDialog.b();

                try
                {
                    passwordBytes = Crypto.toByteArray(passwordChars);

                    // A rejected password continues the loop and shows the dialog again. The loop
                    // ends only on cancel, an accepted password or an exception.
                    if ( omfm.a(passwordBytes) )
                    {
                        omfm.a().setPassword(new StringBuffer(new String(passwordChars)));
                        passwordOkay = true;
                        break;
                    }

                    else
                        continue;
                }
                catch (Exception e)
                {
                    // An exception while converting or checking the password ends the loop with
                    // false, and reports an error through invokeLater rather than inside the loop.
                    passwordOkay = false;
                    reportPasswordError();
                }
                break;
            }

            Crypto.obliterate(passwordChars);
            Crypto.obliterate(passwordBytes);

            return passwordOkay;
        }
    }

    private void reportPasswordError ()
    {
        final String ERROR_MESSAGE = loadResourceString(
            "ERROR_PASSWORD_PROCESSING");

        GUIFactory.createUtilities ().invokeLater (new n (this, ERROR_MESSAGE));
    }

    public void onFileEvent (VueEvent event)
    {

    }


    /**
     * The entry is enabled whenever a view is added, with no check of file state; onFileEvent
     * above does nothing.
     */
    public void addViewToContext(Object view, String viewContext) {
        super.addViewToContext(view, viewContext);

        setEnabled ( true );

    }

    static void runManageDialog (VueActionManageOfflineFiles action)
    {
        action.runManageDialog ();
    }
}
