/*
 * Previews how a print job tiles across pages and shows the paper size, the printable area and the
 * drawing area as read-only text fields. It works on its own PrintProperties and PrintOptions
 * built from the caller's properties, asks the frame's controller for a VuePrinter to get the tile
 * grid and per-tile bounds, and derives one scale that fits everything into the PagePreview box.
 * The constructor fixes pageGrid, on which the scale, drawing-area and label code all depend.
 * PagePreview reads this state through the static package-level accessors at the end.
 */
package com.melsanor.vueaction.dialogs;

import com.melsanor.common.PrintMargins;
import com.melsanor.common.PrintOptions;
import com.melsanor.common.PrintProperties;
import com.melsanor.core.PAN_CtlDimensions;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.PAN_Rectangle;
import com.melsanor.core.Rect;
import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CTextField;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.StackLayout;
import com.melsanor.vueframe.VueFrame;
import com.melsanor.vueframe.VuePrinter;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;

public class PartialPreviewDialog extends VueBasicDialog {

    /**
     * The constructor compares the grid against this limit plus 2, so up to 32 tiles are
     * previewed.
     */
    private static final int PREVIEW_PAGE_LIMIT = 30;
    private PagePreview previewPanel = null;
    private CTextField paperSizeField = null;
    private CTextField printableAreaField = null;
    private CTextField drawingAreaField = null;
    private PrintProperties printProperties = null;
    private Dimension pageGrid = null;
    /**
     * Built on the first getDrawingArea call and then reused, since each tile lookup creates a new
     * VuePrinter.
     */
    private PAN_Rectangle cachedDrawingArea = null;

    private static final String[] BUTTONS = new String[]{"OK"};

    public PartialPreviewDialog(VueFrame frame, PrintProperties printProperties) {
        super(frame, "PARTIALPREVIEW", BUTTONS, null, true);
        // setScaling below acts on this new PrintOptions object and not on the one read from the
        // caller's properties.
        this.printProperties = new PrintProperties(printProperties);
        PrintOptions options = new PrintOptions(printProperties.getOptions());
        this.printProperties.setOptions(options);
        pageGrid = getPageGrid();
        // For example, a 6 by 6 grid gives 36 tiles, which is over 32, so scaling is set to 0 and
        // the preview shows a single page.
        if ((pageGrid.width * pageGrid.height) > PREVIEW_PAGE_LIMIT + 2) {
            this.printProperties.getOptions().setScaling(0);
            pageGrid = new Dimension(1, 1);
        }
    }

    /**
     * A fresh VuePrinter is created on every call, set to the bean's current page.
     */
    private VuePrinter createPageView() {
        VuePrinter page = getFrame().getController().getPrintable(getBean(),
                printProperties);
        page.setCurrentPage(getBean().getPage());
        return page;
    }

    protected void buildDialog() {
        super.buildDialog();

        CPanel panel = GUIFactory.createPanel(new StackLayout(1, 5, 5, 5));
        panel.setBorder(null);
        // PagePreview's constructor calls back into getScale and getDrawingArea, so this must come
        // after the constructor has set pageGrid.
        previewPanel = new PagePreview(this);
        panel.add(previewPanel);
        CPanel fieldPanel = GUIFactory.createPanel(new StackLayout(2, 15, 5, 5));
        fieldPanel.setBorder(null);
        fieldPanel.add((Component) GUIFactory.createLabel(getResourceString("PAPERSIZE")));
        paperSizeField = GUIFactory.createTextField();
        paperSizeField.setColumns(30);
        paperSizeField.setEditable(false);
        paperSizeField.setBackground(Color.lightGray);
        fieldPanel.add((Component) paperSizeField);
        fieldPanel.add((Component) GUIFactory.createLabel(getResourceString("PRINTABLEAREA")));
        printableAreaField = GUIFactory.createTextField();
        printableAreaField.setColumns(30);
        printableAreaField.setEditable(false);
        printableAreaField.setBackground(Color.lightGray);
        fieldPanel.add((Component) printableAreaField);
        fieldPanel.add((Component) GUIFactory.createLabel(getResourceString("DRAWINGAREA")));
        drawingAreaField = GUIFactory.createTextField();
        drawingAreaField.setColumns(30);
        drawingAreaField.setEditable(false);
        drawingAreaField.setBackground(Color.lightGray);
        fieldPanel.add((Component) drawingAreaField);

        panel.add((Component) fieldPanel);
        addCenterComponent(panel);
        // Called last because it writes into the three text fields created above.
        updateSizeLabels();
    }

