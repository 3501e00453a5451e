/*
 * Hosts a VueBean in the centre of a BorderLayout and, when the frame profile names a DEMO or
 * OVERLOADED session, builds a notice message once at construction. setVueBean must come before
 * initialize, which adds the bean and registers this frame as its file listener. When the bean
 * reports ONSETFILE, a Splash showing the frame's long name and the notice is created at most once
 * and handed to the bean's root job group through SplashJob. Splash reads the notice through the
 * static getMessage accessor whenever it paints or measures. updateView detaches and destroys the
 * bean and leaves the reference null until another setVueBean.
 */
package com.melsanor.vueframe;

import com.melsanor.core.PAN_CtlDimensions;
import com.melsanor.core.PAN_CtlFileInfo;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_Rectangle;
import com.melsanor.graphics2d.CFont;
import com.melsanor.graphics2d.CGraphics2D;
import com.melsanor.graphics2d.CTextMetrics;
import com.melsanor.graphics2d.Graphics2DFactory;
import com.melsanor.markupbean.MarkupBean;
import com.melsanor.util.Messages;
import com.melsanor.util.Profile;
import com.melsanor.util.Resources;
import com.melsanor.vuebean.VueBean;
import com.melsanor.vuebean.VueBeanController;
import com.melsanor.vuebean.event.VueEvent;
import com.melsanor.vuebean.event.VueFileListener;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.Properties;

public class VueInternalFrame extends AbstractInternalFrame implements VueFileListener
{

	/**
	 * The key for the evaluation notice message.
	 */
	private static final String EVALUATION_NOTICE_KEY 		= "ERROR_EVALUATIONNOTICE";

	/**
	 * The key for the purchase contact.
	 */
	private static final String PURCHASE_CONTACT_KEY 	= "PURCHASE_CONTACT";

	/**
	 * Notice text shown by the splash; it stays null for session types other than DEMO and
	 * OVERLOADED, and onFileEvent then never shows a splash.
	 */
	private String m_msg;

