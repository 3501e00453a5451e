package com.melsanor.vueaction;

import com.melsanor.common.OfflineFileOptions;
import com.melsanor.core.DocID;
import com.melsanor.dialogs.MessageDialog;
import com.melsanor.gui.GUIFactory;
import com.melsanor.job.Job;
import com.melsanor.util.Crypto;
import com.melsanor.vueaction.dialogs.OfflineFileSelectionDialog;
import com.melsanor.vueaction.dialogs.PasswordVerifyDialog;
import com.melsanor.vueaction.dialogs.PasswordSetDialog;
import com.melsanor.vuebean.VueBean;
import com.melsanor.vuebean.event.VueEvent;

/**
 * The VueActionManageOfflineFiles is the main action for starting the offline files
 * creation and removal process.
 */
public class VueActionManageOfflineFiles extends VueActionMultiMenu
{
	private static final String menuResourceKeys[] =
	{
		"FILE_MANAGE_OFFLINE_FILES"
	};
	private static final String menuLabels[] =
	{
		"Manage Offline Files"
	};

	/**
	 * Constructor
	 */
	public VueActionManageOfflineFiles()
	{
		this(menuResourceKeys, menuLabels);
	}

	/**
	 * Constructor
	 * @param menuResourceNames the array of resource names for the menu
	 * @param menuActionLabels the array of menu labels for the menu
	 */
	public VueActionManageOfflineFiles(String[] menuResourceNames, String[] menuActionLabels)
	{
		super(null, null, menuResourceNames, menuActionLabels);

		// The menu entries act as plain commands, not checkable or mutually exclusive choices.
		setCheckboxes(false);
		setExclusion(false);
	}

	/**
	 * Wakes up the dialog to allow the user to manage the offline files.
	 * @param choice the index of the choice selected
	 */
	public void choiceAction(int choice)
	{
		// Create the job that does the offline file creation work
		Job job = new Job("Manage Offline Files")
		{
			public void doWork()
			{
				// The dialog and any file creation run as a queued job, not directly in the menu
				// callback.
				runOfflineFilesDialog();
			}
		};

		// Add the task to a queue
		getPerformer().getRootJobGroup().add(job);
	}

	/**
	 * Wakes up the dialog to allow the user to manage the offline files.
	 */
	private void runOfflineFilesDialog()
	{
		OfflineFileManager fileManager = new OfflineFileManager();
		OfflineFileOptions opts;
		DocID[] docIDs, newDocIDs;

		docIDs = fileManager.getDocIDs();
		OfflineFileSelectionDialog dlg = new OfflineFileSelectionDialog(getFrame(), "OFFLINE_FILES", " ", docIDs);

		// Copy those so we can compare them later.
		opts = new OfflineFileOptions();
		// A copy of the options is kept, because the dialog is given the live options object and
		// may change it.
		opts.copy(fileManager.getOptions());

		dlg.setOptions(fileManager.getOptions());

		dlg.setMultiSelectionEnabled(true);
		dlg.show();

		boolean docIDsChanged = false;

		if(dlg.getResult())
		{
			newDocIDs = (DocID[])dlg.getSelectedDocIDs();
			// The selections are compared as sets. Equal lengths with every element contained both
			// ways means unchanged, regardless of order.
			if((docIDs != null) && (newDocIDs != null))
			{
				if(docIDs.length == newDocIDs.length)
				{
					for(int i = 0; i < docIDs.length; i++)
					{
						if(!OfflineFileManager.contains(docIDs[i], newDocIDs))
						{
							docIDsChanged = true;
						}
					}

					for(int i = 0; i < newDocIDs.length; i++)
					{
						if(!OfflineFileManager.contains(newDocIDs[i], docIDs))
						{
							docIDsChanged = true;
						}
					}
				}
				else
				{
					docIDsChanged = true;
				}
			}
			else if((docIDs == null) && (newDocIDs == null))
			{
				docIDsChanged = false;
			}
			else
			{
				docIDsChanged = true;
			}

			if(docIDsChanged)
			{
				// The selected documents changed, so obtain the password if one is
				// needed before storing the new options and DocIDs.
				if(acquirePassword(fileManager))
				{
					fileManager.setOptions(dlg.getOptions());
					fileManager.setDocIDs(newDocIDs);
					// Construct and configure our VueBean
					VueBean vueBean = new VueBean(getFrame().getFormat());
					getFrame().setupVueBean(vueBean, false);
					MessageDialog messageDialog = new MessageDialog(getFrame(), "MSG_OFFLINEFILE_CREATION");

					// Start up the task and if it fails, restore the original DocIDs.
					if(!fileManager.createOfflineFiles(new OfflineFileTask(vueBean, getFrame(), null,
																   messageDialog, new OfflineProgressListener())))
					{
						// We set the original back because it didn't work.
						fileManager.setDocIDs(docIDs);
					}
					fileManager.save();
					// The temporary bean exists only for this creation task and is destroyed after
					// saving.
					vueBean.destroy();
				}
			}
			else if(!opts.equal(dlg.getOptions()))
			{
				// DocIds haven't changed but some other options have, so save them;
				// the password is only asked for when documents remain selected.
				if(newDocIDs != null)
				{
					if(acquirePassword(fileManager))
					{
						fileManager.setOptions(dlg.getOptions());
						fileManager.save();
					}
				}
				else
				{
					fileManager.setOptions(dlg.getOptions());
					fileManager.save();
				}
			}
		}
	}

