package com.melsanor.ecadaction.dialogs;

class SplitPaneUpdater implements Runnable {

    private final EcadLayersDialog dialog;

    SplitPaneUpdater(EcadLayersDialog dialog) {
        this.dialog = dialog;
    }

    /**
     * Adjust the split pane to the visibility of its two panels
     */
    public void run() {

        // When both panels are shown the stored ratio applies; otherwise all extra space goes to
        // the visible one (1.0 first, 0.0 second), or is split evenly when neither shows.
        boolean printableVisible = EcadLayersDialog.getPhysicalPanel(dialog).isVisible();
        boolean colourVisible = EcadLayersDialog.getLogicalPanel(dialog).isVisible();
        double resizeWeight;

        if (printableVisible && colourVisible) {
            resizeWeight = EcadLayersDialog.getDividerRatio(dialog);
        } else if (printableVisible) {
            resizeWeight = 1.0;
        } else if (colourVisible) {
            resizeWeight = 0.0;
        } else {
            resizeWeight = 0.5;
        }

        //the resizeWeight is used when the pane is re-sized
        EcadLayersDialog.getSplitPane(dialog).setResizeWeight(resizeWeight);

        // A divider ratio is only meaningful with both panels shown; otherwise preferred sizes are
        // restored.
        if (printableVisible && colourVisible) {
            //Both panels shown: use the stored divider ratio
            EcadLayersDialog.getSplitPane(dialog).setDividerLocation(resizeWeight);
        } else {
            //Needs to reset back to default
            EcadLayersDialog.getSplitPane(dialog).resetToPreferredSizes();
        }
    }
}
