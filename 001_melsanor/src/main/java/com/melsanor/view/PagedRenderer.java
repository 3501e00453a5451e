/*
 * Renders a page of an EMF-based paged document whose requested source range may extend past the
 * current page. renderEntity compares the source with the page size. A source starting before the
 * page goes to the previous page's view, and one ending past the page is clipped here and
 * continued on the next page; otherwise it is drawn directly. drawEmf turns the model bytes into a
 * bitmap through EMFRender and a DIB reader, then blits it at the original destination corner. The
 * options object is mutated along the way so each delegated view sees its own source, destination,
 * page and page size.
 */
package com.melsanor.view;

import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.RenderOptions;
import com.melsanor.io.ConvertedInputStream;
import com.melsanor.model.LoadContext;
import com.melsanor.model.MetaFileModel;
import com.melsanor.model.Page;
import com.melsanor.model.VueDocument;
import com.melsanor.util.EMFRender;
import com.melsanor.util.Messages;
import com.melsanor.wmf.WmfDib;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.io.ByteArrayInputStream;
import java.io.IOException;

/**
 * Renders EMF pages, continuing on the neighbouring pages where needed.
 */
public class PagedRenderer extends ImageRenderer {

    public PagedRenderer() {
        super();
    }

    /**
     * Renderer for paged documents streamed via EMF.
     */
    public int renderEntity(Graphics gc, RenderOptions ro, LoadContext context) throws InterruptedException {
        // Starting at 3 lets a source that lies wholly past this page skip drawing here and go
        // straight to the next page.
        int status = 3;

        final PAN_CtlRange source = ro.getSource();
        final PAN_CtlRange presource = ro.getSource();
        final PAN_CtlRange dest = ro.getDestination();
        final PAN_CtlRange predest = ro.getDestination();
        final PAN_CtlRange pageSize = ro.getPageSize();
        boolean renderNextPageToo = false;
        // The whole source begins after this page ends, so nothing is drawn on this page.
        if (source.min.y > pageSize.max.y) {
            renderNextPageToo = true;
        } else if (source.min.y < pageSize.min.y && ro.getPage()-1 > 0) {
            final PagedRenderer target = this;
            // Find previous page
            int page = ro.getPage()-1;
            if (page > 0) {
                final Page pageModel = target.getPageModel(context, page);
                if (pageModel == null) {
                    return 0;
                }
                // The neighbouring page is loaded (threaded if the options ask for it) and the
                // options are re-pointed at it before its own view renders.
                pageModel.triggerLoad(ro.isThreaded());
                ro.setPage(page);
                ro.setPageSize(pageModel.getPageSize());
                final RenderTarget view = pageModel.getView();
                if (view != null) {
                    status = view.renderEntity(gc, ro, pageModel.getModel());
                } else {
                    status = 0;
                }
            }
        } else if (source.max.y > pageSize.max.y) {
            final int x = (int) dest.min.x;
            final int y = (int) dest.min.y;
            if (source.max.y > pageSize.max.y) {
                // Example: source y 0..1000 on a page ending at 800 gives scale 1 - 200/1000 =
                // 0.8, so a 500-pixel destination keeps its top 400 pixels here and the source is
                // clipped at 800.
                double scale = 1 - (source.max.y-pageSize.max.y) / source.height();
                dest.max.y = Math.round(dest.height() * scale) + dest.min.y;
                source.max.y = pageSize.max.y;
                ro.setSource(source);
                renderNextPageToo = true;
                // The remainder for the next page starts where this page's part ends, in both
                // source and destination space.
                presource.min.y = source.max.y;
                predest.min.y = dest.max.y;
            }
            // Correct for wrong page size, but shift the coordinates to origin
            dest.max.x = dest.width();
            dest.max.y = dest.height();
            dest.min.x = 0;
            dest.min.y = 0;
            ro.setDestination(dest);
            status = drawEmf(gc, x, y, ro, context);
        } else {
            final int x = (int) dest.min.x;
            final int y = (int) dest.min.y;
            // Correct for wrong page size, but shift the coordinates to origin
            dest.max.x = dest.width();
            dest.max.y = dest.height();
            dest.min.x = 0;
            dest.min.y = 0;
            ro.setDestination(dest);
            status = drawEmf(gc, x, y, ro, context);
        }
        // Render also the next one, if needed
        int page = ro.getPage()+1;
        final VueDocument document = context.getPage().getDocument();
        final PagedRenderer target = this;
        if (status == 3 && renderNextPageToo == true && page <= document.getPageCount()) {
            final Page pageModel = target.getPageModel(context, page);
            if (pageModel == null) {
                // A missing next page makes the whole call return 0, even though this page was
                // drawn.
                return 0;
            }
            pageModel.triggerLoad(ro.isThreaded());
            final double pageTop = pageModel.getPageSize().min.y;
            // Make sure this _is_ the next page by checking for overlapping coordinates
            if (presource.max.y > pageTop) {
                if (presource.min.y < pageTop) {
                    // Example: remainder 800..1000 with the next page's top at 850 gives scale
                    // 50/200 = 0.25, moving the top of a 100-pixel destination down by 25.
                    double scale = (pageTop - presource.min.y) / presource.height();
                    predest.min.y = predest.min.y + Math.round(predest.height() * scale);
                    presource.min.y = pageTop;
                }
                ro.setSource(presource);
                ro.setDestination(predest);
                ro.setPage(page);
                ro.setPageSize(pageModel.getPageSize());
                final RenderTarget view = pageModel.getView();
                if (view != null) {
                    status = view.renderEntity(gc, ro, pageModel.getModel());
                } else {
                    status = 0;
                }
            }
        }
        return status;
    }

