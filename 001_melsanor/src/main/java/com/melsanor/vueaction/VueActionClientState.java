package com.melsanor.vueaction;

import com.melsanor.gui.CProgressBar;
import com.melsanor.gui.CStatusBar;
import com.melsanor.gui.CTextField;
import com.melsanor.gui.CTimer;
import com.melsanor.gui.GUIFactory;
import com.melsanor.util.Resources;
import com.melsanor.vuebean.VueErrorState;
import com.melsanor.vuebean.event.VueEvent;
import com.melsanor.vuebean.event.VueFileListener;
import com.melsanor.vuebean.event.VueStateListener;
import com.melsanor.vueframe.CompareInternalFrame;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Locale;

/**
 * The client state action that shows the client's state message and a progress bar
 * for the client operation in progress in the status bar.
 *
 */
public class VueActionClientState extends AbstractVueAction implements ActionListener, VueFileListener, VueStateListener
{
  private CProgressBar progressBar = null;
  private CTextField statusTextField = null;
  /**
   * Static, so the first field to report a state fixes the background that all instances restore.
   */
  private static Color defaultBackground = null;
  private CTimer progressTimer;
  private boolean streaming = false;
  private String idleText=null;
  // this source is set to null when the state is idle
  private Object stateSource = null;
  

  

  /**
   * Registers this action to listen for file and state events.
   */
  public void register()
  {
    getFrame().getVueBroadcaster().addFileListener(this);
    getFrame().getVueBroadcaster().addStateListener(this);
  }

  /**
   * Removes this action from listening to file and state events.
   */
  public void unregister()
  {
    getFrame().getVueBroadcaster().removeFileListener(this);
    getFrame().getVueBroadcaster().removeStateListener(this);
  }

  /**
   * Adds the progress bar and client message to the status bar.
   */
  public void addViewToContext(Object context, String textOnly)
  {
    if (context instanceof CStatusBar)
    {
      if (statusTextField==null)
      {
        registerContext(context);

        statusTextField = GUIFactory.createTextField("");
        // bold font only for locales other than Chinese, Japanese, Korean and "tw"
        Font font = statusTextField.getFont();
        
        if (font != null)
        {
          String language = Resources.getLocale().getLanguage();
          // Bold is skipped for these languages, with or without a country.
          if (!language.equals(Locale.CHINESE.getLanguage()) && !language.equals(Locale.JAPANESE.getLanguage()) && !language.equals(Locale.KOREAN.getLanguage()) && !language.equals("tw"))
          {
            statusTextField.setFont(new Font(font.getName(),Font.BOLD, font.getSize()));
          }
          
        }
        
        
        
        setupPane(statusTextField, 13);
  
        // Get a progress bar which shows the progress of tasks being performed by the client
        progressBar = GUIFactory.createProgressBar();
        progressBar.setBorder(GUIFactory.createBevelBorder(1, Color.lightGray, Color.gray));
        progressBar.setForeground(Color.green);
        progressBar.setBackground(Color.lightGray);
        progressBar.setMinimum(0);
        progressBar.setMaximum(100);
        progressBar.setPreferredSize(new Dimension(100,20));
        // The 1500 ms passed here is only the initial delay; setDelay makes the timer repeat every
        // 1000 ms.
        progressTimer= GUIFactory.createTimer(1500, this);
        progressTimer.setDelay(1000);
      }
          
      ((CStatusBar)context).add(progressBar);
      ((CStatusBar)context).add(statusTextField);
    }
  }

