/*
 * Starts a collaboration session on the open file and keeps the per-user layer colours in the
 * profile between sessions. choiceAction resets the active users and shows the session dialog
 * seeded with the profile colours. It then saves the chosen colours back, turns them and the edit
 * flags into arrays, and queues an InitSessionJob. getProfileLayerColor and saveLayerColors read
 * and write one whitespace-separated list in the Collaboration section, where each entry is a
 * markup colour name or a decimal RGB code. For hosts, the class also answers requests to open a
 * file with a yes/no prompt.
 */
package com.melsanor.clbaction;

import com.melsanor.clbaction.dialogs.InitSessionDialog;
import com.melsanor.collaboration.event.CollaborationEvent;
import com.melsanor.core.DocID;
import com.melsanor.core.PAN_LAYER;
import com.melsanor.core.Property;
import com.melsanor.core.User;
import com.melsanor.mrkaction.MarkupColors;
import com.melsanor.util.Messages;
import com.melsanor.util.Resources;
import com.melsanor.util.Util;
import com.melsanor.vuebean.event.VueEvent;

import java.awt.Color;
import java.text.MessageFormat;
import java.util.StringTokenizer;

import javax.swing.JOptionPane;

public class ClbActionInitSession extends CollaborationAction
{
    private static final String ACTION_NAME       = "CLBVIEW_INIT_SESSION";
    private static final String LAYER_COLOR_KEY   = "LAYERCOLOR";
   
    /**
     * Fallback colours, tried in this order by findFreeColor, for colour slots the profile leaves
     * empty.
     */
    private Color[]             defaultColors = { Color.red, Color.blue,
                                                      Color.green, Color.cyan,
                                                      Color.magenta,
                                                      Color.yellow,
                                                      Color.orange, Color.pink,
                                                      new Color(0, 0, 128),
                                                      new Color(229, 125, 237),
                                                      new Color(185, 59, 143),
                                                      new Color(141, 56, 201),
                                                      new Color(216, 175, 121),
                                                      new Color(239, 255, 255),
                                                      new Color(0, 128, 0),
                                                      new Color(246, 56, 23) };

    /**
     * Written space-separated as the default profile list. Their count of 16 also sets the minimum
     * number of colour slots. The names are resolved through MarkupColors, not matched against
     * defaultColors.
     */
    private String[]            colorNames    = { "RED", "BLUE", "GREEN",
                                                      "CYAN", "MAGENTA",
                                                      "YELLOW", "ORANGE",
                                                      "PINK", "DARKBLUE",
                                                      "ORCHID", "PLUM",
                                                      "VIOLET", "TAN",
                                                      "AZURE", "DARKGREEN",
                                                      "ORANGERED" };

    public ClbActionInitSession()
    {
        super(ACTION_NAME);
        setItemView((byte) 0, 1);
        setCheckboxes(false);
        setExclusion(false);
    }

    public void addViewToContext(Object context, String viewName)
    {
        super.addViewToContext(context, viewName);
        // The action is enabled only when collaboration is on and a file is open. The same test
        // runs again on ONACTIVEVIEW.
        boolean enabled=getPerformer().isCollaborationEnabled();

        //NO file no collab
        enabled= enabled && (getPerformer().getFileInfo()!=null);

        setEnabled(enabled);
    }