    //These will be initailized in buildDialog
    private void updateSizeLabels() {
        // Selects the units for all three readouts: 0 multiplies inches by 600 and labels them
        // PIXELS, 1 uses inches, 2 multiplies by 25.4 for millimetres; any other value leaves the
        // fields empty.
        int mesUnits = getFrame().getProfile()
                .getInteger("PrintOptions", "VisibleUnits", 1);

        //set paper size field
        PAN_CtlDimensions dim = getPaperSize();
        switch (mesUnits) {
        case 0:
            paperSizeField.setText(formatNumber(600.0 * dim.getWidth()) + " x "
                    + formatNumber(600.0 * dim.getHeight()) + " " + getResourceString("PIXELS"));
            break;
        case 1:
            paperSizeField.setText(formatNumber(dim.getWidth()) + " x "
                    + formatNumber(dim.getHeight()) + " " + getResourceString("INCHES"));
            break;
        case 2:
            paperSizeField.setText(formatNumber(25.4 * dim.getWidth()) + " x "
                    + formatNumber(25.4 * dim.getHeight()) + " " + getResourceString("MMS"));
            break;
        }//end switch  

        //Set printable area field
        PAN_Rectangle printArea = getPrintableArea(dim);
        switch (mesUnits) {
        case 0:
            printableAreaField.setText(formatNumberWithDigits(600
                    * pageGrid.width * printArea.getWidth(),
                    2)
                    + " x "
                    + formatNumberWithDigits(600 * pageGrid.height
                            * printArea.getHeight(), 2)
                    + " " + getResourceString("PIXELS"));
            break;
        case 1:
            printableAreaField
                    .setText(formatNumberWithDigits(pageGrid.width
                            * printArea.getWidth(), 2)
                            + " x "
                            + formatNumberWithDigits(pageGrid.height
                                    * printArea.getHeight(),
                                    2) + " " + getResourceString("INCHES"));
            break;
        case 2:
            printableAreaField.setText(formatNumberWithDigits(25.4 * pageGrid.width
                    * printArea.getWidth(), 2)
                    + " x "
                    + formatNumberWithDigits(25.4 * pageGrid.height
                            * printArea.getHeight(), 2)
                    + " " + getResourceString("MMS"));
            break;
        } //end switch
        //Set drawing area field
        PAN_CtlRange area = new PAN_CtlRange(getDrawingArea());
        double w = area.getWidth();
        double h = area.getHeight();
        //Treat undefined width and height as zero.
        if (Double.isNaN(w))
            w = 0;
        if (Double.isNaN(h))
            h = 0;

        switch (mesUnits) {
        case 0:
            drawingAreaField.setText(formatNumberWithDigits(600 * w,
                    2)
                    + " x "
                    + formatNumberWithDigits(600 * h, 2)
                    + " " + getResourceString("PIXELS"));
            break;
        case 1:
            drawingAreaField
                    .setText(formatNumberWithDigits(w, 2)
                            + " x "
                            + formatNumberWithDigits(h, 2)
                            + " " + getResourceString("INCHES"));
            break;
        case 2:
            drawingAreaField.setText(formatNumberWithDigits(25.4 * w,
                    2)
                    + " x "
                    + formatNumberWithDigits(25.4 * h, 2)
                    + " " + getResourceString("MMS"));
            break;
        }//end switch
    }//end updasteSizeLabels
    private PrintOptions getPrintOptions() {
        return printProperties.getOptions();
    }

    /**
     * Paper dimensions are divided by 72 to give the inch values that the INCHES readout shows.
     */
    private PAN_CtlDimensions getPaperSize() {
        PAN_CtlDimensions dim = getPrintOptions().getPaperDimensions();
        double max = Math.max(dim.getWidth(), dim.getHeight());
        double min = Math.min(dim.getWidth(), dim.getHeight());
        // Orientation 1 puts the longer side across; any other resolved value keeps the shorter
        // side across.
        if (resolveOrientation(getPrintOptions()) == 1) {
            return new PAN_CtlDimensions(max / 72.0, min / 72.0);
        } else {
            return new PAN_CtlDimensions(min / 72.0, max / 72.0);
        }
    }