	/**
	 * Component that shows the product name and the evaluation or license notice.
	 */
	class Splash extends Component implements WindowListener,
			ComponentListener
	{

		static final long serialVersionUID = -7215194665678048721L;

		/**
		 * bigFont draws the long name at 14 points in italic; nrmFont draws the notice at 10
		 * points.
		 */
		private CFont bigFont, nrmFont;

		private String strJVue;

		/**
		 * The owner frame.
		 */
		private final VueInternalFrame owner;

		/**
		 * Window size recorded by windowOpened; while it is null, componentResized lets any resize
		 * stand.
		 */
		private Dimension winSize;

		/**
		 * Creates the splash for the given frame.
		 * 
		 * @param avue
		 *            vue
		 */
		Splash(final VueInternalFrame avue)
		{
			super();
			this.owner = avue;

			// get the long name from the VueFrame
			strJVue = avue.getFrame().getLongName();
			int fontStyle = Font.BOLD;
			// Japanese locales get plain instead of bold, but the big font still adds italic.
			if (Resources.getLocale().getLanguage().equals(Locale.JAPANESE.getLanguage()))
			{
				fontStyle = Font.PLAIN;
			}
			bigFont = Graphics2DFactory.createFont("SansSerif", fontStyle
					| Font.ITALIC, 14);
			nrmFont = Graphics2DFactory.createFont("SansSerif", fontStyle, 10);
			winSize = null;
		}

		/**
		 * Makes sure the component (usually a Frame object) does not stray off
		 * the screen
		 * 
		 * @param acomp
		 *            component to place on screen
		 */
		public void keepOnScreen(Component acomp)
		{
			Rectangle rect = acomp.getBounds();
			Dimension dim = getToolkit().getScreenSize();

			// Left and top are clamped before right and bottom, so an oversized component ends up
			// with a negative origin: a 1200-wide window at x = -50 on a 1024-wide screen goes to
			// x = 0, then to 1024 - 1200 = -176.
			if (rect.x < 0)
			{
				rect.x = 0;
			}

			if (rect.y < 0)
			{
				rect.y = 0;
			}

			if ((rect.x + rect.width) > dim.width)
			{
				rect.x = (dim.width - rect.width);
			}

			if ((rect.y + rect.height) > dim.height)
			{
				rect.y = (dim.height - rect.height);
			}

			// only change bounds if needed
			if (!rect.equals(acomp.getBounds()))
			{
				acomp.setBounds(rect);
			}
		}

		public void paint(Graphics g)
		{
			for (;;)
			{
				// draw the longname
				PAN_CtlPoint scrPoint = new PAN_CtlPoint(getSize().width >> 1, 0.0);

				CGraphics2D g2 = Graphics2DFactory.createGraphics2D(g);
				try
				{
					// The whole component is filled black first, so the yellow text always sits on
					// a fresh background.
					g2.setColor(Color.black);
					g2.fill(new PAN_Rectangle(0, 0, getSize().width,
							getSize().height));

					// draw the text
					g2.setColor(Color.yellow);

					CTextMetrics bigFontMetrics = bigFont.getTextMetrics(strJVue);
					// The first line sits one font height down; the notice line then goes below it
					// by the long name's text height.
					scrPoint.y = bigFontMetrics.getHeight();

					g2.setFont(bigFont);
					g2.drawText(strJVue, scrPoint.x, scrPoint.y, 1);
					scrPoint.y += bigFontMetrics.getTextDimensions().getHeight();

					CTextMetrics nrmFontMetrics = nrmFont.getTextMetrics(VueInternalFrame.getMessage(owner));
					g2.setFont(nrmFont);
					g2.drawText(
							VueInternalFrame.getMessage(owner),
							scrPoint.x,
							scrPoint.y,
							1);
				}
				finally
				{
					// Disposing in finally releases the graphics wrapper even when measuring or
					// drawing throws.
					g2.dispose();
				}

				break;
			}
		}

		/**
		 * Line heights are summed and the wider line sets the width, each plus a 10-pixel margin,
		 * e.g. a 200x18 name and a 300x12 notice give 310x40 after rounding with Math.rint.
		 */
		public Dimension getPreferredSize()
		{
			double dHeight;
			double dWidth;

			dHeight = 0.0;
			dWidth = 0.0;
			PAN_CtlDimensions pSize;
			pSize = bigFont.getTextMetrics(strJVue).getTextDimensions();

			dHeight += pSize.getHeight();
			dWidth = Math.max(dWidth, pSize.getWidth());
			pSize = nrmFont.getTextMetrics(VueInternalFrame.getMessage(owner)).getTextDimensions();

			dHeight += pSize.getHeight() + 10;
			dWidth = Math.max(dWidth, pSize.getWidth()) + 10;

			return new Dimension((int) Math.rint(dWidth),
					(int) Math.rint(dHeight));
		}

		/**
		 * Maximum and minimum both equal the preferred size, so layouts can neither stretch nor
		 * shrink the splash.
		 */
		public Dimension getMaximumSize()
		{
			return getPreferredSize();
		}

		public Dimension getMinimumSize()
		{
			return getPreferredSize();
		}

		public void windowOpened(WindowEvent e)
		{
			winSize = e.getWindow().getSize();
		}

		public void windowActivated(WindowEvent e)
		{
		}

		public void windowDeactivated(WindowEvent e)
		{
		}

		public void windowClosed(WindowEvent e)
		{
		}

		public void windowClosing(WindowEvent e)
		{
		}

		public void windowDeiconified(WindowEvent e)
		{
		}

		public void windowIconified(WindowEvent e)
		{
		}

		public void componentHidden(ComponentEvent e)
		{
		}

		public void componentMoved(ComponentEvent e)
		{
			keepOnScreen(e.getComponent());
		}

		public void componentResized(ComponentEvent e)
		{
			if (winSize != null
					&& !winSize
							.equals(e.getComponent().getSize()))
			{
				// Any resize is undone back to the size seen when the window opened.
				e.getComponent().setSize(winSize);
			}
		}

		public void componentShown(ComponentEvent e)
		{
		}
	} //End class Splash

