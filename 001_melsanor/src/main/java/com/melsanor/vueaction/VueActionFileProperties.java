/*
 * Runs a file-properties command from a menu item, a toolbar button and a group of status-bar
 * fields, and keeps those fields matched to the viewer that performs the action. File events from
 * the performer reload the cached file info (m_FileInfo) through refreshFileInfo, and then
 * updateStatusBar redraws the path, size, description, date, page, document-index and zoom text
 * from that cache. refreshFileInfo therefore has to run before updateStatusBar. When coordinates
 * apply, the action also listens to mouse motion on the performer and writes converted pointer
 * positions into the coordinates field. Clicking any of its buttons opens a properties dialog
 * whose class depends on the cached file type.
 */
package com.melsanor.vueaction;

import com.melsanor.core.DocID;
import com.melsanor.core.PAN_CtlCompareFile;
import com.melsanor.core.PAN_CtlFileInfo;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_RESOURCEINFO;
import com.melsanor.core.Property;
import com.melsanor.gui.CButton;
import com.melsanor.gui.CMenu;
import com.melsanor.gui.CMenuItem;
import com.melsanor.gui.CStatusBar;
import com.melsanor.gui.CTextField;
import com.melsanor.gui.CToolBar;
import com.melsanor.gui.GUIFactory;
import com.melsanor.util.Resources;
import com.melsanor.vueaction.dialogs.FilePropertiesDialog;
import com.melsanor.vueaction.dialogs.PropertiesDialog;
import com.melsanor.vueaction.dialogs.ResourcePropertiesDialog;
import com.melsanor.vueaction.dialogs.VectorPropertiesDialog;
import com.melsanor.vuebean.VueBean;
import com.melsanor.vuebean.event.VueEvent;
import com.melsanor.vueframe.CompareInternalFrame;