    /**
     * Gives the pixels-per-inch factor that fits the whole tiled paper, together with the drawing
     * area, into the preview box.
     */
    private double getScale() {
        PAN_CtlDimensions dim = getPaperSize();
        double w = pageGrid.width * dim.getWidth();
        double h = pageGrid.height * dim.getHeight();

        PAN_Rectangle area = getDrawingArea();

        PAN_CtlRange paperArea = new PAN_CtlRange(0, 0, w, h);
        paperArea.add(new PAN_CtlRange(area.getX(), area.getY(), area.getX()
                + area.getWidth(), area.getY() + area.getHeight()));

        double grapicsWidth = paperArea.getWidth();
        double grapicsHeight = paperArea.getHeight();

        // These literals repeat PagePreview's PREVIEW_WIDTH and PREVIEW_HEIGHT (360, 250),
        // PAGE_GAP (4) and MARGIN (20), so the two classes must change together.
        double printableWidth = 360 - pageGrid.width
                * 4 - 20;
        double printableHeight = 250 - pageGrid.height
                * 4 - 20;

        double aspectRatioPrintable = printableWidth / printableHeight;
        double aspectRatioDrawing = grapicsWidth / grapicsHeight;

        // For a 1 by 1 grid the box is 336 by 226, ratio about 1.49; a 8.5 by 11 page has ratio
        // about 0.77, so height limits and the scale is 226 / 11, about 20.5.
        if (aspectRatioPrintable > aspectRatioDrawing) {
            return printableHeight / grapicsHeight; //Limits by page height, so scale by height only
        } else {
            return printableWidth / grapicsWidth; //Limits by page widthm so scale by width only
        }
    }

    /**
     * Asks a new VuePrinter for the bounds of tile index, numbered row by row.
     */
    private PAN_Rectangle getPageRect(int index) {
        VuePrinter page = createPageView();
        return page.getTileBounds(printProperties, index);
    }

    /**
     * Size of one page in preview pixels, using the same scale as the drawing area.
     */
    private PAN_CtlDimensions getPreviewPaperSize() {
        double scale = getScale();
        PAN_CtlDimensions dim = getPaperSize();
        return new PAN_CtlDimensions(scale * dim.getWidth(), scale
                * dim.getHeight());
    }

    /**
     * Returns the area inside the margins in inches, relative to the page's top-left corner.
     */
    private PAN_Rectangle getPrintableArea(PAN_CtlDimensions dim) {
        PrintMargins margins = printProperties.getMargins();

        //Get printer margin info
        Rect hwMargin = new Rect(0, 0, 0, 0);
        double printerLeft = hwMargin.left;
        double printerTop = hwMargin.top;
        double printerRight = hwMargin.right;
        double printerBottom = hwMargin.bottom;

        double scale = 1.0;
        // Units value 2 means the margins are in millimetres, and they are divided by 25.4 to give
        // inches.
        if (margins.getUnits() == 2) { //Set scale to convert margins from mms to inches
            scale = 1 / 25.4;
        }

        //Get margins to be used
        double left = Math.max(scale * margins.getLeft(), printerLeft)
                - printerLeft;
        double top = Math.max(scale * margins.getTop(), printerTop) - printerTop;
        double right = Math.max(scale * margins.getRight(), printerRight)
                - printerRight;
        double bottom = Math.max(scale * margins.getBottom(), printerBottom)
                - printerBottom;
        // For 8.5 by 11 paper with 1-inch margins on every side, this gives origin (1, 1) and size
        // 6.5 by 9.
        return new PAN_Rectangle(left, top, dim.getWidth() - left - right, dim
                .getHeight()
                - top - bottom);
    }

    private PAN_CtlRange getMarginRange() {

        PrintMargins margins = printProperties.getMargins();

        //Get printer margin info
        Rect hwMargin = new Rect(0, 0, 0, 0);
        double printerLeft = hwMargin.left;
        double printerTop = hwMargin.top;
        double printerRight = hwMargin.right;
        double printerBottom = hwMargin.bottom;

        double scale = 1.0;
        if (margins.getUnits() == 2) { //Set scale to convert margins from mms to inches
            scale = 1 / 25.4;
        }

        //Get margins to be used
        double left = Math.max(scale * margins.getLeft(), printerLeft)
                - printerLeft;
        double top = Math.max(scale * margins.getTop(), printerTop) - printerTop;
        double right = Math.max(scale * margins.getRight(), printerRight)
                - printerRight;
        double bottom = Math.max(scale * margins.getBottom(), printerBottom)
                - printerBottom;
        return new PAN_CtlRange(left, top, right, bottom);
    }

