/*
 * Paints a fixed-size preview of the page tiles that PartialPreviewDialog computes. The tiles are
 * laid out as white pages with black shadows in a grid, with gaps between them and numbers on them
 * when there is more than one. A blue hatched rectangle marks where the drawing falls. The dialog
 * supplies every measurement (scaled page size, grid, drawing area and scale) through its static
 * accessors.
 */
package com.melsanor.vueaction.dialogs;

import com.melsanor.core.PAN_CtlDimensions;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.PAN_Rectangle;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;

/*package*/ class PagePreview extends Component {
    public static final int PREVIEW_WIDTH = 360;
    public static final int PREVIEW_HEIGHT = 250;
    /**
     * Added to both preview dimensions, giving a fixed component size of 380 by 270 pixels.
     */
    public static final int MARGIN = 20;
    public static final int BORDER_WIDTH = 1;
    /**
     * Pixels left between neighbouring tiles in the preview.
     */
    private static final int PAGE_GAP = 4;

    PAN_CtlDimensions pageSize = null;
    private final PartialPreviewDialog dialog;

    public PagePreview(PartialPreviewDialog dialog) {
        super();
        this.dialog = dialog;
        // Read once at construction, so the dialog's page grid must already be set when this
        // component is created.
        pageSize = PartialPreviewDialog.paperSizeOf(dialog);
    }

    public void paint(Graphics g) {
        Dimension size = getSize();
        // Fill background.
        g.setColor(Color.lightGray);
        g.clipRect(0, 0, PREVIEW_WIDTH + MARGIN,
                PREVIEW_HEIGHT + MARGIN);
        g.fillRect(0, 0, PREVIEW_WIDTH + MARGIN,
                PREVIEW_HEIGHT + MARGIN);

        // Calculate scale.
        double w = pageSize.getWidth();
        double h = pageSize.getHeight();
        Rectangle bounds = getPagesBounds();

        // Spans the whole tile grid including gaps, then is combined with the drawing bounds so
        // content outside the pages is also centred.
        PAN_CtlRange pb = new PAN_CtlRange(0, 0, (w + PAGE_GAP)
                * PartialPreviewDialog.pageGridOf(dialog).width, (h + PAGE_GAP)
                * PartialPreviewDialog.pageGridOf(dialog).height);
        pb.add(new PAN_CtlRange(bounds.x, bounds.y, bounds.x + bounds.width,
                bounds.y + bounds.height));

        // Centres the combined extent in the 380-pixel width and adds -bounds.x when the drawing
        // starts left of the first page, so that part stays visible.
        int x0 = (int) Math.rint(((double) (PREVIEW_WIDTH + MARGIN) - pb.getWidth()) / 2)
                - Math.min(0, bounds.x);
        int y0 = (int) Math.rint(((double) (PREVIEW_HEIGHT + MARGIN) - pb.getHeight()) / 2)
                - Math.min(0, bounds.y);

        // Fill out page shadows.
        int x = 0, y = 0, index;
        // The for-update resets x at the start of each row, while y carries on down the rows.
        for (int r = 0; r < PartialPreviewDialog.pageGridOf(dialog).height; r++, x = 0) {
            for (int c = 0; c < PartialPreviewDialog.pageGridOf(dialog).width; c++) {
                index = r
                        * PartialPreviewDialog.pageGridOf(dialog).width + c;

                // Fill out page shadow.
                g.setColor(Color.black);
                // The shadow is one pixel larger and offset by one pixel, so it shows along the
                // right and bottom edges of the white page drawn over it.
                g.fillRect(x0 + x + 1, y0 + y + 1,
                        (int) Math.rint(w + 1),
                        (int) Math.rint(h + 1));

                // Fill out page.
                g.setColor(Color.white);
                g.fillRect(x0 + x, y0 + y, (int) Math.rint(w),
                        (int) Math.rint(h));

                // Compound assignment to an int truncates the fraction on each step, so with w =
                // 20.55 x goes 0, 24, 48.
                x += w + PAGE_GAP;
            }
            y += h + PAGE_GAP;
        }

        // Draw page numbers.
        int nx = 0, ny = 0;
        g.setColor(Color.lightGray);
        for (int r = 0; r < PartialPreviewDialog.pageGridOf(dialog).height; r++, nx = 0) {
            for (int c = 0; c < PartialPreviewDialog.pageGridOf(dialog).width; c++) {
                index = r
                        * PartialPreviewDialog.pageGridOf(dialog).width + c;

                // Print page number.
                if ((PartialPreviewDialog.pageGridOf(dialog).width * PartialPreviewDialog
                        .pageGridOf(dialog).height) > 1)
                    g.drawString("" + (index + 1), x0 + nx + 1,
                            y0 + ny + 10);

                nx += w + PAGE_GAP;
            }
            ny += h + PAGE_GAP;
        }

        //Draw image border
        bounds.translate(x0, y0);
        PartialPreviewDialog.drawHatchedBorder(g, bounds, Color.blue, 5);
    }

    //
    // Private Methods
    // 
    private Rectangle getPagesBounds() {
        // Scales the drawing area into preview pixels, then widens it by the gaps between tiles;
        // three columns, for example, add 2 * 4 = 8 pixels of width.
        PAN_Rectangle bounds = new PAN_Rectangle(PartialPreviewDialog
                .drawingAreaOf(dialog));
        bounds.scale(PartialPreviewDialog.scaleOf(dialog));
        Rectangle rect = bounds.getRectangle();
        rect.width += PAGE_GAP
                * (PartialPreviewDialog.pageGridOf(dialog).width - 1);
        rect.height += PAGE_GAP
                * (PartialPreviewDialog.pageGridOf(dialog).height - 1);
        return rect;
    }

    //
    // Public Overrides
    //
    public Dimension getPreferredSize() {
        // Minimum and maximum also return this value, so layouts always give the preview the same
        // fixed size.
        return new Dimension(PREVIEW_WIDTH + MARGIN, PREVIEW_HEIGHT + MARGIN);
    }
    /**
     * Returns the minimum size of this component.
     * @see 	getPreferredSize
     * @see 	LayoutManager
     */
    public Dimension getMinimumSize() {
        return getPreferredSize();
    }
    /**
     * Returns the maximum size of this component.
     * @see 	getMinimumSize
     * @see 	getPreferredSize
     * @see 	LayoutManager
     */
    public Dimension getMaximumSize() {
        return getPreferredSize();
    }

}
