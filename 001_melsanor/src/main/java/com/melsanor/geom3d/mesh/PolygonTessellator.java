package com.melsanor.geom3d.mesh;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.geom3d.TessellationListener;
import com.melsanor.geom3d.TessellationSink;
import com.melsanor.util.Messages;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * PolygonTessellator class.
 * A tessellation listener that loads the tessellated polygons
 * into a mesh object.
 */
class PolygonTessellator implements TessellationListener
{
	public PolygonTessellator(JVueMesh mesh, TessellationSink tessellator)
	{
		this.mesh = mesh;
		this.tessellator = tessellator;
	}
	
	int tessellate(int[][] polygonData, PAN_CtlPoint normal)
	{
		// Registering first makes the sink's callbacks below land on this listener.
		tessellator.register(this);
		
		this.normal = normal;
		vertexIds = new ArrayList();
		
		int firstId = mesh.getVertexCount();
		PAN_CtlPoint addPt = new PAN_CtlPoint();
		
		tessellator.beginPolygon();
		
		for (int i = 0; i < polygonData.length; i++)
		{
			tessellator.beginContour();
			
			for (int j = 0; j < polygonData[i].length; j++)
			{
				// The same point object is reused for every vertex; the sink receives it along
				// with the vertex ID.
				addPt = mesh.getPoint(polygonData[i][j], addPt);
				tessellator.addVertex(addPt, polygonData[i][j]);
				tessellator.addNormal(normal);
			}
			
			tessellator.endContour();
		}
		
		tessellator.endPolygon();
		
		// Return the ID of the first face if others were added.
		int ret = mesh.getVertexCount() - firstId++;
		
		// All faces degenerated, return 0 for failure.
		if (ret == 0)
			return 0;
		
		// Add an entry for the newly added face.
		faceSizes.put(new Integer(firstId), new Integer(ret));
		
		// Save some memory.
		vertexIds = null;
		return firstId;
	}
	
	boolean attachFace(int faceId, int groupId)
	{
		// Get the topology.  If not null, add group data.
		MeshTopology topo = mesh.getTopology2();
		
		if (topo == null)
		{
			Messages.debugMsg("AttachFace called on a mesh without topology.");
			return false;
		}
		
		// Topology arrays must cover every current vertex and polygon before any face ID is
		// written.
		if (!topo.ensureFaceIds(mesh.getVertexCount(), mesh.getCount()))
		{
			Messages.debugMsg("AttachFace: could not allocate space for topology.");
			return false;
		}
		
		// Get the size of the group from the stored map.
		Integer tmpCount = (Integer) faceSizes.get(new Integer(faceId));
		
		// Null indicates a bug somewhere.
		if (tmpCount != null)
		{
			int count = tmpCount.intValue();
			// Stored IDs are 1-based but setFaceId takes 0-based slots; do/while marks at least
			// one slot.
			faceId--;
			
			// Set the polygon indexes.
			do
			{
				topo.setFaceId(faceId++, groupId);
			}
			while (--count > 0);
			
			return true;
		}
		
		Messages.debugMsg("Invalid ID given to attachFace.");
		return false;
	}
	
	/*****************************************************************************
	 * TessellationListener Methods
	 */
	
	public void error(int code, String errorMsg)
	{
		Messages.debugMsg("Error during tessellation: " + errorMsg + " (#" + code + ")");	
	}
	
	public void beginPrimitive(int tessMode)
	{
		mode = tessMode;
	}
	
	// Vertex IDs will be 1 greater than what they are in the mesh.
	public void vertex(int vertexId) { vertexIds.add(new Integer(vertexId)); }
	
	// Add another point that is not yet stored in the mesh.  Return the new ID.
	public int createVertex(PAN_CtlPoint pt)
	{
		// New vertices get IDs after the stored ones and any earlier extras. Example: 100 stored
		// and 2 extras gives ID 103.
		int newId = mesh.getCount() + extraVertices.size() + 1;
	
		extraVertices.add(new PAN_CtlPoint(pt));
		vertexIds.add(new Integer(newId));
		
		return newId;
	}
	
