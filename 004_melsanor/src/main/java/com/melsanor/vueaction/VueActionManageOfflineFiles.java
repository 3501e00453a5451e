package com.melsanor.vueaction;

import com.melsanor.common.OfflineFileOptions;
import com.melsanor.core.DocID;
import com.melsanor.dialogs.ProgressDialogController;
import com.melsanor.gui.GUIFactory;
import com.melsanor.job.Job;
import com.melsanor.util.Crypto;
import com.melsanor.vueaction.dialogs.OfflineFileSelectionDialog;
import com.melsanor.vueaction.dialogs.PasswordDialog;
import com.melsanor.vueaction.dialogs.SimplePasswordDialog;
import com.melsanor.vuebean.VueBean;
import com.melsanor.vuebean.event.VueEvent;

/**
 * Class used to launch the Manage offline files dialog.
 */
public class VueActionManageOfflineFiles extends VueActionMultiMenu
{
	/** The default keys for the menu on which this action will be placed */
	private static final String[] MENU_KEYS =
	{
			"FILE_MANAGE_OFFLINE_FILES"
	};

	/** The default labels for the menu on which this action will be placed */
	private static final String[] MENU_LABELS =
	{
			"Manage Offline Files"
	};

	/**
	 * Constructor for the OfflineFile caching options. Creates a menu using
	 * the default keys and labels
	 */
	public VueActionManageOfflineFiles()
	{
		this( MENU_KEYS, MENU_LABELS);
	}

	/**
	 * Constructor for the OfflineFile caching options dialog. Creates a menu
	 * using specified keys and labels
	 * 
	 * @param menuKeys
	 *            keys to relate this dialog to translations / menu keys
	 * @param menuLabels
	 *            labels to use for this dialog / menu if a translation is not
	 *            defined
	 */
	public VueActionManageOfflineFiles( String[] menuKeys, String[] menuLabels)
	{

		super( null, null, menuKeys, menuLabels);

		setCheckboxes( false);
		setExclusion( false);
	}

	/*
	 * Override for superclass
	 */
	public void choiceAction( int menuChoice)
	{
		// Runs as a job because the dialogs below block until the user closes them.
		getPerformer().getRootJobGroup().add( new Job( "Manage Offline Files")
		{
			public void doWork()
			{
				manageOfflineFiles();
			}
		});
	}

	/**
	 * This method manages the offline files. The user is presented with the
	 * list of offline files; if the selection or options changed, the password
	 * is verified and a worker is created to update the changes
	 */
	private void manageOfflineFiles()
	{
		OfflineFileManager manager = new OfflineFileManager();

		DocID[] ids = manager.getOfflineDocIDs();

		OfflineFileSelectionDialog dlg = new OfflineFileSelectionDialog(
		                getFrame(), "OFFLINE_FILES", " ", ids);

		// A private copy of the options, taken before the dialog edits them, so that changes to
		// the options alone can be detected later.
		OfflineFileOptions options = new OfflineFileOptions();
		options.copy( manager.getOptions());
		dlg.setOptions( manager.getOptions());

		dlg.setMultiSelectionEnabled( true);
		dlg.show();

		if (dlg.getResult())
		{
			DocID[] selectedDocs = (DocID[]) dlg.getSelectedDocIDs();
			boolean dirty = false;

			if ( ids != null && selectedDocs != null)
			{
				// Same length and mutual containment means the same set; the order does not
				// matter.
				if (ids.length == selectedDocs.length)
				{
					// loop and make sure all the files were contained in the new
					// array
					for (int i = 0; i < ids.length; i++)
					{
						if (!OfflineFileManager.containsDocID( ids[ i], selectedDocs))
						{
							dirty = true;
						}
					}

					// loop and make sure all the files in the new array were
					// contained in
					// old array
					for (int i = 0; i < selectedDocs.length; i++)
					{
						if (!OfflineFileManager.containsDocID( selectedDocs[ i], ids))
						{
							dirty = true;
						}
					}
				}
				else
				{
					dirty = true;
				}
			}
			else if ( ids == null && selectedDocs == null)
			{
				dirty = false;
			}
			else
			{
				dirty = true;
			}

			if (dirty)
			{
				if (confirmPassword( manager))
				{
					manager.setOptions( dlg.getOptions());
					manager.setOfflineDocIDs( selectedDocs);

					VueBean b = new VueBean( getFrame().getFormat());
					getFrame().setupVueBean( b, false);

					ProgressDialogController pd = new ProgressDialogController(
					                getFrame(), "MSG_OFFLINEFILE_CREATION");

					// If the worker fails, the old list is restored, but the new options are still
					// persisted.
					if (!manager.runWorker( new OfflineFileWorker( b, getFrame(), null, pd, new ProgressListener())))
					{
						manager.setOfflineDocIDs( ids);
					}
					manager.persist();
					// The temporary bean exists only for the worker and is destroyed even when the
					// worker fails.
					b.destroy();
				}
			}
			else if (!options.equal( dlg.getOptions()))
			{
				// With no files selected there is no cached content to guard, so the options are
				// saved without a password.
				if (selectedDocs != null)
				{
					if (confirmPassword( manager))
					{
						manager.setOptions( dlg.getOptions());
						manager.persist();
					}
				}
				else
				{
					manager.setOptions( dlg.getOptions());
					manager.persist();
				}
			}
		}
	}

