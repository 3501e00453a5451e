package com.melsanor.vueframe;

import com.melsanor.gui.CPopupMenu;
import com.melsanor.vuebean.RMBTrigger;
import com.melsanor.vuebean.VueBean;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Right-click popup menu handler.
 */
class PopupMouseListener extends MouseAdapter
{
	private final VueFrame frame;

	private PopupMouseListener(final VueFrame f)
	{
		super();
		this.frame = f;
	}

	/**
	 * The listener argument is not used; it only picks this constructor.
	 */
	PopupMouseListener(final VueFrame f, final FrameCloseListener unused)
	{
		this(f);
	}

	/**
	 * Activates the clicked bean in a compare view, then shows the popup
	 * menu if the event is a popup trigger.
	 *
	 * @param e mouse event
	 */
	public void mousePressed(final MouseEvent e)
	{
		// Events consumed by earlier listeners are ignored here.
		if (e.isConsumed())
		{
			return;
		}
		// In a compare view a press first moves activation to the bean under the pointer.
		if (this.frame.getActiveView() instanceof CompareInternalFrame)
		{
			final VueBean bean = this.findBean(e);
			if (bean != null && bean != this.frame.getActiveBean())
			{
				this.frame.getActiveView().setVueBean(bean);
			}
		}
		// Press and release both check for the trigger, as platforms differ in which one carries
		// it.
		this.showPopupMenu(e);
	}

	/**
	 * Looks for a popup trigger and shows the popup menu if found.
	 *
	 * @param e mouse event
	 */
	public void mouseReleased(final MouseEvent e)
	{
		if (e.isConsumed())
		{
			return;
		}
		this.showPopupMenu(e);
	}

	private void showPopupMenu(final MouseEvent e)
	{
		if (e.isPopupTrigger() && this.frame.isPopupMenuEnabled())
		{
			final Component source = e.getComponent();
			final RMBTrigger trigger = this.frame.getRmbTrigger(source);
			// No menu is shown unless both a trigger and a menu for its context exist.
			if (trigger != null)
			{
				final String triggerName = trigger.getContextName(source);
				final CPopupMenu menu = this.frame.getPopupMenu(triggerName);
				if (menu != null)
				{
					menu.show(source, e.getX(), e.getY());
				}
			}
		}
	}

	private VueBean findBean(final MouseEvent e)
	{
		final Component source = (Component) e.getSource();
		VueBean bean = null;
		// Only a direct parent counts; deeper nesting yields null.
		if (source.getParent() instanceof VueBean)
		{
			bean = (VueBean) source.getParent();
		}
		return bean;
	}
}