    private int drawEmf(Graphics gc, int x, int y, RenderOptions ro, LoadContext context) throws InterruptedException {
        // Without data the method returns 0 before touching EMFRender.
        byte[] bytes = ((MetaFileModel) context).getData();
        if (bytes == null) {
            return 0;
        }
        if (!EMFRender.init()) {
            Messages.error("Failed to init EMF rendering");
            return 0;
        } 
        long time = System.currentTimeMillis();
        byte[] imgbytes = EMFRender.render(ro, bytes);
        // A null render result is treated as cancellation and raised as InterruptedException, not
        // returned as a status.
        if (imgbytes == null) {
            throw new InterruptedException("Rendering interrupted");
        }
        time = System.currentTimeMillis() - time;
        Messages.debugMsg("EMF Rendering time: " + time);
        WmfDib dib = new WmfDib();
        ConvertedInputStream is = new ConvertedInputStream(new ByteArrayInputStream(imgbytes));
        try {
            time = System.currentTimeMillis();
            // The rendered bytes are parsed as a DIB to get an AWT image; drawImage's return value
            // is not checked, so any successful parse yields 3.
            dib.read(is, false);
            time = System.currentTimeMillis() - time;
            Messages.debugMsg("DIB loading time: " + time);
            
            time = System.currentTimeMillis();
            Image image = dib.getImage();
            Color color = (ro.fillBackground()) ? ro.getBackgroundColor() : null;
            synchronized (ro.getImageLock()) {
                gc.drawImage(image, x, y, color, null);
            }
            image.flush();
            time = System.currentTimeMillis() - time;
            Messages.debugMsg("Image drawing time: " + time);
            return 3;
        } catch (IOException e) {
            // Parse errors are logged and end in status 0.
            Messages.error("Error drawing image", e);
        }
        return 0;
    }

    private Page getPageModel(LoadContext context, int page) {
        final VueDocument document = context.getPage().getDocument();
        // Get the page from cache..
        Page pageModel = document.getCachedPage(page);
        if (pageModel == null) {
            try {
                // ..or load it
                document.loadPage(page);
            } catch (Exception e) {
                Messages.debugMsg("Failed to load page: " + page, e);
            }
            pageModel = document.getCachedPage(page);
        }
        return pageModel;
    }
}
