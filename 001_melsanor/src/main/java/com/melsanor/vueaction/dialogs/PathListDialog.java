/*
 * Edits a list of directory paths that a Configuration stores as one semicolon-joined string, by
 * default the cross-reference paths; subclasses override getUserPaths and setUserPaths to point
 * the same page at another setting. The Vector paths is the model. setConfiguration fills it, the
 * add, remove, up and down buttons change it directly, and typed edits in the list flow back into
 * it through contentsChanged once pathsChanged accepts them. After each change refreshPathList
 * redraws the list with one blank row appended for typing a new path. updateProperties joins the
 * model into a string and writes it to the configuration and to every child page.
 */
package com.melsanor.vueaction.dialogs;

import com.melsanor.common.Configuration;
import com.melsanor.dialogs.PageNode;
import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CButton;
import com.melsanor.gui.CFileChooser;
import com.melsanor.gui.CList;
import com.melsanor.gui.CScrollPane;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.event.CListDataListener;
import com.melsanor.gui.event.CListSelectionListener;
import com.melsanor.util.Resources;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.text.MessageFormat;
import java.util.EventObject;
import java.util.StringTokenizer;
import java.util.Vector;

public class PathListDialog extends AbstractConfigPage implements CListDataListener, CListSelectionListener, ActionListener
{
	/**
	 * Splits the stored string on load; updateProperties also appends it after the last path.
	 */
	private static final String SEPARATOR = ";";
	private CList pathList;
	private CScrollPane listScrollPane;
	private CButton addButton;
	private CButton removeButton;
	private CButton upButton;
	private CButton downButton;

	/**
	 * Built by the first getPage call and returned as it is on every later call.
	 */
	private Component page = null;
	/**
	 * Current path entries in display order; the list widget shows these plus one blank row.
	 */
	private Vector paths = new Vector();

	private Configuration configuration;

	public PathListDialog(VueBasicDialog parent)
	{
		super(parent);
		createComponents();
	}

	/**
	 * Splits the stored string and adds each token to paths. StringTokenizer skips empty tokens,
	 * so "a;;b;" yields a and b. A null or empty string adds nothing, and the list then shows only
	 * the blank row.
	 */
	public void setConfiguration(Configuration configuration)
	{
		this.configuration = configuration;
		String paths = getUserPaths(configuration);
		if ((paths != null) && !paths.equals(""))
		{
			StringTokenizer pathTokenizer = new StringTokenizer(paths, SEPARATOR);
			while (pathTokenizer.hasMoreTokens())
			{
				this.paths.addElement(pathTokenizer.nextToken());
			}
		}

		refreshPathList(this.paths);
	}

	/**
	 * The array is one slot longer than paths so that its last slot holds the single-space editing
	 * row. Callers that read rows trim them, so this row counts as blank.
	 */
	private void refreshPathList(Vector paths)
	{
		String[] pathArr = new String[paths.size() + 1];
		paths.copyInto(pathArr);
		// blank last row for entering a new path
		pathArr[paths.size()] = new String(" ");
		pathList.setListData(pathArr);
		pathList.addListDataListener(this);
	}

	/**
	 * The default storage is the cross-reference path setting; FontPathDialog overrides this pair.
	 */
	protected String getUserPaths(Configuration config)
	{
		return config.getUserXRefPaths();
	}

	protected void setUserPaths(Configuration config, String paths)
	{
		config.setUserXRefPaths(paths);
	}

	/**
	 * Remove, up and down start disabled; valueChanged enables them once a path row is selected.
	 */
	protected void createComponents()
	{
		pathList = GUIFactory.createList(true);
		pathList.addListSelectionListener(this);
		pathList.setSelectionMode(0);
		listScrollPane = GUIFactory.createScrollPane(pathList);
		listScrollPane.setPreferredSize(new Dimension(200, 100));
		listScrollPane.setOpaque(true);

		addButton = getDialog().createButton("ADD_");
		addButton.addActionListener(this);
		removeButton = getDialog().createButton("REMOVE");
		removeButton.addActionListener(this);
		removeButton.setEnabled(false);
		upButton = getDialog().createButton("UP");
		upButton.addActionListener(this);
		upButton.setEnabled(false);
		downButton = getDialog().createButton("DOWN");
		downButton.addActionListener(this);
		downButton.setEnabled(false);
	}