    /**
     * Asks the VuePrinter how many tiles across and down the current print properties need.
     */
    private Dimension getPageGrid() {
        VuePrinter page = createPageView();
        return page.getTileDimension(printProperties);
    }

    private PAN_Rectangle getDrawingArea() {
        if (cachedDrawingArea == null) {
            // The origin comes from tile 0; the width is summed along the first row and the height
            // down the first column.
            PAN_Rectangle firstRow = getPageRect(0);

            double x = firstRow.getX();
            double y = firstRow.getY();
            double w = firstRow.getWidth();
            double h = firstRow.getHeight();

            for (int c = 1; c < pageGrid.width; c++) {
                w += getPageRect(c).getWidth();
            }
            for (int r = 1; r < pageGrid.height; r++) {
                // Index r * width is the first tile of row r; in a 2 by 3 grid the heights of
                // tiles 0, 2 and 4 are added.
                h += getPageRect(r * pageGrid.width).getHeight();
            }
            cachedDrawingArea = new PAN_Rectangle(x, y, w, h);
        }
        return cachedDrawingArea;
    }

    private static void drawHatch(Graphics g, Rectangle r, Color c, int spacing) {
        // Nothing is drawn for an empty rectangle.
        if (r.width == 0 || r.height == 0)
            return;

        drawBackHatch(g, r, c, spacing);
        drawForwardHatch(g, r, c, spacing);
    }

    /**
     * Draws parallel lines rising to the right, spacing pixels apart, starting at the top-left
     * corner; with spacing 5 the first runs from (x, y+4) to (x+4, y).
     */
    private static void drawForwardHatch(Graphics g, Rectangle r, Color c,
            int spacing) {
        g.setColor(c);
        int startx = r.x;
        int starty = r.y + spacing - 1;
        int endx = r.x + spacing - 1;
        int endy = r.y;

        while (startx < r.x + r.width && endy < r.y + r.height) {
            g.drawLine(startx, starty, endx, endy);
            starty += spacing;
            endx += spacing;

            // Once a line end passes the bottom or right edge, it is held on that edge and moved
            // along it so the lines stay inside the rectangle.
            if (starty >= r.y + r.height) {
                startx += (starty - (r.y + r.height)) % spacing + 1;
                starty = r.y + r.height - 1;
            }
            if (endx >= r.x + r.width) {
                endy += (endx - (r.x + r.width)) % spacing + 1;
                endx = r.x + r.width - 1;
            }
        }
    }

    /**
     * Draws lines falling to the right from the bottom-left corner, with the start moving up and
     * the end moving right by spacing on each step.
     */
    private static void drawBackHatch(Graphics g, Rectangle r, Color c,
            int spacing) {
        g.setColor(c);
        int startx = r.x;
        int starty = r.y + r.height - spacing;
        int endx = r.x + spacing - 1;
        int endy = r.y + r.height - 1;

        while (startx < r.x + r.width && endy >= 0) {
            g.drawLine(startx, starty, endx, endy);
            starty -= spacing;
            endx += spacing;

            // The start is held on the top edge and the end on the right edge once they would
            // leave the rectangle.
            if (starty < r.y) {
                startx -= starty - r.y;
                starty = r.y;
            }
            if (endx >= r.x + r.width) {
                endy -= (endx - (r.x + r.width)) + 1;
                endx = r.x + r.width - 1;
            }
        }
    }
    /**
     * Value 2 is resolved by the VuePrinter's automatic choice for these options; other values are
     * returned as they are.
     */
    private int resolveOrientation(PrintOptions options) {
        int orientation = options.getOrientation();

        if (orientation == 2) {
            orientation = createPageView().getAutoOrientation(options);
        }

        return orientation;
    }

    /**
     * Package-level static accessors give PagePreview read access to this dialog's private state
     * and helpers.
     */
    static PAN_CtlDimensions paperSizeOf(PartialPreviewDialog dialog) {
        return dialog.getPreviewPaperSize();
    }

    static Dimension pageGridOf(PartialPreviewDialog dialog) {
        return dialog.pageGrid;
    }

    static void drawHatchedBorder(Graphics g, Rectangle r, Color c, int space) {
        drawHatch(g, r, c, space);
    }

    static PAN_Rectangle drawingAreaOf(PartialPreviewDialog dialog) {
        return dialog.getDrawingArea();
    }

    static double scaleOf(PartialPreviewDialog dialog) {
        return dialog.getScale();
    }

}