	// Data Members

	static final long serialVersionUID = 3084353565413231921L;

	private VueBean m_vueBean;

	private Splash m_splash = null;

	// -- CONSTRUCTOR ------------------------------------------------------

	public VueInternalFrame(VueFrame vueFrame)
	{
		super(vueFrame);

		setLayout(new BorderLayout());
		Profile props = getFrame().getProfile();

		// A missing SessionType is treated as DEMO.
		String type = props.getString("RunTime", "SessionType", "DEMO"); //$NON-NLS-1$ //$NON-NLS-2$

		if (type.equals("DEMO")) //$NON-NLS-1$
		{
			// The day limit stays a string and defaults to "30" when absent.
			String limit = props.getString("RunTime", "LicenseExpireDays", //$NON-NLS-1$ //$NON-NLS-2$
					"30"); //$NON-NLS-1$
			String contact = props.getString("OEM", PURCHASE_CONTACT_KEY, //$NON-NLS-1$
					null);

			// An absent or blank OEM contact falls back to the frame's resource string.
			if(contact != null && contact.trim().length() > 0)
			{
				//Parse the contact as a property value so that escapes in it are resolved.
				try
				{
					String line = PURCHASE_CONTACT_KEY + "=" + contact; //$NON-NLS-1$
					ByteArrayInputStream input = new ByteArrayInputStream(line.getBytes());
					Properties properties = new Properties();
					properties.load(input);
					contact = properties.getProperty(PURCHASE_CONTACT_KEY, contact);
				}
				catch (IOException e)
				{
					Messages.debugMsg("Failed to parse " + PURCHASE_CONTACT_KEY + " property", e);
				}
			}
			else
			{
				contact = Resources.loadFrameString("ERROR_PURCHASE_CONTACT");
			}

			// The limit and the contact fill positional arguments 0 and 1 of the evaluation-notice
			// pattern.
			Object[] args =
			{
				limit, contact
			};
			m_msg = MessageFormat.format(Resources
					.loadFrameString(EVALUATION_NOTICE_KEY), args);
		}
		else if (type.equals("OVERLOADED")) //$NON-NLS-1$
		{
			m_msg = Resources.loadFrameString("ERROR_LICENSENOTICE"); //$NON-NLS-1$
		}
		else
		{
			m_msg = null;
		}
	}

	public VueBean getVueBean()
	{
		return m_vueBean;
	}

	/**
	 * Sets the Vue bean and notifies the frame's listeners of the new file model.
	 */
	public void setVueBean(VueBean newVueBean)
	{
		// The previous bean rides in the event so listeners can compare models; newVueBean must be
		// non-null, and the event is sent only when the frame has an active view and the new bean
		// carries file info.
		VueBean oldBean = m_vueBean;
		newVueBean.setOwner(this);
		m_vueBean = newVueBean;
		if (getFrame().getActiveView() != null
				&& m_vueBean.getFileInfo() != null)
		{
			VueEvent event = new VueEvent(VueEvent.FILEEVENT,
					VueEvent.ONACTIVEVIEW, getFrame(), oldBean);
			getFrame().getVueBroadcaster().notifyListeners(event);
		}
	}