	/**
	 * Obtains the password, if needed. Makes the determination if the password needs
	 * to be set now or if its set from a previous creation.
	 * @param fileManager the fileManager, so we can get necessary info.
	 * @return true if a decent password has been obtained, otherwise false.
	 */
	private boolean acquirePassword(OfflineFileManager fileManager)
	{
		boolean returnVal = false;
		// No password is needed when the options do not include one.
		if(!fileManager.getOptions().getIncludePassword())
		{
			return true;
		}

		// A null document list means no password has been set yet, so a new one is requested
		// instead of verified.
		if(fileManager.getDocIDs() == null) // no offline files yet - ask for a new password
		{
			PasswordSetDialog dlg;
			char[] passwordChars = null;
			// The dialog is shown again until a non-null password is entered. Cancelling stops the
			// loop and returns false.
			while(!returnVal)
			{
				dlg = new PasswordSetDialog(getFrame());
				dlg.show();
				if(dlg.getResult())
				{
					passwordChars = dlg.getPassword();
					if(passwordChars != null)
					{
						fileManager.getOptions().setPassword(new StringBuffer(new String(passwordChars)));
						returnVal = true;
					}
				}
				else
				{
					break;
				}
			}
			// The entered characters are wiped once they have been copied into the options.
			Crypto.obliterate(passwordChars);
		}
		else // offline files exist - need to validate the password
		{
			PasswordVerifyDialog dlg;
			char[] passwordChars = null;
			byte[] password = null;
			// A wrong password shows the dialog again. An exception during verification reports an
			// error and stops trying.
			while(!returnVal)
			{
				dlg = new PasswordVerifyDialog(getFrame());
				dlg.show();
				if(dlg.getResult())
				{
					passwordChars = dlg.getPassword();
					try
					{
						password = Crypto.toByteArray(passwordChars);
						if(fileManager.verifyPassword(password))
						{
							fileManager.getOptions().setPassword(
									new StringBuffer(new String(passwordChars)));
							returnVal = true;
						}
					}
					catch(Exception e)
					{
						// The error is shown later on the GUI thread, because this code runs
						// inside a job.
						showPasswordError();
						returnVal = false;
						break;
					}
				}
				else
				{
					break;
				}
			}
			Crypto.obliterate(passwordChars);
			Crypto.obliterate(password);
		}
		return returnVal;
	}

	/**
	 * Displays the password error message in the dialog thread
	 */
	private void showPasswordError()
	{
		// capture the strings
		final String message = loadResourceString("ERROR_PASSWORD_PROCESSING");

		// display
		GUIFactory.createUtilities().invokeLater(new Runnable()
		{
			public void run()
			{
				showErrorMessage(message, loadResourceString("ERROR_ERROR"));
			}
		});
	}

	/**
	 * Ignores file events.
	 *
	 * @param vueEvent the event to process
	 */
	public void onFileEvent(VueEvent vueEvent)
	{
	}

	/**
	 * Adds a view to the context of this action
	 * @param view the view to add to the action's context
	 * @param actionType the type of the action
	 */
	public void addViewToContext(Object view, String actionType)
	{
		super.addViewToContext(view, actionType);

		setEnabled(true);
	}
}