    public void choiceAction(int choice)
    {
        if (choice == 0)
        {
            try
            {
                // User data is cleared here because, after the dialog, each selected user's data
                // is read back as the PAN_LAYER that carries the chosen colour.
                User[] activeUsers = getCollaborationBean().getActiveUsers();
                for (int i = 0; i < activeUsers.length; i++)
                {
                    activeUsers[i].setUserData(null);
                    activeUsers[i].resetState();
                }

                // The first active user becomes host. An empty list throws here, and the catch
                // below reports it.
                activeUsers[0].setHost(true);
                InitSessionDialog dialog = new InitSessionDialog(getFrame());
                dialog.setVueBean(getPerformer());


                dialog.setDefaultColors(getProfileLayerColor());
                // When the applet's list-users setting is the string "false", only the first
                // active user is offered.
                if(getFrame().getApplet().getListUsers().equals("false")){
                   dialog.setUsers(
                                    new User[] { activeUsers[0] } );
                }else{
                    dialog.setUsers(activeUsers);
                }
                dialog.show();

                if (dialog.getResult())
                {
                    String subject = dialog.getSubject();
                    User[] usersToAdd = dialog.getSelectedUsers();
                    boolean expectCheckpoints = dialog.isPrivateSelected();
                    String password = dialog.getPassword();
                    Property markupFile = dialog.getMarkup();
                    boolean importMarkup = dialog.isMarkupSelected();
                    boolean[] editPerms = new boolean[usersToAdd.length];

                    // Colours are saved first and then reloaded, so argbColors holds the chosen
                    // colours followed by default colours, at least 16 in all, converted with
                    // jToWinRGB.
                    saveLayerColors(usersToAdd);
                    Color[] colors = getProfileLayerColor();
                    int[] argbColors = new int[colors.length];

                    for (int j = 0; j < colors.length; j++)
                    {
                        argbColors[j] = Util.jToWinRGB(colors[j]);
                    }

                    for (int i = 0; i < usersToAdd.length; i++)
                    {
                     // A layer colour of -1 sets that user's edit flag. saveLayerColors skips such
                     // users, so they add no colour entry.
                     editPerms[i] = ( (PAN_LAYER)usersToAdd[i].getUserData()).getColor() == - 1;

                        // The user data is cleared once its colour and flag have been copied out.
                        usersToAdd[i].setUserData(null);
                    }


                    // The job is queued only if markup mode is off or leaving it succeeds.
                    // Otherwise the session is not started, although the colours were already
                    // saved.
                    if ((!getPerformer().isMarkupModeEnabled())||(getFrame().getController().exitMarkupMode())){
                            getPerformer().getRootJobGroup().add
                            (new InitSessionJob(this, "Initiate collaboration session", subject, usersToAdd,
                             expectCheckpoints, password, argbColors,
                            markupFile, importMarkup, editPerms));
                   }
                }
            } catch (Exception e)
            {
                Messages.error("Error while initiating collaboration session",e);
            }
        }
    }

    public void onFileEvent(VueEvent e)
    {
        // Closing the file or disabling collaboration disables the action. Enabling collaboration
        // enables it only if a file is open.
        switch (e.getEvent())
        {
            case VueEvent.ONACTIVEVIEW:
            {
                boolean enabled = getPerformer().isCollaborationEnabled();

                // NO file no collab
                enabled = enabled&&(getPerformer().getFileInfo()!= null);

                setEnabled(enabled);
                break;
            }
            case VueEvent.ONCLOSEFILE:
            {
                setEnabled(false);
                break;
            }
            case VueEvent.ONENABLECOLLABORATION:
            {

              //make sure a file was open
                setEnabled(getPerformer().getFileInfo()!= null  );
                break;
            }
            case VueEvent.ONDISABLECOLLABORATION:
            {
                setEnabled(false);
                break;
            }
        }
    }

    /**
     * Returns the layer colors stored in the profile, filling any
     * missing entries with unused default colors.
     */
    public Color[] getProfileLayerColor()
    {
    	//create color names string
    	
    	StringBuffer nameBuffer = new StringBuffer();
        for (int i=0;i<colorNames.length; i++)
        {
        	nameBuffer.append(" " + colorNames[i]);
        }
        // The default list is each name with a leading space, such as " RED BLUE GREEN ..."; the
        // tokenizer ignores the extra spaces.
        String defaultValue = nameBuffer.toString();
        
    	
    	String colorString=getProfile().getString( ("Collaboration"),
                LAYER_COLOR_KEY, defaultValue );
        StringTokenizer tok = new StringTokenizer(colorString);
        Color[] colors = null;
        // There is one slot per token but never fewer than 16, so a short or empty profile list
        // still yields 16 colours.
        if (tok.countTokens() >= colorNames.length)
        {
            colors = new Color[tok.countTokens()];
        } else
        {
            colors = new Color[colorNames.length];
        }
        int i = 0;
        while (tok.hasMoreTokens())
        {
            //the string saved may be the code, or a name.  Try the code first
            String value = tok.nextToken();
            try
            {
                // A numeric token is an RGB value for new Color(int), so "255" becomes (0,0,255).
                // Anything that does not parse goes to colorFromName.
                Integer colorCode = new Integer(value);
                colors[i] = new Color(colorCode.intValue());
            } catch (Exception e)
            {
                //if code not found, must be a name
                colors[i] = colorFromName(value);
            }
            i++;
        }

        //fill remaining entries with unused default colors
        for (; i < colorNames.length; i++)
        {
            // Example: with " RED 255" stored, slots 0 and 1 come from the profile, and slots 2 to
            // 15 each take the first default colour not already used in an earlier slot.
            colors[i] = findFreeColor(colors);
        }

        return colors;
    }