	/**
	 * Helper method to verify the password. This method will make the proper
	 * calls and verify the user
	 * 
	 * @param fManager
	 *            Offline file manager reference that contains the encrypted
	 *            password and options.
	 * @return true if user enters correct password, false if something goes
	 *         wrong
	 */
	private boolean confirmPassword( final OfflineFileManager fManager)
	{
		boolean validChosen = false;

		if (!fManager.getOptions().getIncludePassword())
		{
			return true;
		}

		// With no existing files there is no stored hash to check, so the password entered becomes
		// the new one.
		if (fManager.getOfflineDocIDs() == null)
		{
			char[] enteredPassword = null;
			while (!validChosen)
			{
				SimplePasswordDialog dlg = new SimplePasswordDialog( getFrame());
				dlg.show();

				if (dlg.getResult())
				{
					enteredPassword = dlg.getPassword();
					if (enteredPassword != null)
					{
						fManager.getOptions().setPassword(
						                new StringBuffer( new String( enteredPassword)));
						validChosen = true;
					}
				}
				else
				{
					break;
				}

			}
			// The entered characters are wiped once the loop ends; the password is still kept in
			// the options as a StringBuffer.
			Crypto.obliterate( enteredPassword);
			return validChosen;
		}
		else
		{
			char[] enteredPassword = null;
			byte[] sha_password = null;
			// Asks again after each wrong password until it is right or the user cancels; a
			// processing error ends the loop at once.
			while (!validChosen)
			{
				PasswordDialog dlg = new PasswordDialog( getFrame());
				dlg.show();

				if (dlg.getResult())
				{
					enteredPassword = dlg.getPassword();
					try
					{
						sha_password = Crypto.toByteArray( enteredPassword);

						if (fManager.verifyPassword( sha_password))
						{
							fManager.getOptions().setPassword(
							                new StringBuffer( new String( enteredPassword)));
							validChosen = true;
						}
					}
					catch (Exception e)
					{
						validChosen = false;
						showPasswordError();
						// Error message shown via invokeLater, so the job thread does not build UI
						// directly.
						break;
					}
				}
				else
				{
					break;
				}
			}
			Crypto.obliterate( enteredPassword);
			Crypto.obliterate( sha_password);
			return validChosen;
		}
	}

	private void showPasswordError()
	{
		final String message = loadResourceString( "ERROR_PASSWORD_PROCESSING");

		GUIFactory.createUtilities().invokeLater( new Runnable()
		{
			public void run()
			{
				showErrorMessage( message, loadResourceString( "ERROR_ERROR"));
			}
		});

	}

	@Override
	public void onFileEvent( VueEvent arg0)
	{
	}

	public void addViewToContext( Object arg0, String arg1)
	{
		super.addViewToContext( arg0, arg1);

		// Ensure initially the action is always enabled.
		setEnabled( true);
	}
}