  /**
   * Removes the progress bar and client message from the status bar.
   */
  public void removeViewFromContext(Object context)
  {
    removeComponentFromContext(context, progressBar);
  }
  
  
  /**
   * Shows the state reported by the event in the status text field. Only the source that
   * set the current state may change it until the state becomes idle.
   */
  public void onStateEvent(VueEvent event)
  {
    int method = event.getEvent();
    // This local shadows the field; this.stateSource is the owner of the current state.
    Object stateSource =event.getSource();
    Object state = event.getParameter();
    
    if (statusTextField==null)
    {
      return;
    }
    if (defaultBackground==null)
    {
      defaultBackground=statusTextField.getBackground();
    }
    
    // Casting to String assumes 9001 and 9000 events always carry a String; any other type throws
    // ClassCastException.
    if (method==9001&&((String)state).equals("SERVER_DOWN"))
    {
      statusTextField.setBackground(Color.red);
      idleText=loadResourceString((String)state);
    }
    if (method==9000)
    {
      if (((String)state).equals("SERVER_UP"))
      {
        statusTextField.setBackground(defaultBackground);
        idleText=loadResourceString("CLIENT_IDLE");
      }
      stateSource=null;
      this.stateSource=null;
    }
    // While another source owns the state, its messages are ignored; a 9000 event clears ownership
    // first, so it is always shown.
    if (this.stateSource!=null&&this.stateSource!=stateSource)
    {
      return;
    }

    this.stateSource=stateSource;  

    if("CLIENT_IDLE".equals(state))
    {
      statusTextField.setText(idleText);
      this.stateSource=null;
    }
    else
    {     
      String msg = null;
      if (state instanceof String)
      {
        msg = ((String)state);
      }
      else if (state instanceof String[])
      {
        if (((String[])state).length>0)
        {
          msg = ((String[]) state)[0];
        }
      }
      else if (state instanceof VueErrorState)
      {
        msg=((VueErrorState)state).getError(0);
      }
      else
      {
        if (state!=null)
        {
          msg=state.toString();
        }
      }
      if (msg!=null)
      {
        String resVal= loadResourceString(msg);
        // A message with no resource entry leaves the text field unchanged.
        if (resVal==null)
        {
          resVal=msg;
        }
        else
        {
          statusTextField.setText(resVal);
          statusTextField.setCaretPosition(0);
        }
      }

    }
    if ("STATE_STREAMING".equals(state))
    {
      // the color will be darken in the timer update section.
      progressBar.setForeground(Color.green);
      streaming=true;
    }
    else
    {
      streaming=false;
    }
    
    
  }
  private boolean isMixedMode()
  {
    if (getFrame().getActiveView() instanceof CompareInternalFrame)
    {
      CompareInternalFrame compareInternalFrame = (CompareInternalFrame)getFrame().getActiveView();
      return compareInternalFrame.getCompareVueBean().isMixedMode();
    }
    return false;
  }

  public void actionPerformed(ActionEvent arg)
  {
    if (arg.getSource()==progressTimer)
    {
      boolean resetProgress=false;
      try
      {
        int progress = progressBar.getValue();
        // A full bar is cleared on the next tick, one timer period after it reached 100.
        if (progress==100)
        {
          resetProgress = true;
        }
        else if (getPerformer().is3dPage())
        {
          updateProgressFor3d();
        }
        else if (isMixedMode())
        {
          resetProgress=true;
        }

      }
      catch (Exception err)
      {
        resetProgress=true;
      }
      if (resetProgress)
      {
        progressTimer.stop();
        setProgress(0, false);
      }
    }
  }

  private boolean isGlobalProgressEnabled()
  {
    return getPerformer().is3dPage()&&getPerformer().getProfile().getBoolean("Options", "GlobalProgress",false);
  }
 
  private void updateProgressFor3d()
  {
    if (this.isGlobalProgressEnabled())
    {
      progressBar.setForeground(progressBar.getBackground().darker());
      if (!streaming)  // no more update
      {
        progressBar.repaint();
        if (progressBar.getValue()==100)
          setProgress(0, false);
        progressTimer.stop();
      }
    }
    else
    {
      // Without global progress, a partial value jumps to 100 on one tick and is cleared on the
      // next.
      if (progressBar.getValue()==100)
      {
        setProgress(0, false);   
        progressTimer.stop();
      }
      else if (progressBar.getValue()==0)
      {
        progressTimer.stop();
      }
      else
      {
        setProgress(100, false);
      }
    }
    
  }
  
  
  /**
   * Handles file events: resets the progress bar when a file is opened or on an error and
   * shows the reported progress.
   * @param event a non-null object of event activity.
   */
  public void onFileEvent(VueEvent event)
  {
    switch (event.getEvent())
    {
      case VueEvent.ONACTIVEVIEW:
        setProgress(0,false);
        stateSource=null;
        break;

        case VueEvent.ONSETTINGFILE:
          setProgress(0,false);
          break;
      case VueEvent.ONPROGRESS:
        int value = ((Integer)event.getParameter()).intValue();
        int progressVal=progressBar.getValue();
        
        // Progress that goes backwards, or reports 100 on an empty bar, only restarts the
        // watchdog; a later tick then clears the bar.
        if ((progressVal==0&&value==100)||progressVal>=value)
        {
          // just reset the watchdog timer
          progressTimer.restart();
          return;
        }
        streaming=true;
        progressBar.setForeground(Color.green);  // for streaming the color does not change.
        setProgress(value,isGlobalProgressEnabled());
        progressTimer.restart();  // after the progress bar finished.. it will stop.
        break;
    }
  }
  
  private void setProgress(int newValue, boolean setText)
  {
    // Percentage text is painted only for values above 0 and only when the caller asks for it.
    progressBar.setStringPainted(newValue>0&&setText);
    progressBar.setValue(newValue);
  }
}