    private void saveLayerColors(User[] users)
    {
        // Users whose layer colour is -1 add nothing. The list written replaces the stored one and
        // is empty if no user has a colour.
        StringBuffer colorBuffer = new StringBuffer();
        for(int j=0; j<users.length; j++)
        {
	       	 	PAN_LAYER layers = (PAN_LAYER)users[j].getUserData();
	       	 	if( layers.getColor() != -1 )
	       	 	{
		            int colorInt = Util.winToJRGB((int) layers.getColor());

		            Color aColor = new Color(colorInt);
					String nameAdded = colorName( aColor );
                    // A colour that matches a MarkupColors entry is stored by name, any other as
                    // its decimal RGB int. These are the two forms getProfileLayerColor reads
                    // back.
                    if ((nameAdded == null)||(nameAdded.equals("")))
		                colorBuffer.append(" " + colorInt);
					else
						colorBuffer.append(" " + colorName(aColor));
	       	 	}
        }
        String colorString = colorBuffer.toString();
        getProfile().addString("Collaboration", LAYER_COLOR_KEY,
                colorString);
    }
    
    
	/**
	 * Returns the MarkupColors name of an exactly equal colour, or an empty string when none
	 * matches.
	 */
	private String colorName( Color color )
	{
		String name = "";
		
		Color matchColors[] = MarkupColors.getColors();
		String names[] = MarkupColors.getColorNames();
		for (int i=0; i < matchColors.length; i++)
		{
			if ( color.equals( matchColors[i] ) )
			{
				name = names[i];
				break;
			}
		}
		
		return name;
	}
	
	private Color colorFromName( String name )
	{
		// The input is upper-cased before an exact comparison with the MarkupColors names. An
		// unknown name yields the first MarkupColors colour instead of null.
		String upperMarkupName = name.toUpperCase();
		
		Color matchColors[] = MarkupColors.getColors();
		String names[] = MarkupColors.getColorNames();
		Color color = matchColors[0];
		for (int i=0; i < names.length; i++)
		{
			if ( upperMarkupName.equals( names[i] ) )
			{
				color = matchColors[i];
				break;
			}
		}
		
		return color;	
	}

    private Color findFreeColor(Color colors[])
    {
        // Returns the first default colour not yet used. If all 16 are taken, it falls back to the
        // first default colour.
        Color color = defaultColors[0];
        for (int i = 0; i < defaultColors.length; i++)
        {
            if ( !containsColor( defaultColors[i], colors ) )
            {
                color = defaultColors[i];
                break;
            }
        }

        return color;
    }

	private boolean containsColor( Color color, Color colorList[] )
	{
	    int i;
	    boolean rval = false;

	    for ( i = 0; i < colorList.length; i++ )
	    {
            // The scan stops at the first empty slot. Slots are filled in order, so every colour
            // before that slot has already been compared.
            if ( colorList[i] == null )
                return false;

			if ( color.equals( colorList[i] ) )
			{
				rval = true;
				break;
			}
	    }

	    return rval;
	}    
    
    private static String localize(final String key) {
        String s = Resources.loadDialogString(key);

        // If no dialog string exists for the key, the key itself is used.
        if (s == null)
            s = key;

        return s;
    }    

    public void onCollaborationEvent(CollaborationEvent event)
    {    
    	if (event.getEvent() == CollaborationEvent.ONREQUESTSETFILE)
		{
			// Only the host answers file-open requests; for other users the event does nothing.
			if( getCollaborationBean().isHost() )
			{
	    		DocID docID = (DocID) event.getParameter();
	
	        	String[] options = new String[2];
	        	options[0] = localize("YES");
	        	options[1] = localize("NO");
	        	
	        	int button = 0;
	        	
	        	String arguments[] = new String[1];
	        	arguments[0] = docID.getDocName();
						
				// The prompt is built from the CLB_REQUESTFILEOPEN pattern, with the requested
				// document's name as its only argument.
				MessageFormat format = new MessageFormat(loadResourceString("CLB_REQUESTFILEOPEN"));
				String message = format.format(arguments);
	
				// Button 0 is the first option, YES, which grants the request. Any other return
				// value denies it.
				button = showOptionDialog(message, "JVue", JOptionPane.YES_NO_OPTION,JOptionPane.QUESTION_MESSAGE, null, options, options[0]);
	    			
	    		if (button == 0){
					// user approved file
					// (The first commit first called setControlEnabled(false) on the frame's
					// collaboration handler; no class of the program has such a control switch.)
					 
					getCollaborationBean().grantSetFilePermission(docID);
				}
				else{
					getCollaborationBean().denySetFilePermission(docID);
				}
			}
    	}
    }
}
