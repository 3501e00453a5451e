package com.melsanor.cmf.render;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlPolygon;
import com.melsanor.core.PAN_Line;
import com.melsanor.util.IntHashtable;
import com.melsanor.util.Util;

import com.melsanor.cmf.records.BitmapRecord;
import com.melsanor.cmf.records.BlockInsertRecord;
import com.melsanor.cmf.records.BlockXrefRecord;
import com.melsanor.cmf.records.BoundedRecord;
import com.melsanor.cmf.records.HandleRecordFive;
import com.melsanor.cmf.records.HandleRecordFour;
import com.melsanor.cmf.records.HandleRecordOne;
import com.melsanor.cmf.records.HandleRecordThree;
import com.melsanor.cmf.records.HandleRecordTwo;
import com.melsanor.cmf.records.LineRecord;
import com.melsanor.cmf.records.LineRecord2;
import com.melsanor.cmf.records.MetaEllipseRecord;
import com.melsanor.cmf.records.MetaEllipticArc;
import com.melsanor.cmf.records.OffsetRecord;
import com.melsanor.cmf.records.PolyPolygonRecord;
import com.melsanor.cmf.records.PolygonRecord;
import com.melsanor.cmf.records.PolygonRecord2;
import com.melsanor.cmf.records.RectangleRecord;
import com.melsanor.cmf.records.RecordVisitor;
import com.melsanor.cmf.records.ShortCodedRecordOne;
import com.melsanor.cmf.records.ShortCodedRecordTwo;
import com.melsanor.cmf.records.TTextRecord;
import com.melsanor.cmf.records.TextRecord;
import com.melsanor.cmf.records.TextRecord2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Records, per layer, the neighbors of the end points of lines and
 * polygons, and the smallest angle between consecutive polygon
 * segments.  Angles range from 0 to 360 degrees.
 */
class AngleAdjacencyVisitor implements RecordVisitor {

    /**
     * The minimum of the angles between consecutive polygon segments
     */
    private double minAngle = Double.MAX_VALUE;
    
    /**
     * A table mapping layer numbers to graphs of neighbor lists keyed
     * by vertex
     */
    private IntHashtable layers = null;
    
    /**
     * The current layer's number
     */
    private int layer = -1;

    /**
     * Constructor
     * @param layers a table mapping layer numbers to their graphs
     */
    AngleAdjacencyVisitor(IntHashtable layers) {
        // The table is shared with the caller, so graphs built here are visible to it and keep any
        // entries it already held.
        this.layers = layers;
    }

    /**
     * Records an edge from a vertex to a neighbor within the graph
     * of the AngleAdjacencyVisitor's current layer.
     * @param vertex a vertex
     * @param neighbor a vertex's neighbor
     */
    private void addEdge(PAN_CtlPoint vertex, PAN_CtlPoint neighbor) {
        // Uses the layer last given to setLayer; before any call it is -1, so edges go into a
        // graph keyed by -1.
        List neighbors = getNeighbors(vertex, getLayerMap(layer));
        // Duplicates are kept: a segment visited twice adds the same neighbor twice.
        neighbors.add(neighbor);
    }

    /**
     * Gets the graph constructed for a layer, creating it if needed
     * @param layer a layer's number
     */
    private Map getLayerMap(int layer) {
        // Graphs are created lazily, so a layer appears in the table only once an edge is added on
        // it.
        Map graph = (Map)getLayers().get(layer);
        if (graph == null) {
            graph = new HashMap();
            getLayers().put(layer, graph);
        }
        return graph;
    }

    /**
     * Gets the table of layer graphs
     * @return a table mapping layer numbers to a graph constructed for
     * that layer (the graph consists of neighbor lists keyed by vertex)
     */
    private IntHashtable getLayers() {
        return this.layers;
    }

    /**
     * Gets a vertex's neighbors in a layer's graph, creating the list
     * if needed
     * @param vertex a vertex
     * @param layerGraph the graph constructed for a layer
     * @return a list of vertices
     */
    private List getNeighbors(PAN_CtlPoint vertex, Map layerGraph) {
        // Vertices are looked up by equals and hashCode of PAN_CtlPoint, so points that are equal
        // there share one neighbor list.
        List neighbors = (List)layerGraph.get(vertex);
        if (neighbors == null) {
            neighbors = new ArrayList();
            layerGraph.put(vertex, neighbors);
        }
        return neighbors;
    }

    /**
     * Sets the current layer for which adjacencies are being 
     * calculated
     * @param layer a layer's number
     */
    void setLayer(int layer) {
        this.layer = layer;
    }

    /**
     * Gets the visitor's recorded min adjacency angle
     * @return the smallest angle between consecutive polygon segments
     * visited so far
     */
    double getMinAngle() {
        return this.minAngle;
    }

    /******************************************************
     * RecordVisitor Methods
     *******************************************************/
    public void visit(LineRecord rec) throws IOException, InterruptedException {
        // Each line contributes an edge in both directions, so adjacency is symmetric for lines.
        addLineEdges(rec.getLine());
    }