	/**
	 * Returns the correct Frame Name.
	 */
	public String getFrameName()
	{
		// The short name gets " - " and the document name appended, or the file name when the
		// document name is null or empty; with no bean or no file info, the short name alone is
		// returned.
		String frameName = Resources.loadFrameString("JVUE_SHORTNAME"); //$NON-NLS-1$
		if (m_vueBean != null)
		{
			PAN_CtlFileInfo fileInfo = m_vueBean.getFileInfo();
			if (fileInfo != null)
			{
				String docName = fileInfo.getDocName();
				if (docName != null && docName.length() > 0)
				{
					frameName += " - " + docName; //$NON-NLS-1$
				}
				else
				{
					frameName += " - " + fileInfo.getFileName();
				}

			}
		}
		return frameName;
	}

	public void initialize()
	{
		// Needs a bean from setVueBean; this frame then receives the ONSETFILE events that trigger
		// the splash.
		add(BorderLayout.CENTER, m_vueBean);
		m_vueBean.getVueEventBroadcaster().addFileListener(this);

	}

	/**
	 * To Set the Markup Mode On or Off
	 */
	public void setMarkupMode(boolean setMarkupMode)
	{
		// Turning the mode on also connects the markup bean to the frame's markup broadcaster;
		// turning it off leaves that link in place.
		if (setMarkupMode)
		{
			// Set On
			getVueBean().setMarkupModeEnabled(setMarkupMode);
			getVueBean().getMarkupBean().setMarkupBroadcaster(getFrame().getMarkupBroadcaster());

		}
		else
		{
			// Set Off
			getVueBean().setMarkupModeEnabled(setMarkupMode);

		}
	}

	/**
	 * Returns whether the markup mode is enabled.
	 */
	public boolean isMarkupMode()
	{
		VueBean vBean = getVueBean();
		if (vBean != null)
		{
			return vBean.isMarkupModeEnabled();
		}
		else
		{
			return false;
		}

	}

	/**
	 * Returns the markup bean of the Vue bean, or null if there is none.
	 */
	public MarkupBean getMarkupBean()
	{
		VueBean vBean = getVueBean();
		if (vBean != null)
		{
			return vBean.getMarkupBean();
		}
		else
		{
			return null;
		}

	}

	/**
	 * Detaches and destroys the Vue bean.
	 */
	public void updateView()
	{
		// The listener is removed before destroy so this frame hears nothing more from the bean;
		// afterwards getVueBean returns null, isMarkupMode returns false, and getMarkupBean
		// returns null.
		m_vueBean.getVueEventBroadcaster().removeFileListener(this);
		m_vueBean.destroy();
		m_vueBean = null;
	}

	public Dimension getPreferredSize()
	{
		// Debug level 200 selects a larger fixed size; otherwise the preferred size is always
		// 681x469.
		if (Messages.getDebugLevel() == 200)
		{
			return new Dimension(1049, 846);
		}

		return new Dimension(681, 469);
	}

	/**
	 * Shows the notice splash on file event 4.
	 * @see com.melsanor.vuebean.event.VueFileListener#onFileEvent(com.melsanor.vuebean.event.VueEvent)
	 */
	public void onFileEvent(VueEvent aEvent)
	{
		if (aEvent.getEvent() == VueEvent.ONSETFILE)
		{
			// The splash needs a notice, must not exist yet, and is suppressed whenever
			// VueBeanController warnings are enabled.
			if ((m_splash == null) && (m_msg != null)
					&& !VueBeanController.isWarningEnabled())
			{
				showSplash();
			}
		}
	}

	/**
	 * Shows the splash screen if it has not been shown yet during this session.
	 */
	private void showSplash()
	{
		if (m_splash != null)
		{
			return;
		}
		// m_splash is assigned before the job is queued, so a later ONSETFILE finds it set and
		// queues nothing more.
		m_splash = new Splash(this);
		m_vueBean.getRootJobGroup().add(new SplashJob(this, "Show Splash",
				m_splash));
	}

	/**
	 * Static accessor through which Splash reads the owning frame's notice for painting and
	 * sizing.
	 */
	static String getMessage(VueInternalFrame frame)
	{
		return frame.m_msg;
	}
}