	/**
	 * The grid has three columns (list, a 10dlu gap, buttons) and rows that alternate with 5dlu
	 * gaps. The label sits in row 1, the list spans rows 3 to 9, and the four buttons take rows 3,
	 * 5, 7 and 9 beside it.
	 */
	public java.awt.Component getPage()
	{
		if (page != null)
			return page;

		FormLayout formLayout = new FormLayout(
		  "pref, 10dlu, pref", //columns
		  "pref, 5dlu, pref, 5dlu, pref, 5dlu, pref, 5dlu, pref, 5dlu, pref"); //rows
		com.jgoodies.forms.builder.PanelBuilder builder = new com.jgoodies.forms.builder.PanelBuilder(formLayout);
		builder.setDefaultDialogBorder();
		CellConstraints cc = new CellConstraints();
		builder.addLabel(getString("XREF_PATHS"), cc.xy(1, 1));

		builder.add((Component) listScrollPane, cc.xywh(1, 3, 1, 7));

		builder.add((Component) addButton, cc.xy(3, 3));

		builder.add((Component) removeButton, cc.xy(3, 5));

		builder.add((Component) upButton, cc.xy(3, 7));

		builder.add((Component) downButton, cc.xy(3, 9));

		page = builder.getPanel();
		return page;
	}

	/**
	 * Read-only disables the list and all four buttons. Leaving read-only enables the list only;
	 * the buttons then follow selection changes through valueChanged.
	 */
	public void setReadOnly(boolean readOnly)
	{
		pathList.setEnabled(!readOnly);
		if (readOnly)
		{
			addButton.setEnabled(!readOnly);
			removeButton.setEnabled(!readOnly);
			upButton.setEnabled(!readOnly);
			downButton.setEnabled(!readOnly);
		}
	}

	public void selectNotify()
	{
	}

	public void setProperties(Object obj)
	{
	}

	public String getName()
	{
		return getString("XREFPATHS");
	}

	public String getTitle()
	{
		return getString("GENERAL-XREFPATHS");
	}

	/**
	 * Joins paths with a trailing separator, so [a, b] becomes "a;b;", and setConfiguration reads
	 * that back as the same two paths. Each child page gets the same string through its own
	 * setUserPaths override, so every child must be a PathListDialog or the cast throws a
	 * ClassCastException.
	 */
	public void updateProperties()
	{
		String strPaths = "";
		for (int i = 0; i < paths.size(); i++)
			strPaths += paths.elementAt(i) + SEPARATOR;
		setUserPaths(configuration, strPaths);

		PageNode[] children = getChildren();
		if (children != null)
		{
			for (int i = 0; i < children.length; i++)
				((PathListDialog) children[i]).setUserPaths(configuration, strPaths);
		}
	}

	public boolean validateProperties()
	{
		return true;
	}

	/**
	 * When pathsChanged accepts the edit, paths is rebuilt from the non-blank string rows, and
	 * each value is kept as typed, untrimmed. The refresh runs either way, so a rejected edit is
	 * replaced by the last accepted model.
	 */
	public void contentsChanged(EventObject e)
	{
		if (pathsChanged())
		{
			Object[] o = pathList.getValues();
			paths.clear();
			for (int i = 0; i < o.length; i++)
			{
				if ((o[i] != null) && (o[i] instanceof String) && !((String) o[i]).trim().equals(""))
					paths.addElement(o[i]);
			}
		}

		refreshPathList(paths);
	}

	/**
	 * Compares the trimmed rows with paths index by index and returns the file check for the first
	 * non-blank row that differs. With paths [a] and rows a, c and the blank row, row 1 lies past
	 * the end, is compared against "", and so c is checked on disk. Returns true when no non-blank
	 * row differs.
	 */
	private boolean pathsChanged()
	{
		Object[] o = pathList.getValues();

		boolean flag = true;
		for (int i = 0; i < o.length; i++)
		{
			if ((o[i] != null) && (o[i] instanceof String) && !((String) o[i]).trim().equals(""))
			{
				String existingStr = "";
				if (i < paths.size())
					existingStr = ((String) paths.elementAt(i)).trim();
				String newStr = ((String) o[i]).trim();
				if (!existingStr.equals(newStr))
                    return checkFileExists(newStr);
			}
		}
		return flag;
	}