	// Finish will take the vertex IDs and save them as indices in the given tessellation mode, as well
	// as create and correctly index into the normal table when needed.
	public void endPrimitive()
	{
		// Add any extra vertices added with createVertex.
		int oldCount = 0;
		int newCount = 0;
		int extraCount = extraVertices.size();
		
		if (extraCount > 0)
		{
			oldCount = mesh.getCount();
			newCount = oldCount + extraCount;

			float coords[] = mesh.getCoordinates();
			// The old coordinates are copied and extras appended as x, y, z triples at (oldCount +
			// i) * 3.
			float[] newCoords = new float[(oldCount * 3) + (extraCount * 3)];

			System.arraycopy(coords, 0, newCoords, 0, oldCount * 3);

			for (int i = 0; i < extraCount; i++)
			{
				PAN_CtlPoint tmpPt = (PAN_CtlPoint) extraVertices.get(i);
				int indx = (oldCount + i) * 3;

				newCoords[indx] = (float)tmpPt.x;
				newCoords[indx + 1] = (float)tmpPt.y;
				newCoords[indx + 2] = (float)tmpPt.z;
			}

			mesh.setCoordinates( newCoords );
			mesh.setVertexCount( newCount );
			extraVertices.clear();
		}
		
		// Normals are needed up to the highest index of the mesh.
		int maxId = mesh.getMaxVertexIndex() + 1; 
				
		// Fill the normal list with blank normals up to this point.
		mesh.setMaxNormalCount( maxId );
		mesh.ensureNormalCapacity( maxId );
		
		// Generate the polygons.
		int i, j, polyId;
		int polyCount;
		int indices[];
		int nindex[];
		boolean flipNormals = false;
		
		PAN_CtlPoint tempNormal = new PAN_CtlPoint( 0.0, 0.0, 0.0 );
		PAN_CtlPoint points[];
		
		// Based on the tessellation mode, generate the correct polygons.
		switch (mode)
		{
			case 1: // triangles
			{
				// Leftover IDs beyond a multiple of three are ignored.
				polyCount = vertexIds.size() / 3;
				
				// Increase max vertex and connectivity counts.
				newCount = mesh.getVertexCount() + polyCount;
				mesh.setMaxVertexCount(newCount);
				mesh.ensureConnectivityCapacity(newCount);
				
				indices = new int[3];
				nindex = new int[3];
				
				// Normal IDs are not 0 based.
				nindex[0] = mesh.addNormal( normal ) - 1;
				nindex[1] = nindex[0];
				nindex[2] = nindex[0];
				
				points = new PAN_CtlPoint[3];
				
				for (i = 0; i < polyCount; i++)
				{
					j = i * 3;
					
					indices[0] = ((Integer) vertexIds.get( j )).intValue() - 1;
					indices[1] = ((Integer) vertexIds.get( j + 1 )).intValue() - 1;
					indices[2] = ((Integer) vertexIds.get( j + 2 )).intValue() - 1;
					points[0] = mesh.getPoint(indices[0] + 1, points[0]);
					points[1] = mesh.getPoint(indices[1] + 1, points[1]);
					points[2] = mesh.getPoint(indices[2] + 1, points[2]);
					
					points[1].offset( points[0] );
					points[1] = points[1].cross( points[2].offset( points[0] ) );
					
					// A zero cross product means collinear corners, so no polygon is added for
					// that triangle.
					if (!points[1].equals( tempNormal ))
					{
						// Flipping is disabled in this mode.
						if (0 != 0)
						{
							int tmp = indices[0];
							indices[0] = indices[1];
							indices[1] = tmp;
						}
						
						polyId = mesh.addPolygon( indices );
						mesh.setPolygonNormal( polyId - 1, nindex );
					}
				}
				
				break;
			}
			
			case 2: // triangle fan
			{
				// n fan or strip vertices give n - 2 triangles; fewer than three vertices add
				// nothing.
				polyCount = vertexIds.size() - 2;
				
				if (polyCount <= 0)
					break;
							
				// Increase max vertex and connectivity counts.
				newCount = mesh.getVertexCount() + polyCount;
				mesh.setMaxVertexCount(newCount);
				mesh.ensureConnectivityCapacity(newCount);
				
				indices = new int[3];
				nindex = new int[3];
				
				// Normal IDs are not 0 based.
				nindex[0] = mesh.addNormal( normal ) - 1;
				nindex[1] = nindex[0];
				nindex[2] = nindex[0];
	
				indices[0] = ((Integer) vertexIds.get( 0 )).intValue() - 1;
				indices[1] = ((Integer) vertexIds.get( 1 )).intValue() - 1;
				
				// We cant use these vertice if not added yet.
				if (indices[0] < 0 || indices[1] < 0)
					break;
									
				points = new PAN_CtlPoint[3];
				boolean flipNormal = false;
				
				for (i = 0; i < polyCount; i++)
				{
					indices[2] = ((Integer) vertexIds.get( i + 2 )).intValue() - 1;

					if (indices[2] < 0)
						break;
					
					points[0] = mesh.getPoint(indices[0] + 1, points[0]);
					points[1] = mesh.getPoint(indices[1] + 1, points[1]);
					points[2] = mesh.getPoint(indices[2] + 1, points[2]);
					
					points[1].offset( points[0] );
					points[1] = points[1].cross( points[2].offset( points[0] ) );
					
					if (!points[1].equals( tempNormal ))
					{
						flipNormal = false; // Cant handle normal flipping in this case
						
						if (flipNormal)
						{
							int tmp = indices[0];
							indices[0] = indices[1];
							indices[1] = tmp;
						}
													
						polyId = mesh.addPolygon( indices );
						mesh.setPolygonNormal( polyId - 1, nindex );
						
						if (flipNormal)
						{
							int tmp = indices[0];
							indices[0] = indices[1];
							indices[1] = tmp;
						}
						
					}
					
					// In a fan the hub stays at indices[0] and the last rim vertex becomes the
					// next edge start.
					indices[1] = indices[2];
				}
				
				break;
			}
							
			case 3: // triangle strip
			{
				polyCount = vertexIds.size() - 2;
				
				if (polyCount <= 0)
					break;
					
				// Increase max vertex and connectivity counts.
				newCount = mesh.getVertexCount() + polyCount;
				mesh.setMaxVertexCount(newCount);
				mesh.ensureConnectivityCapacity(newCount);
				
				indices = new int[3];
				nindex = new int[3];
				
				// Normal IDs are not 0 based.
				nindex[0] = mesh.addNormal( normal ) - 1;
				nindex[1] = nindex[0];
				nindex[2] = nindex[0];
	
				indices[0] = ((Integer) vertexIds.get( 0 )).intValue() - 1;
				indices[1] = ((Integer) vertexIds.get( 1 )).intValue() - 1;
				points = new PAN_CtlPoint[3];
				
				for (i = 0; i < polyCount; i++)
				{
					indices[2] = ((Integer) vertexIds.get( i + 2 )).intValue() - 1;
					points[0] = mesh.getPoint(indices[0] + 1, points[0]);
					points[1] = mesh.getPoint(indices[1] + 1, points[1]);
					points[2] = mesh.getPoint(indices[2] + 1, points[2]);
					
					points[1].offset( points[0] );
					points[1] = points[1].cross( points[2].offset( points[0] ) );
					
					if (!points[1].equals( tempNormal ))
					{
						// Strip triangles alternate winding; this checks the triangle against the
						// polygon normal and swaps the first two corners if it points the other
						// way.
						flipNormals = isReversedAt(i, points);
						
						if (flipNormals)
						{
							int tmp = indices[0];
							indices[0] = indices[1];
							indices[1] = tmp;
						}
													
						polyId = mesh.addPolygon( indices );
						mesh.setPolygonNormal( polyId - 1, nindex );
						
						// The swap is undone after adding so the strip's sliding window keeps
						// stream order.
						if (flipNormals)
						{
							int tmp = indices[0];
							indices[0] = indices[1];
							indices[1] = tmp;
						}
						
					}
					
					// Slide the window by one vertex for the next strip triangle.
					indices[0] = indices[1];
					indices[1] = indices[2];
				}
				
				break;
			}
			
			default:
				Messages.debugMsg("Unsupported poly-polygon tessellation mode.");
		}
	
		// IDs are cleared so a later finish starts from an empty list.
		vertexIds.clear();
	}
	
