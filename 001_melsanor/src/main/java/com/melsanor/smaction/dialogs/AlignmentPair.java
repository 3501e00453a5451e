package com.melsanor.smaction.dialogs;

import com.melsanor.jvue3d.VueEntity;

/**
 * AlignmentPair to hold <type, entity1, entity2> relationships.
 *
 */
class AlignmentPair {
    private int type;
    private VueEntity firstEntity;
    private VueEntity secondEntity;
    private boolean flipped;
    private final PartAlignmentDialog dialog;

    public AlignmentPair(PartAlignmentDialog parent, int align_type, VueEntity entity1, VueEntity entity2, boolean flippedFlag) {
        dialog = parent;
        type = align_type;
        secondEntity = entity2;
        firstEntity = entity1;
        flipped = flippedFlag;
    }
	
    /**
     * Get the alignment type.
     */
    public int getType() {
        return (type);
    }
			
    /**
     * Get entity1 of pair.
     */
    public VueEntity getFirstEntity() {
        return (firstEntity);
    }
			
    /**
     * Get entity2 of pair.
     */
    public VueEntity getSecondEntity() {
        return (secondEntity);
    }
			
    /**
     * Determine if pair is reversed order.
     */
    public boolean isFlipped() {
        return (flipped);
    }
			
    /**
     * Set the flipped status of pair.
     */
    public void setFlipped(boolean flag) {
        flipped = flag;
    }
			
    /**
     * Return a human-readable form of the type of this pair.
     * @return a String representation of the pair
     */
    public String toString() {
        // Types outside 0..3 give an empty label.
        String string = "";
        switch (getType()) {
            case 0:
                string = dialog.getString("PARALLEL");
                break;
            case 1:
                string = dialog.getString("PERPENDICULAR");
                break;
            case 2:
                string = dialog.getString("CONCENTRIC");
                break;
            case 3:
                string = dialog.getString("COINCIDENT");
                break;
            default:
                string = "";
                break;
        }
        // Falls back to fixed English names if a string resource is missing.
        if (string == null) {
            switch (getType()) {
                case 0:
                    string = "Parallel";
                    break;
                case 1:
                    string = "Perpendicular";
                    break;
                case 2:
                    string = "Concentric";
                    break;
                case 3:
                    string = "Coincient";
                    break;
            }
        }
        // The shape names of both entities follow, as "(first,second)"; both entities must be
        // non-null.
        string += "(" + PartAlignmentDialog.getShapeNameFor(dialog, getFirstEntity().getType()) + ",";
        string += PartAlignmentDialog.getShapeNameFor(dialog, getSecondEntity().getType()) + ")";
        return (string);
    }
}