	/**
	 * A path that exists passes at once. Otherwise the WARNING_FILENOTEXIST message, with the path
	 * filled in at {0}, is shown in a confirm dialog, and the path is kept only when the answer
	 * equals 0.
	 */
	private boolean checkFileExists(String newStr)
	{
		// check if the file exists
		boolean flag = new File(newStr).exists();
		if (!flag)
		{
			String fileNotExistMessage = getString("WARNING_FILENOTEXIST");
			MessageFormat mf = new MessageFormat(fileNotExistMessage);
			String errMsg = mf.format(new Object[]
			  { newStr });
			int answer = GUIFactory.createOptionPane().showConfirmDialog(getDialog().getOwnerComponent(), errMsg,
			  Resources.loadFrameString("JVUE_SHORTNAME"), 2);
			flag = (answer == 0);
		}
		return flag;
	}

	/**
	 * Indexes at or past paths.size() belong to the blank row. With three paths, index 0 enables
	 * remove and down, index 2 enables remove and up, and index 3 or -1 disables all three.
	 */
	public void valueChanged(EventObject e)
	{
		int index = pathList.getSelectedIndex();
		int size = paths.size();

		removeButton.setEnabled((index < size) && (index >= 0));
		upButton.setEnabled((index < size) && (index > 0));
		downButton.setEnabled((index < size - 1) && (index >= 0));
	}

	public final void actionPerformed(ActionEvent e)
	{
		Object source = e.getSource();

		if (source == addButton)
		{
			// The chosen path is added only when the chooser returns 0, a file was selected and
			// checkFileExists passes; the list is redrawn even when nothing was added.
			CFileChooser fileChooser = GUIFactory.createFileChooser();
			fileChooser.setFileSelectionMode(1);
			int choice = fileChooser.showOpenDialog(getDialog().getFrame().getOwnerFrame(), getString("ADD_PATH"));
			if (choice == 0)
			{
				File newFile = fileChooser.getSelectedFile();
				if (newFile != null)
				{
					String newStr = newFile.getAbsolutePath();

					// check if the file exists
					if (checkFileExists(newStr))
					{
						paths.addElement(newStr);
					}
				}
				refreshPathList(paths);
			}
		}
		else if (source == removeButton)
		{
			int[] selectedIndices = pathList.getSelectedIndices();
			if (selectedIndices != null)
			{
				// Removes from the highest index down so that earlier removals do not shift the
				// indexes still waiting; the selection [0, 2] removes 2, then 0.
				for (int i = selectedIndices.length - 1; i >= 0; i--)
					paths.removeElementAt(selectedIndices[i]);
				refreshPathList(paths);
			}
		}
		else if (source == upButton)
		{
			int[] selectedIndices = pathList.getSelectedIndices();
			// Stops the move when the first selected row is already at the top.
			if (selectedIndices != null && selectedIndices.length > 0
			        && selectedIndices[0] != 0)
			{
				// Each selected path is taken out and put back one place higher, and its index is
				// decremented so the moved rows stay selected after the refresh. With [a, b, c]
				// and row 2 selected, the result is [a, c, b] with row 1 selected.
				for (int i = 0; i < selectedIndices.length; i++)
				{
					// Swap
					Object value = paths.elementAt(selectedIndices[i]);
					paths.removeElementAt(selectedIndices[i]);
					--selectedIndices[i];
					paths.insertElementAt(value, selectedIndices[i]);
				}

				refreshPathList(paths);
				pathList.setSelectedIndices(selectedIndices);
			}
		}
		else if (source == downButton)
		{
			int[] selectedIndices = pathList.getSelectedIndices();
			// Stops the move when the last selected row is already the last path.
			if (selectedIndices != null && selectedIndices.length > 0
			        && selectedIndices[selectedIndices.length - 1] != paths.size() - 1)
			{
				// Mirrors the up move: with [a, b, c] and row 0 selected, the result is [b, a, c]
				// with row 1 selected.
				for (int i = 0; i < selectedIndices.length; i++)
				{
					Object value = paths.elementAt(selectedIndices[i]);
					paths.removeElementAt(selectedIndices[i]);
					++selectedIndices[i];
					paths.insertElementAt(value, selectedIndices[i]);
				}
				refreshPathList(paths);
				pathList.setSelectedIndices(selectedIndices);
			}
		}
	}
}