	//*****************************************************************************
	// Private Methods
	//
	private boolean isReversedAt(int index, PAN_CtlPoint data[])
	{
		// Use the last 2 elements and a new vertex
		// to create 2 vectors.  If the cross product
		// of those vectors dots less that 0 with the supplied
		// normal, return true.
		
		if (data == null || data.length < 3)
			data = new PAN_CtlPoint[3];
		
		// vertexIds already hold 1-based mesh IDs, so they are passed to getPoint without
		// adjustment.
		data[0] = mesh.getPoint(((Integer)vertexIds.get( index + 1 )).intValue(), data[0]);
		data[0].offset(mesh.getPoint(((Integer)vertexIds.get( index )).intValue(), data[1]));
		
		data[1] = mesh.getPoint(((Integer)vertexIds.get( index + 2 )).intValue(), data[1]);
		data[1].offset(mesh.getPoint(((Integer)vertexIds.get( index )).intValue(), data[2]));
		
		return (data[0].cross(data[1])).dot(normal) < 0.0;
	}
	
	private boolean isReversed(int indices[], PAN_CtlPoint data[])
	{
		// Use the last 2 elements and a new vertex
		// to create 2 vectors.  If the cross product
		// of those vectors dots less that 0 with the supplied
		// normal, return true.
		
		if (data == null || data.length < 3)
			data = new PAN_CtlPoint[3];
		
		data[0] = mesh.getPoint(indices[1], data[0]);
		data[0].offset(mesh.getPoint(indices[0], data[1]));
		
		data[1] = mesh.getPoint(indices[2], data[1]);
		data[1].offset(mesh.getPoint(indices[0], data[2]));
		
		return (data[0].cross(data[1])).dot(normal) < 0.0;
	}
	
	//*****************************************************************************
	// Private Properties
	//
	private JVueMesh 	mesh = null;
	private HashMap faceSizes = new HashMap();
	private ArrayList vertexIds = null;
	private ArrayList extraVertices = new ArrayList();
	private TessellationSink tessellator = null;
	private PAN_CtlPoint normal = null;
	private int mode;
}