    /**
     * {@inheritDoc}
     */
    public void visit(LineRecord2 rec) throws IOException, InterruptedException {
        addLineEdges(rec.getLine());
    }

    /**
     * Adds a line segment to the layer's graph
     * @param line the line
     */
    private void addLineEdges(PAN_Line line) {
        // A zero-length line makes the point its own neighbor, twice.
        PAN_CtlPoint p1 = line.getP1();
        PAN_CtlPoint p2 = line.getP2();
        // neighbors of p1
        addEdge(p1, p2);
        // neighbors of p2
        addEdge(p2, p1);
    }

    /**
     * {@inheritDoc}
     */
    public void visit(PolygonRecord rec) throws IOException, InterruptedException {
        addPolygonEdges(rec.getPolygon());
    }

    /**
     * {@inheritDoc}
     */
    public void visit(PolygonRecord2 rec) throws IOException, InterruptedException {
        addPolygonEdges(rec.getPolygon());
    }

    /**
     * Adds the polygon's first and last edges to the current layer's
     * graph and updates the minimum angle between neighboring line
     * segments.
     * @param polygon the polygon
     */
    private void addPolygonEdges(PAN_CtlPolygon polygon) {
        // At least two points are read unconditionally, so a polygon with fewer than two points
        // reaches getPoint with an index past its end.
        int numPoints = polygon.getNumPoints();
        int k = 0;
        PAN_CtlPoint vertex0 = polygon.getPoint(k++);
        PAN_CtlPoint vertex1 = polygon.getPoint(k++);

        // Only the first point gets its successor and only the last point gets its predecessor;
        // inner vertices get no edges. With points A,B,C,D the edges are A->B and D->C.
        addEdge(vertex0, vertex1);
        while (k < numPoints) {
            PAN_CtlPoint vertex2 = polygon.getPoint(k++);
            double angle = Util.compute2DAngle(vertex0, vertex1, vertex2);
            // Folds the angle into 0..180, so 270 and 90 both count as 90.
            angle = Math.min(angle, 360-angle);
            // With only two points the loop never runs and minAngle keeps Double.MAX_VALUE.
            this.minAngle = Math.min(this.minAngle, angle);

            // advance
            vertex0 = vertex1;
            vertex1 = vertex2; 
        }   
        // After the loop vertex1 is the last point and vertex0 the one before it; for two points
        // this is vertex1 -> vertex0.
        addEdge(vertex1, vertex0);        
    }

    /******************************************************
     * RecordVisitor Methods: empty bodies
     *******************************************************/
    /**
     * {@inheritDoc}
     */
    public void visit(RectangleRecord rec) throws IOException, InterruptedException {
    }

    /**
     * {@inheritDoc}
     */
    public void visit(MetaEllipticArc rec) throws IOException, InterruptedException {
    }

    /**
     * {@inheritDoc}
     */
    public void visit(MetaEllipseRecord rec) throws IOException, InterruptedException {
    }

    /**
     * {@inheritDoc}
     */
    public void visit(BitmapRecord rec) throws IOException, InterruptedException {
    }

    /**
     * {@inheritDoc}
     */
    public void visit(BlockInsertRecord rec) throws IOException, InterruptedException {
    }

    /**
     * {@inheritDoc}
     */
    public void visit(BlockXrefRecord rec) throws IOException, InterruptedException {
    }

    /**
     * {@inheritDoc}
     */
    public void visit(PolyPolygonRecord rec) throws IOException, InterruptedException {
    }

    /**
     * {@inheritDoc}
     */
    public void visit(BoundedRecord rec) throws IOException, InterruptedException {
    }

    /**
     * {@inheritDoc}
     */
    public void visit(OffsetRecord rec) throws IOException, InterruptedException {
    }

    /**
     * {@inheritDoc}
     */
    public void visit(TextRecord r) {
    }

    /**
     * {@inheritDoc}
     */
    public void visit(TTextRecord r) {
    }

    /**
     * {@inheritDoc}
     */
    public void visit(TextRecord2 r) throws IOException, InterruptedException {
    }

    /**
     * {@inheritDoc}
     */
    public void visit(ShortCodedRecordOne rec) throws IOException, InterruptedException {
    }

    /**
     * {@inheritDoc}
     */
    public void visit(ShortCodedRecordTwo rec) throws IOException, InterruptedException {
    }

    /**
     * {@inheritDoc}
     */
    public void visit(HandleRecordOne rec) throws IOException, InterruptedException {
    }

    /**
     * {@inheritDoc}
     */
    public void visit(HandleRecordTwo rec) throws IOException, InterruptedException {
    }

    /**
     * {@inheritDoc}
     */
    public void visit(HandleRecordFour rec) throws IOException, InterruptedException {
    }

    /**
     * {@inheritDoc}
     */
    public void visit(HandleRecordThree rec) throws IOException, InterruptedException {
    }
    
    /**
     * {@inheritDoc}
     */
    public void visit(HandleRecordFive rec) throws IOException, InterruptedException {
    }

    
}