import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class VueActionFileProperties extends VueActionAbstractMenu implements MouseMotionListener
{
	///////////////////////////////////////////////////////////////////////////////////////////////
	// Static data
   ///////////////////////////////////////////////////////////////////////////////////////////////
	private static final SimpleDateFormat slashDateFormat = new SimpleDateFormat("yyyy/MM/dd");
	/**
	 * Formats each coordinate with exactly three decimals, so 12.5 is shown as "12.500".
	 */
	private static final DecimalFormat coordinateFormat = new DecimalFormat("0.000");

	///////////////////////////////////////////////////////////////////////////////////////////////
   // Fields
   ///////////////////////////////////////////////////////////////////////////////////////////////
	private String propertiesLabel = null;
	/**
	 * Suffix added after the size text, read from the UNIT_BYTES resource.
	 */
	private String unitBytesLabel = null;
	/**
	 * The tooltip and icon text are filled by loadLabels. addViewToContext passes them to
	 * setupAbstractButton when it builds a button, so they have to be loaded before any view is
	 * added.
	 */
	private String propertiesTooltip = null;
	private String missingResLabel = null;
   private String missingResTooltip = null;
	private String propertiesIconText = null;

	/**
	 * Built once for each kind of context and then reused, so every menu gets the same item and
	 * every toolbar gets the same button until removeViewFromContext clears the reference.
	 */
	private CMenuItem menuItem = null;
	private CButton toolBarButton = null;
	/**
	 * Created with the status-bar fields. It is never disabled: updateMissingResButton shows it or
	 * hides it instead.
	 */
	private CButton missingResButton = null;

	/**
	 * All status-bar fields stay null until the first status bar is attached, so every method that
	 * writes to them checks for null first.
	 */
	private CTextField pathField = null;
   private CTextField sizeField = null;
	private CTextField descriptionField = null;
   private CTextField dateField = null;
	private CTextField pageField = null;
	private CTextField multiContentField = null;
	private CTextField zoomField = null;
	private CTextField coordinatesField = null;

	/**
	 * Set to the most recent status bar. onFileEvent only touches the coordinates field's
	 * visibility while this is non-null.
	 */
	private CStatusBar statusBar = null;

	/**
	 * Cached file info. refreshFileInfo and ONQUERYPAGE set it, and ONCLOSEFILE clears it. While
	 * it is null, updateStatusBar shows blanks, updateZoomField does nothing and mouseMoved
	 * returns early.
	 */
	private PAN_CtlFileInfo m_FileInfo = null;
	/**
	 * Set by a view-extents event so that the next refresh updates the zoom field once.
	 */
	private boolean pendingZoomEvent = false;
   /**
    * Starts as the slash pattern. The constructor replaces it with a locale-aware format when a
    * locale is available.
    */
   private DateFormat dateFormat = slashDateFormat;

   //----------------------------------------------------------------------------------------------
   public VueActionFileProperties()
	{
	   // Turns on view listening for this action. onViewEvent below handles the extents and
	   // refresh events that keep the zoom field current.
	   this.setViewListener(true);
      // Labels have to be loaded here, before any addViewToContext call, because button setup
      // reads them.
      this.loadLabels();

      Locale locale = Resources.getLocale();
      if (null != locale)
      {
         // The MEDIUM style uses the locale's own day, month and year order instead of the fixed
         // yyyy/MM/dd pattern.
         this.dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM, locale);
      }
   }

   //----------------------------------------------------------------------------------------------
   public void unregister()
   {
	   // Besides the base unregistering, this drops the mouse-motion listener that onFileEvent may
	   // have added, so mouseMoved stops firing for this performer.
	   super.unregister();

      VueBean performer = this.getPerformer();
      if (null != performer)
      {
         performer.removeMouseMotionListener(this);
      }
   }


   //----------------------------------------------------------------------------------------------
   private final PAN_CtlFileInfo getFileInfo()
   {
      return this.m_FileInfo;
   }

   //----------------------------------------------------------------------------------------------
   public void addViewToContext(Object context, String viewName)
	{
      // Each branch builds its component the first time that kind of context appears and registers
      // the context at that point. Later calls only add the existing component to the container
      // they are given.
      if(context instanceof CMenu)
		{
         if(null == this.menuItem)
			{
	         this.registerContext(context);

				this.menuItem = GUIFactory.createMenuItem();
				this.menuItem.addActionListener(this);
				this.setupAbstractButton(this.menuItem, this.propertiesLabel, this.propertiesTooltip, this.propertiesIconText);
			}

			((CMenu)context).add(this.menuItem);
      }
      else if(context instanceof CToolBar)
		{
         if(null == this.toolBarButton)
			{
	         this.registerContext(context);

				this.toolBarButton = GUIFactory.createButton();
				this.toolBarButton.addActionListener(this);
				this.setupAbstractButton(this.toolBarButton, this.propertiesLabel, this.propertiesTooltip, this.propertiesIconText);
			}

			((CToolBar)context).add(this.toolBarButton);
      }
      else if(context instanceof CStatusBar)
		{
         if(null == this.missingResButton)
			{
	         this.registerContext(context);

				this.missingResButton = GUIFactory.createButton();
				this.missingResButton.addActionListener(this);
				// Starts hidden. Only updateMissingResButton makes it visible, once resources are
				// reported missing.
				this.setupAbstractButton(this.missingResButton, null, this.missingResLabel, this.missingResTooltip);
				this.missingResButton.setVisible(false);

				// All eight fields are created even if viewName keeps some of them off the bar, so
				// updateStatusBar always has a target once a status bar exists.
				pathField = createTextField("");
				sizeField = createTextField("");
				descriptionField = createTextField("");
				dateField = createTextField("");
				pageField = createTextField("");
				multiContentField = createTextField("");
				zoomField = createTextField("");
				coordinatesField = createTextField("");

				// Each field gets its own width value through setupPane. The path and description
				// fields get the largest (12) and the zoom field the smallest (4).
				setupPane(pathField, 12);
				setupPane(descriptionField, 12);
				setupPane(zoomField, 4);
				setupPane(pageField, 5);
				setupPane(multiContentField, 7);
				setupPane(sizeField, 9);
				setupPane(dateField, 9);
				setupPane(coordinatesField, 10);
			}

			// shouldAddView decides, by these fixed names, which pieces the given viewName puts on
			// the bar. Pieces that are filtered out are still created and updated but are not
			// added to the container.
			if (shouldAddView("MissingRes", viewName))
			{
				((CStatusBar)context).add(this.missingResButton);
			}

			if (shouldAddView("Path", viewName))
			{
				((CStatusBar)context).add(pathField);
			}

			if (shouldAddView("Description", viewName))
			{
				((CStatusBar)context).add(descriptionField);
			}

			if (shouldAddView("Zoom", viewName))
			{
				((CStatusBar)context).add(zoomField);
			}

			if (shouldAddView("Multicontent", viewName))
			{
				((CStatusBar)context).add(multiContentField);
			}

			if (shouldAddView("Page", viewName))
			{
				((CStatusBar)context).add(pageField);
			}

			if (shouldAddView("Size", viewName))
			{
				((CStatusBar)context).add(sizeField);
			}

			if (shouldAddView("Date", viewName))
			{
				((CStatusBar)context).add(dateField);
			}

			if (shouldAddView("Coordinates", viewName))
			{
				((CStatusBar)context).add(coordinatesField);
			}

			// Stored last, so the visibility code in onFileEvent sees a status bar only after its
			// fields exist.
			statusBar = (CStatusBar)context;
      }

		// Every context starts disabled. ONACTIVEVIEW or ONSETPAGE in onFileEvent decides whether
		// to enable it.
		this.setEnabled(false);
   }


   //----------------------------------------------------------------------------------------------
   public void removeViewFromContext(Object context)
	{
      // Clearing a reference after removal makes the next addViewToContext for that kind of
      // context build a new component.
      if(context instanceof CMenu)
		{
			this.removeComponentFromContext(context, this.menuItem);
			this.menuItem = null;
      }
      else if(context instanceof CToolBar)
		{
			this.removeComponentFromContext(context, this.toolBarButton);
			this.toolBarButton = null;
      }
      else if(context instanceof CStatusBar)
		{
			this.removeComponentFromContext(context, this.missingResButton);
			this.missingResButton = null;

			pathField = null;
			descriptionField = null;
			pageField = null;
			zoomField = null;
			sizeField = null;
			dateField = null;
			coordinatesField = null;

			statusBar = null;
      }
   }


   //----------------------------------------------------------------------------------------------
   protected void setEnabled(boolean enabled)
   {
		// Covers only the menu item and the toolbar button. The missing-resources button is
		// controlled by visibility instead.
		this.setEnabled(this.menuItem, enabled);
		this.setEnabled(this.toolBarButton, enabled);
   }


   //----------------------------------------------------------------------------------------------
   // This button is never disabled, we just reveal or hide it as necessary.
   private void updateMissingResButton()
   {
   	// When the file type is 0, the method leaves the button exactly as it is.
   	int performerFileType = this.getPerformer().getFileType();

      if ((null != this.missingResButton) && (0 != performerFileType))
      {
         if (this.hasMissingResources())
         {
            // Visibility is changed only when it actually switches, so repeated events do not call
            // setVisible again.
            if (!this.missingResButton.isVisible())
            {
            	this.missingResButton.setVisible(true);
            }
         }
         else
         {
            if (this.missingResButton.isVisible())
            {
            	this.missingResButton.setVisible(false);
             }
         }
      }
   }


   //----------------------------------------------------------------------------------------------
   private boolean hasMissingResources()
   {
      // Returns true at the first missing entry whose type is 0 through 4. Missing entries of any
      // other type are ignored, and a null or empty list gives false.
      PAN_RESOURCEINFO[] resourceInfoList = this.getPerformer().getResourceInfoState();
      if (null == resourceInfoList)
      {
         return false;
      }

   	for (int i = 0; i < resourceInfoList.length; i++)
   	{
   		if (resourceInfoList[i].isMissing())
   		{
	         switch (resourceInfoList[i].getType())
   			{
               case 0:
               case 1:
	            case 2:
	            case 3:
	            case 4:
	               return true;

					// ignore the rest:
					default:
					break;
   			}
   		}
   	}

   	return false;
   }


   //----------------------------------------------------------------------------------------------
   private void loadLabels()
   {
		// Each resource string is split into successive parts by Resources.nextPart, in the order
		// label, tooltip, icon name.
		StringBuffer strBufLabel = this.loadResourceStringBuffer("FILE_PROPERTIES");
		this.propertiesLabel = Resources.nextPart(strBufLabel);				// action text
		this.propertiesTooltip = Resources.nextPart(strBufLabel);			// tooltip
		this.propertiesIconText = Resources.nextPart(strBufLabel);			// icon name

		StringBuffer strBufLabel2 = this.loadResourceStringBuffer("MISSING_RESOURCES");
		this.missingResLabel = Resources.nextPart(strBufLabel2);				// action text
		this.missingResTooltip = Resources.nextPart(strBufLabel2);			// tooltip

		StringBuffer strBufLabel3 = loadResourceStringBuffer("UNIT_BYTES");
		this.unitBytesLabel = Resources.nextPart(strBufLabel3);				// unit label
	}


   //----------------------------------------------------------------------------------------------
   private void updateStatusBar()
	{
		// Empty strings blank the fields. A null multiContentText means the document-index field
		// will be hidden.
		String fileName = "";
		String sizeText = "";
		String descText = "";
		String dateText = "";
		String pageText = "";
		String multiContentText = null;
		String zoomText = "";

		// If any call below throws, the catch resets these texts to empty, so the bar shows blanks
		// instead of a mix of old and new values.
		try
		{
			PAN_CtlFileInfo pinfo = this.getFileInfo();
			if (null != pinfo)
			{
				// Prefers the document name. It falls back to the file name only when the document
				// name is null or empty.
				fileName = pinfo.getDocName();
	        	if ((null == fileName) || (0 == fileName.length()))
	        	{
	        		fileName = pinfo.getFileName();
	        	}

	        	// The raw byte count is shown without grouping. The unit label is added when the
	        	// fields are written.
	        	sizeText = "" + pinfo.getFileSize();
	        	descText = pinfo.getDescription();

	        	// getDate is in seconds and Date expects milliseconds. The long literal keeps the
	        	// multiplication from overflowing int: 86400 becomes 86,400,000 ms.
	        	Date date = new Date(pinfo.getDate() * 1000L);
		      dateText = this.dateFormat.format(date);

		         // Update page info
				int pages = pinfo.getPagesNumber();
				// The performer's page is overridden by the compare frame's current page when a
				// compare view is active.
				int page = this.getPerformer().getPage();
				if (getFrame().getActiveView() instanceof CompareInternalFrame) {
				    page = ((CompareInternalFrame)getFrame().getActiveView()).getCurrentPage();
				}
				// The page is clamped step by step. Page 9 of 5 becomes 5. A page below 1 falls
				// back to the insertion page, and then to 1. With 0 pages no upper limit is
				// applied, and the text becomes "Pg 3" instead of "Pg 3/5".
				if (0 < pages && page > pages)
				{
					page = pages;
				}
				if (page < 1)
				{
					page = pinfo.getInsertion().page;
				}
				if (page < 1)
				{
					page = 1;
				}
				pageText = "Pg " + page;
				if (pages > 0)
				{
					pageText += "/" + Math.max(1, pages);
				}

            // Update multi content index 
            int multiContentIndex = this.getPerformer().getMultiContentSize();
            // The field appears only when there is more than one content. For example, index 2
            // with a size of 3 gives "Doc 2/3".
            if (multiContentIndex > 1)
            {
               multiContentText = "Doc " + this.getPerformer().getMultiContentIndex() + "/" + multiContentIndex;
            }

				// Update zoom info
	        	zoomText = "" + Math.round(this.getPerformer().getZoom()) + "%";
			}
		}
		catch (Exception e)
		{
			fileName = "";
			sizeText = "";
			descText = "";
			dateText = "";
			pageText = "";
			zoomText = "";
		}

		// Keeps only the text after the last backslash, so "C:\docs\a.pdf" becomes "a.pdf".
		// Forward slashes are left as they are.
		if(fileName.indexOf('\\') != -1)
		{
			fileName = fileName.substring(fileName.lastIndexOf('\\')+1);
		}

		// The unit is added only when there is a size, so a blank size leaves just a single space
		// in the field.
		String unit = (sizeText.trim().length() > 0)? this.unitBytesLabel : "";

		if(null != this.pathField)
		{
			this.pathField.setText(fileName);
			// The caret goes to the end of the path so a long name shows its tail. The other
			// fields put it at 0 to show their start.
			this.pathField.setCaretPosition(fileName.length());
		}

		if(null != this.sizeField)
		{
			this.sizeField.setText(sizeText + " " + unit);
			this.sizeField.setCaretPosition(0);
		}

		if(null != this.descriptionField)
		{
			this.descriptionField.setText(descText);
			this.descriptionField.setCaretPosition(0);
		}

		if(null != this.dateField)
		{
			this.dateField.setText(dateText);
			this.dateField.setCaretPosition(0);
		}

		if(null != this.pageField)
		{
			this.pageField.setText(pageText);
			this.pageField.setCaretPosition(0);
		}

		if(null != this.multiContentField)
		{
			// Text is replaced only when there is something to show. Otherwise the field keeps its
			// old text but is hidden.
			if(null != multiContentText)
			{
				this.multiContentField.setText(multiContentText);
				this.multiContentField.setCaretPosition(0);
			}
			this.multiContentField.setVisible(null != multiContentText);
		}

		if(null != this.zoomField)
		{
			this.zoomField.setText(zoomText);
			this.zoomField.setCaretPosition(0);
		}

		if(null != this.coordinatesField)
		{
			// Coordinates are cleared on every refresh. mouseMoved fills them in again on the next
			// pointer move.
			this.coordinatesField.setText("");
			this.coordinatesField.setCaretPosition(0);
		}
	}


   //----------------------------------------------------------------------------------------------
	private void updateZoomField()
	{
		// A lighter refresh that rewrites only the zoom text. It does nothing while no file info
		// is cached or no status bar exists.
		if ((null != this.getFileInfo()) && (null != this.zoomField))
		{
        	this.zoomField.setText(""+Math.round(this.getPerformer().getZoom())+"%");
			this.zoomField.setCaretPosition(0);
		}
	}


   //----------------------------------------------------------------------------------------------
   public Property[] getAllProperties()
    {
        // Asks the performer for the list property, whose children's names are the real property
        // names, and then fetches all of them with one getProperties call. Returns null if the
        // list property is missing, has a different name, or has no children.
        Property newProperty = getPerformer().getProperty("CSI_ListAllProperties");
        Property[] properties = null;
        if(newProperty != null && newProperty.getName().equals("CSI_ListAllProperties"))
        {
	        Property[] children = newProperty.getChildren();
    	   if (null != children)
        {
	            String[] strings = new String[children.length];

    	        for (int i=0; i < children.length; i++)
        	    {
            	    strings[i] = children[i].getName();
	            }

    	        properties = getPerformer().getProperties(strings);
        }
       }
       return properties;
    }

	///////////////////////////////////////////////////////////////////////////////////////////
   // ActionListener interface
   ///////////////////////////////////////////////////////////////////////////////////////////
   public void actionPerformed(ActionEvent e)
	{
		PropertiesDialog properties = null;
        // Reads the cached info without a null check, so the command has to be triggered only
        // while file info is cached.
        PAN_CtlFileInfo fileInfo = this.getFileInfo();
        PAN_RESOURCEINFO[] resourceInfoList = null;        

        DocID docID = getPerformer().getDocID();
        boolean isDms = (docID != null && docID.isDMS());

   	   // Type 2 opens the vector dialog and types 4 and 5 open the resource dialog, both with the
   	   // performer's resource info. Any other type opens the plain file dialog, and its resource
   	   // info stays null.
   	   if (2 == fileInfo.getType())
   	   {
            properties = new VectorPropertiesDialog(this.getFrame());
            resourceInfoList = this.getPerformer().getResourceInfoState();
        }
   		else if ((5 == fileInfo.getType()) || (4 == fileInfo.getType()))
   	   {
            properties = new ResourcePropertiesDialog(this.getFrame());
            resourceInfoList = this.getPerformer().getResourceInfoState();
        }
        else
        {
            properties = new FilePropertiesDialog(this.getFrame());
        }

        properties.setFileInfo(fileInfo);
        properties.setDmsEnabled(isDms);
        properties.setResourceInfo(resourceInfoList);        

       	// For DMS documents, a PropertiesDialogJob holding the dialog is added to the performer's
       	// root job group before the dialog is shown.
       	if (isDms)
        {
            this.getPerformer().getRootJobGroup().add(new PropertiesDialogJob(this, "Get DMS properties", properties));
        }

		// When the click came from the missing-resources button and the dialog is the vector one,
		// the info tab is selected first.
		if(e.getSource() instanceof CButton && (((CButton)e.getSource()) == this.missingResButton))
		{
		   if (properties instanceof VectorPropertiesDialog)
		   {
		      // Opened from the missing resources button
				((VectorPropertiesDialog)properties).selectInfoTab();
		   }
		}

		properties.show();
   }

	///////////////////////////////////////////////////////////////////////////////////////////
   // View and file events
   ///////////////////////////////////////////////////////////////////////////////////////////
	public void onViewEvent(VueEvent e)
	{
		// A change of extents only raises a flag. The zoom field is updated on the next
		// ONREFRESHED, and only once for each extents change.
		switch(e.getEvent())
		{
			case VueEvent.ONVIEWEXTENTS:
			this.pendingZoomEvent = true;
			break;

			case VueEvent.ONREFRESHED:
			if (this.pendingZoomEvent)
			{
				this.pendingZoomEvent = false;
				this.updateZoomField();
			}
			break;
		}
	}


   //-----------------------------------------------------------------------------------------------
   public void onFileEvent(VueEvent e)
	{
 		switch(e.getEvent())
 		{
 			case VueEvent.ONACTIVEVIEW:
 			case VueEvent.ONSETPAGE:
	        {
				// Enabled for any non-zero file type. For types 1 and 2 inside a compare frame, it
				// is disabled when this performer is the compare bean or when the compare file has
				// a first or second set.
				int fileType = this.getPerformer().getFileType();
    			boolean enabled = fileType != 0;

   				if(fileType == 2 || fileType == 1)
				{
	            	try
                	{
                		if(this.getFrame().getActiveView() instanceof CompareInternalFrame)
		         		{
		        			CompareInternalFrame frame = (CompareInternalFrame)this.getFrame().getActiveView();
							if(this.getPerformer() == frame.getCompareVueBean())
							{
								enabled = false;
							}
					    	else
					    	{
					    		PAN_CtlCompareFile compareFile = frame.getCompareFile();
					    		if (null != compareFile)
					    		{
					                if (null != compareFile.getFirstSet() || null != compareFile.getSecondSet())
					                {
					                	enabled = false;
					                }	                	
					    		}
				    		}
			        	}
				    }
					catch(Exception ex)
		        	{
		        	}
				}
      			this.setEnabled(enabled);

				if(null != this.getPerformer())
				{
					// A VueBean passed with the event stops receiving this listener, and any old
					// coordinates are cleared.
					if (e.getParameter() instanceof VueBean)
					{
						((VueBean)e.getParameter()).removeMouseMotionListener(this);
						if (null != this.coordinatesField)
						{
							this.coordinatesField.setText("");
							this.coordinatesField.setCaretPosition(0);
						}
					}
					// Listens only outside compare frames, for non-zero file types and on pages
					// that are not 3D. Removing before adding keeps the listener from being
					// registered twice on the same performer.
					if((!(this.getFrame().getActiveView() instanceof CompareInternalFrame)) &&
					    (fileType != 0) &&
					    (!this.getPerformer().is3dPage()))
					{
    					// This will compute mouse coordinates on screen for us:
					    this.getPerformer().removeMouseMotionListener(this);
					    this.getPerformer().addMouseMotionListener(this);
					}

					// 3DPage feature - Do not show coordinates panel in status bar
					if (null != statusBar)
					{
					    // 3D pages hide the coordinates field, and every other page shows it
					    // again.
					    if (this.getPerformer().is3dPage())
    					{
    					    this.coordinatesField.setVisible(false);
    					}
    					else
    					{
    					    this.coordinatesField.setVisible(true);
    					}
					}
				}

				this.updateMissingResButton();

				// The cache is reloaded first because updateStatusBar reads only m_FileInfo.
				this.refreshFileInfo();
           		this.updateStatusBar();
	        }
    	    break;

    	    // These events refresh the button, the cache and the bar but leave enablement as it
    	    // is.
    	    case VueEvent.ONSETFILE:
    	    case VueEvent.ONREGENERATE:
    	    case VueEvent.ONFILEINFOCHANGED:
				this.updateMissingResButton();
				this.refreshFileInfo();
           		this.updateStatusBar();
    	    break;

    	    case VueEvent.ONQUERYPAGE:
            // The event parameter is the file info itself. It is cached directly, without
            // refreshFileInfo.
            this.m_FileInfo = (PAN_CtlFileInfo)e.getParameter();
    	    this.updateStatusBar();
	    	break;
    	    // Closing clears the cache and blanks the bar, then falls through to disable the
    	    // action and hide the missing-resources button.
    	    case VueEvent.ONCLOSEFILE:
    		this.m_FileInfo = null;
     	    this.updateStatusBar();
			// fall through
	    	case VueEvent.ONSETTINGFILE:
    			this.setEnabled(false);
						
    			if ((null != this.missingResButton) && this.missingResButton.isVisible())
    			{
    				this.missingResButton.setVisible(false);
    			}
    			
    	    	break;
    	    // Only the cache is updated here. The status bar keeps its text until a later event
    	    // redraws it.
    	    case VueEvent.ONVIEWCHANGED:
    	    	this.refreshFileInfo();
    	    	break;
	    	default:
	    		break;
    	}
   	}
	
	/**
	 * Inside a compare frame, the cache is set to null when the frame's bean is the compare bean
	 * or when the compare file holds a first or second set. Otherwise it takes the frame's current
	 * file info. Outside compare frames it takes the performer's file info.
	 */
	private final void refreshFileInfo()
	{
    	if (getFrame().getActiveView() instanceof CompareInternalFrame) {
    	    CompareInternalFrame frame = (CompareInternalFrame) getFrame().getActiveView();
            if (frame.getVueBean() == frame.getCompareVueBean()) {
                m_FileInfo = null;
            }
            else {
	            PAN_CtlCompareFile compareFile = frame.getCompareFile();
	            if (null != compareFile && (null != compareFile.getFirstSet() || null != compareFile.getSecondSet())) {
	                m_FileInfo = null;
	            }
	            else {
	            	m_FileInfo=frame.getCurrentFileInfo();
	            }
            }
		}
        else {
            m_FileInfo = getPerformer().getFileInfo();
        }
	}
	
	///////////////////////////////////////////////////////////////////////////////////////////
   // MouseMotionListenerInterface
   ///////////////////////////////////////////////////////////////////////////////////////////
	public void mouseDragged(MouseEvent e)
	{
	}


	//----------------------------------------------------------------------------------------------
	// Callback method from MouseMotionListener interface
	public void mouseMoved(MouseEvent e)
	{
		PAN_CtlFileInfo fileInfo = this.getFileInfo();
        // Nothing is written without cached info or a performer, or on 3D pages.
        if (null == fileInfo || null == getPerformer() || getPerformer().is3dPage())
        {
            return;
        }

		int x = e.getX();
		int y = e.getY();
		PAN_CtlPoint p = new PAN_CtlPoint(x,y);

		// Type 1 converts client pixels to world coordinates. Type 2 then removes the insertion
		// offset and scale (world x 30, offset 10, scale 2 gives 10), skipping that step when
		// either scale is 0. It also scales by the reciprocal of the dpi when units is 0 and both
		// dpi values are positive. Other types show raw pixels.
		switch (fileInfo.getType())
		{
			case 1:
				this.getPerformer().clientToWorld(p);
				break;
			case 2:
				this.getPerformer().clientToWorld(p);

				if ((fileInfo.getInsertion().scale.x != 0) && (fileInfo.getInsertion().scale.y != 0))
				{
					p.x = (p.x - fileInfo.getInsertion().offset.x) / fileInfo.getInsertion().scale.x;
					p.y = (p.y - fileInfo.getInsertion().offset.y) / fileInfo.getInsertion().scale.y;
				}

				PAN_CtlPoint dpi = fileInfo.getInsertion().dpi;
				if ((fileInfo.getInsertion().units == 0) && (null != dpi) && (dpi.x > 0) && (dpi.y > 0))
				{
					p.scale(1 / dpi.x, 1 / dpi.y);
				}
				break;
			default:
				break;
		}

		if (null != this.coordinatesField)
		{
			// Writes both values in brackets, for example "[10.000, 20.500]".
			this.coordinatesField.setText("[" + coordinateFormat.format(p.x) + ", " + coordinateFormat.format(p.y) + "]");
			this.coordinatesField.setCaretPosition(0);
		}
	}
   ///////////////////////////////////////////////////////////////////////////////////////////////
}
