package com.melsanor.model;

import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.PAN_Rectangle;
import com.melsanor.core.RenderOptions;
import com.melsanor.meta.MetaFactory;
import com.melsanor.meta.Metafile;
import com.melsanor.meta.PlayOptions;
import com.melsanor.util.Util;
import com.melsanor.util.ServerFileAccess;
import com.melsanor.util.CancelToken;
import com.melsanor.view.RenderEntity;
import com.melsanor.view.MetafileView;

import java.awt.Color;

/**
 * Overlay holding either the raw source bytes or a metafile built from them.
 */
public class ByteOverlay extends BaseOverlay
{

    /**
     * A byte[] on the server side, a Metafile otherwise, and null after clear; callers must check
     * the type.
     */
    private Object data = null;

    /**
     * Constructs an empty overlay wrapping the given context.
     * @param context
     */
    ByteOverlay(OverlayContext context)
    {
        super(null,context);
    }

	/**
	 * Load meta file associated with the overlay. The bytes are kept as they are for server side rendering,
	 * otherwise a metafile is created from them.
	 */
	@Override
	public synchronized void loadSource(Object source, CancelToken token, boolean alreadyCached)
	{
		if (source == null )
			throw new NullPointerException("Meta file is null"); 
		LoaderContext context = this.getContext();
		if (context.getEnvironment().isServerSide())
		{
			// On the server side the source must be a byte[], otherwise the cast throws.
			this.data = (byte[]) source;
		}
		else
		{
			int metafileType;
			// EMF format always selects type 1; otherwise hint 0x40000 selects it.
			if (((ViewContext) this.getViewContext()).getFormat().equals("EMF"))
				metafileType = 1;
			else
				metafileType = (context.getOptions().getHints() & 0x40000) != 0 ? 1 : 0;
			Metafile metafile = MetaFactory.createMetafile(metafileType);
			metafile.setFile((byte[]) source, 1);
			this.data = metafile;
		}
		if (this.data != null)
			this.fireDataLoaded();
	}

	public synchronized Object getData()
	{
		return this.data;
	}

	@Override
	public RenderEntity createView()
	{
		if (this.getContext().getEnvironment().isServerSide())
		{
			 // Binds the current session's file loader before the view is created, so rendering
			 // reads through that session.
			 String currentSession = ServerFileAccess.currentSessionId();
			 ServerFileAccess.setFileLoader(this.getContext().getEnvironment().getViewer().getController().getServerFileLoader(currentSession));
		}
		return new MetafileView();
	}

	@Override
	public synchronized void clear()
	{
		this.data = null;
	}
/**
 * Builds the playback options used to render this overlay from the given render options.
 *
 * @param runtimeOptions
 *            overlay runtime options setting the visual representation device and some manipulation
 * @return <code>PlayOptions</code> to internally use to render this overlay
 */
	public final PlayOptions prepareRender(RenderOptions runtimeOptions)
	{
		PlayOptions playOptions = new PlayOptions();
		LoaderContext context = this.getContext();

		context.getOptions();
		
		playOptions.setRenderState(context.getRenderState());
		playOptions.setPlaybackEnabled(true);

		// Without runtime options only the render state and playback flag are set.
		if (runtimeOptions != null)
		{
			PAN_CtlRange visibleRange = runtimeOptions.getPageSize();
			PAN_CtlRange overlaySource = runtimeOptions.getSource();
			// Fully visible only when both corners of the page range lie inside the source range.
			playOptions.setFullyVisible(overlaySource.contains(visibleRange.min) && overlaySource.contains(visibleRange.max));
			playOptions.setPageBounds(new PAN_Rectangle(visibleRange));
			playOptions.setBackgroundColor(runtimeOptions.getBackgroundColor());
			// The foreground is overridden only in mode 256; the color is converted with
			// Util.winToJRGB first.
			if (runtimeOptions.isModeEnabled(256))
				playOptions.setForegroundColor(new Color(Util.winToJRGB(runtimeOptions.getForeground())));
			playOptions.setTransparent(runtimeOptions.isModeEnabled(8388608));
			playOptions.setComponent(runtimeOptions.getComponent());
			playOptions.setImageLock(runtimeOptions.getImageLock());
			playOptions.setImage(runtimeOptions.getImage());
			playOptions.setAntiAliasing(runtimeOptions.isAntiAliasing());
		}
			

		return playOptions;
	}
}
