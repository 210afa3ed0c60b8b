/*
 * Builds a flat square wireframe grid of (cellCount+1)² corner vertices joined by lines, kept in
 * grid space in originalBuffer and originalLines, and places it in the scene through transform,
 * with invTransform recomputed as its inverse after each change. The editing methods (move, the
 * rotations, the bends, setSize, reset) wrap their change between storeUndo and storeRedo, so an
 * attached undo buffer receives before and after GridState snapshots, and restoreState applies one
 * back. Input deltas can be quantized by stepCumulate, and picked points can be rounded to the
 * nearest corner by snapToGrid. Bending sets each corner's y to xBend·x²+zBend·z². prepareForDraw
 * turns the stored geometry into clipped, projected lines for a camera, and serialize and
 * deserialize write and read the grid as one text line.
 */
package v3d.editor;

import java.io.IOException;
import java.io.StreamTokenizer;

class Grid
{
	/**
	 * Vertex ids returned by originalBuffer, indexed [z][x], so each grid corner can be found
	 * again for bending and snapping.
	 */
	int[][] cornerIds;
	int cellCount;
	float cellSize;
	
	/**
	 * The original pair holds grid-space geometry; tempLines and the transformed and projected
	 * buffers are scratch space overwritten on each prepareForDraw.
	 */
	public LineBuffer originalLines;
	public LineBuffer tempLines;
	public VertexBuffer originalBuffer;
	public VertexBuffer transformedBuffer;
	public VertexBuffer projectedBuffer;
	
	/**
	 * Maps grid space to world space; invTransform must be kept equal to its inverse, because
	 * getIntersection uses it to bring picking rays into grid space.
	 */
	Matrix4x4 transform;
	Matrix4x4 invTransform;
	
	float xBend;
	float zBend;
	
	int gridColor;
	
	float stepSize;
	boolean stepEnabled;
	boolean snapEnabled;	

	/**
	 * Leftover movement not yet released as whole steps; moves and bends share stepMoveCumulation,
	 * while the three rotations share stepRotateCumulation.
	 */
	Vector3D stepMoveCumulation;
	Vector3D stepRotateCumulation;	
	
	float angleMultiplier = 0.01f;
	float bendScale = 0.4f;
	float bendMultiplier = 0.00005f;
	float moveMultiplier = 0.5f;
	
	/**
	 * While null, storeUndo and storeRedo record nothing.
	 */
	UndoBuffer undo = null;
	
	Grid()
	{
		this(1, 1.0f, 0);
	}
	
	/**
	 * Because the closing segment of each row in initGrid indexes cellCount-1, cellCount must be
	 * at least 1. reset ends by calling setSize(15), which rebuilds the grid, so the cellSize
	 * argument only shapes the first initGrid.
	 */
	Grid(int cellCount, float cellSize, int gridColor)
	{
		this.cellCount = cellCount;
		this.cellSize = cellSize;
		transform = new Matrix4x4();
		invTransform = new Matrix4x4();
		// Each of the cellCount+1 rows and cellCount+1 columns has cellCount segments; for
		// cellCount 2 that is 2·3·2 = 12 lines.
		int lineCount = 2*(this.cellCount+1)*this.cellCount;
		originalLines = new LineBuffer(lineCount+1);
		tempLines = new LineBuffer(lineCount+1);
		
		int vertexCount = (this.cellCount+1)*(this.cellCount+1);
		
		originalBuffer = new VertexBuffer(vertexCount+1);
		transformedBuffer = new VertexBuffer(vertexCount+1);
		projectedBuffer = new VertexBuffer(vertexCount+1);
		
		this.gridColor = gridColor;
		
		xBend = 0.0f;
		zBend = 0.0f;

		stepSize = 1.0f;
		stepEnabled = false;
		snapEnabled = false;

		stepMoveCumulation = new Vector3D(0.0f, 0.0f, 0.0f);
		stepRotateCumulation = new Vector3D(0.0f, 0.0f, 0.0f);
		
		initGrid();
		reset();
	}

	/**
	 * Appends to the buffers without clearing them, so callers clear or recreate them first. Every
	 * vertex gets y = 0; calculateBend adds the bend afterwards.
	 */
	public void initGrid()
	{
		cornerIds = new int[cellCount+1][cellCount+1];
		
		// Centres the grid on the origin: with cellCount 4 and cellSize 15 the offset is -30,
		// giving corners at -30, -15, 0, 15 and 30.
		float offset = -cellSize*cellCount/2.0f;
		Vector3D v = new Vector3D();
		v.y = 0.0f;
		
		for(int z = 0; z <= cellCount; z++)
		{
			v.z = offset+z*cellSize;
			for(int x = 0; x <= cellCount; x++)
			{
				v.x = offset+x*cellSize;
				cornerIds[z][x] = originalBuffer.addVectorWithReference(v);
			}
		}
		for(int z = 0; z <= cellCount; z++)
		{
			// Emits all row segments except the last, adding a reference to each shared right-hand
			// corner; for cellCount 1 this loop is empty and only the closing segment below is
			// drawn.
			for(int x = 0; x < cellCount-1; x++)
			{
				originalLines.directLine(cornerIds[z][x], cornerIds[z][x+1], gridColor, -1);
				originalBuffer.addReference(cornerIds[z][x+1]);
			}
			originalLines.directLine(cornerIds[z][cellCount-1], cornerIds[z][cellCount], gridColor, -1);
		}
		// Column segments, each adding a reference to both of its end corners.
		for(int x = 0; x <= cellCount; x++)
			for(int z = 0; z < cellCount; z++)
			{
				originalLines.directLine(cornerIds[z][x], cornerIds[z+1][x], gridColor, -1);
				originalBuffer.addReference(cornerIds[z][x]);
				originalBuffer.addReference(cornerIds[z+1][x]);
			}
		originalLines.setZOffset(100.0f);
	}
	
	public void reset()
	{
		// setSize also records its own undo and redo, so one reset queues four commands while an
		// undo buffer is attached. gridColor, cellCount and the step cumulations are left as they
		// are.
		storeUndo();
		transform.makeIdentity();
		invTransform.makeIdentity();
		zBend = 0.0f;
		xBend = 0.0f;
		stepSize = 1.0f;
		stepEnabled = false;
		snapEnabled = false;
		setSize(15.0f);
		storeRedo();
	}
	
	public void resetStepCumulation()
	{
		stepMoveCumulation.x = 0.0f;
		stepMoveCumulation.y = 0.0f;
		stepMoveCumulation.z = 0.0f;
		
		stepRotateCumulation.x = 0.0f;
		stepRotateCumulation.y = 0.0f;
		stepRotateCumulation.z = 0.0f;
	}
	
	/**
	 * Changes step in place. With stepping off, nothing changes. Unforced, each axis adds into
	 * cumulation and is then replaced by whole multiples of stepSize taken out of it, going up or
	 * down according to the sign of the incoming component: stepSize 1, stored 0.7 and input 0.6
	 * give 1.3, so the step becomes 1 and 0.3 stays. Because the comparison is strict, exactly 1.0
	 * stays stored. Forced, each nonzero component becomes ±stepSize and cumulation is untouched.
	 * stepSize must be positive for the release loops to end.
	 */
	void stepCumulate(Vector3D step, Vector3D cumulation, boolean forceStep)
	{
		if(stepEnabled)
		{
			if(!forceStep)
			{
				cumulation.addToThis(step);
				if(step.x > 0.0f)
				{
					step.x = 0.0f;
					while(cumulation.x > stepSize)
					{
						cumulation.x -= stepSize;
						step.x += stepSize;
					}
				}
				else
				{
					step.x = 0.0f;
					while(cumulation.x < -stepSize)
					{
						cumulation.x += stepSize;
						step.x -= stepSize;
					}
				}				
				if(step.y > 0.0f)
				{
					step.y = 0.0f;
					while(cumulation.y > stepSize)
					{
						cumulation.y -= stepSize;
						step.y += stepSize;
					}
				}
				else
				{
					step.y = 0.0f;
					while(cumulation.y < -stepSize)
					{
						cumulation.y += stepSize;
						step.y -= stepSize;
					}
				}				
				if(step.z > 0.0f)
				{
					step.z = 0.0f;
					while(cumulation.z > stepSize)
					{
						cumulation.z -= stepSize;
						step.z += stepSize;
					}
				}
				else
				{
					step.z = 0.0f;
					while(cumulation.z < -stepSize)
					{
						cumulation.z += stepSize;
						step.z -= stepSize;
					}
				}				
			}
			else
			{
				if(step.x > 0.0f)
					step.x = stepSize;
				else if(step.x < 0.0f)
					step.x = -stepSize;
				if(step.y > 0.0f)
					step.y = stepSize;
				else if(step.y < 0.0f)
					step.y = -stepSize;
				if(step.z > 0.0f)
					step.z = stepSize;
				else if(step.z < 0.0f)
					step.z = -stepSize;
			}
		}
	}
	
	public void move(Vector3D v, boolean forceStep)
	{
		storeUndo();
		// Scales the caller's vector in place, so its components afterwards hold the applied
		// delta.
		v.multiplyThis(moveMultiplier);
		stepCumulate(v, stepMoveCumulation, forceStep);
		transform.translate(v);
		transform.normalize();
		invTransform.copy(transform);
		invTransform.inverseFast();
		storeRedo();
	}
	
	/**
	 * Applies the delta along camera axes by conjugating it with the view rotation:
	 * transform·R·D·R⁻¹.
	 */
	public void move(Vector3D v, Camera c, boolean forceStep)
	{
		storeUndo();
		v.multiplyThis(moveMultiplier);
		stepCumulate(v, stepMoveCumulation, forceStep);
		Matrix4x4 dMat = new Matrix4x4();
		dMat.makeTranslation(v);
		Matrix4x4 revMat = new Matrix4x4(c.viewMatrix);
		// Zeroes the view matrix's translation entries so only its rotation takes part in the
		// conjugation.
		revMat.values[3][0] = 0.0f;
		revMat.values[3][1] = 0.0f;
		revMat.values[3][2] = 0.0f;
		transform = transform.multiply(revMat);
		transform = transform.multiply(dMat);
		revMat.inverseFast();
		transform = transform.multiply(revMat);
		transform.normalize();
		invTransform.copy(transform);
		invTransform.inverseFast();
		storeRedo();
	}
	
	public void rotateX(float x, boolean forceStep)
	{
		storeUndo();
		// Converts the input angle, x·angleMultiplier radians, into degrees so that stepping
		// counts stepSize in degrees; x = 10 gives 0.1 rad, about 5.73°, which is turned back into
		// radians for the matrix.
		Vector3D rotation = new Vector3D(x*angleMultiplier*180.0f/(float)Math.PI, 0.0f, 0.0f);
		stepCumulate(rotation, stepRotateCumulation, forceStep);
		transform.rotateX(((float)Math.PI)*rotation.x/180.0f);
		transform.normalize();
		invTransform.copy(transform);
		invTransform.inverseFast();
		storeRedo();
	}
	
	/**
	 * Same conjugation by the view rotation as the camera-relative move, so the rotation turns
	 * about a camera axis.
	 */
	public void rotateX(float x, Camera c, boolean forceStep)
	{
		storeUndo();
		Vector3D rotation = new Vector3D(x*angleMultiplier*180.0f/(float)Math.PI, 0.0f, 0.0f);
		stepCumulate(rotation, stepRotateCumulation, forceStep);
		Matrix4x4 dMat = new Matrix4x4();
		dMat.makeRotationX(((float)Math.PI)*rotation.x/180.0f);
		Matrix4x4 revMat = new Matrix4x4(c.viewMatrix);
		revMat.values[3][0] = 0.0f;
		revMat.values[3][1] = 0.0f;
		revMat.values[3][2] = 0.0f;
		transform = transform.multiply(revMat);
		transform = transform.multiply(dMat);
		revMat.inverseFast();
		transform = transform.multiply(revMat);
		transform.normalize();
		invTransform.copy(transform);
		invTransform.inverseFast();
		storeRedo();
	}
	
	public void rotateY(float y, boolean forceStep)
	{
		storeUndo();
		Vector3D rotation = new Vector3D(0.0f, y*angleMultiplier*180.0f/(float)Math.PI, 0.0f);
		stepCumulate(rotation, stepRotateCumulation, forceStep);
		transform.rotateY(((float)Math.PI)*rotation.y/180.0f);
		transform.normalize();
		invTransform.copy(transform);
		invTransform.inverseFast();
		storeRedo();
	}
	
	public void rotateY(float y, Camera c, boolean forceStep)
	{
		storeUndo();
		Vector3D rotation = new Vector3D(0.0f, y*angleMultiplier*180.0f/(float)Math.PI, 0.0f);
		stepCumulate(rotation, stepRotateCumulation, forceStep);
		Matrix4x4 dMat = new Matrix4x4();
		dMat.makeRotationY(((float)Math.PI)*rotation.y/180.0f);
		Matrix4x4 revMat = new Matrix4x4(c.viewMatrix);
		revMat.values[3][0] = 0.0f;
		revMat.values[3][1] = 0.0f;
		revMat.values[3][2] = 0.0f;
		transform = transform.multiply(revMat);
		transform = transform.multiply(dMat);
		revMat.inverseFast();
		transform = transform.multiply(revMat);
		transform.normalize();
		invTransform.copy(transform);
		invTransform.inverseFast();
		storeRedo();
	}
	
	public void rotateZ(float z, boolean forceStep)
	{
		storeUndo();
		Vector3D rotation = new Vector3D(0.0f, 0.0f, z*angleMultiplier*180.0f/(float)Math.PI);
		stepCumulate(rotation, stepRotateCumulation, forceStep);
		transform.rotateZ(((float)Math.PI)*rotation.z/180.0f);
		transform.normalize();
		invTransform.copy(transform);
		invTransform.inverseFast();
		storeRedo();
	}
	
	public void rotateZ(float z, Camera c, boolean forceStep)
	{
		storeUndo();
		Vector3D rotation = new Vector3D(0.0f, 0.0f, z*angleMultiplier*180.0f/(float)Math.PI);
		stepCumulate(rotation, stepRotateCumulation, forceStep);
		Matrix4x4 dMat = new Matrix4x4();
		dMat.makeRotationZ(((float)Math.PI)*rotation.z/180.0f);
		Matrix4x4 revMat = new Matrix4x4(c.viewMatrix);
		revMat.values[3][0] = 0.0f;
		revMat.values[3][1] = 0.0f;
		revMat.values[3][2] = 0.0f;
		transform = transform.multiply(revMat);
		transform = transform.multiply(dMat);
		revMat.inverseFast();
		transform = transform.multiply(revMat);
		transform.normalize();
		invTransform.copy(transform);
		invTransform.inverseFast();
		storeRedo();
	}
	
	/**
	 * Input is scaled by bendScale and stepped in those units before bendMultiplier turns it into
	 * a coefficient: dx = 10 gives 4, adding 0.0002 to xBend. Stepping shares the move cumulation.
	 */
	public void bendX(float dx, boolean forceStep)
	{
		storeUndo();
		
		dx *= bendScale;
		
		Vector3D move = new Vector3D(dx, 0.0f, 0.0f);
		stepCumulate(move, stepMoveCumulation, forceStep);
		
		xBend += bendMultiplier*move.x;
		calculateBend();
		storeRedo();
	}
	
	public void bendZ(float dz, boolean forceStep)
	{
		storeUndo();
		
		dz *= bendScale;
		
		Vector3D move = new Vector3D(0.0f, 0.0f, dz);
		stepCumulate(move, stepMoveCumulation, forceStep);
		
		zBend += bendMultiplier*move.z;
		calculateBend();
		storeRedo();
	}
	
	/**
	 * Recomputes y from each corner's x and z instead of adding to it, so repeated calls do not
	 * compound. With xBend 0.0002, a corner at x = 30, z = 0 gets y = 0.18.
	 */
	void calculateBend()
	{
		for(int z = 0; z <= cellCount; z++)
			for(int x = 0; x <= cellCount; x++)
			{
				float zv = originalBuffer.vertices[cornerIds[z][x]].vec.z;
				float xv = originalBuffer.vertices[cornerIds[z][x]].vec.x;
				originalBuffer.vertices[cornerIds[z][x]].vec.y = xBend*xv*xv+zBend*zv*zv;
			}
	}
	
	/**
	 * Rebuilds every buffer at the new spacing with the same cellCount, then bends again, because
	 * initGrid leaves y at zero.
	 */
	public void setSize(float size)
	{
		storeUndo();
		cellSize = size;
		originalLines.clear();
		tempLines.clear();
		originalBuffer.clear();
		transformedBuffer.clear();
		projectedBuffer.clear();
		initGrid();
		calculateBend();
		storeRedo();
	}
	
	public float getSize()
	{
		return cellSize;
	}
	
	public void setStepping(boolean stepping)
	{
		stepEnabled = stepping;
	}
	
	public boolean getStepping()
	{
		return stepEnabled;
	}

	public void setStepSize(float step)
	{
		stepSize = step;
	}
	
	public float getStepSize()
	{
		return stepSize;
	}

	public void setSnapping(boolean snapping)
	{
		snapEnabled = snapping;
	}
	
	public boolean getSnapping()
	{
		return snapEnabled;
	}
	
	public void setUndoBuffer(UndoBuffer u)
	{
		undo = u;
	}

	/**
	 * Snapshot taken before a change; storeRedo takes the matching one afterwards, and both go
	 * into the same queue.
	 */
	void storeUndo()
	{
		if(undo != null)
		{
			GridUndoCmd cmd = new GridUndoCmd(this);
			storeState(cmd.state);
			undo.storeToQueue(cmd);
		}
	}
	
	void storeRedo()
	{
		if(undo != null)
		{
			GridRedoCmd cmd = new GridRedoCmd(this);
			storeState(cmd.state);
			undo.storeToQueue(cmd);
		}
	}
	
	/**
	 * Records only the transform, bends and spacing; cellCount, colour and step settings are not
	 * part of a snapshot.
	 */
	void storeState(GridState g)
	{
		g.transform.copy(transform);
		g.xBend = xBend;
		g.zBend = zBend;
		g.cellSize = cellSize;
	}
	
	/**
	 * Rebuilds the geometry only when the spacing differs, and bends again when the spacing or
	 * either coefficient changed, since a rebuild leaves y at zero.
	 */
	public void restoreState(GridState g)
	{
		boolean recalcBend = false;
		boolean reset = false;

		transform.copy(g.transform);
		invTransform.copy(transform);
		invTransform.inverseFast();
		if(xBend != g.xBend || zBend != g.zBend)
			recalcBend = true;
		xBend = g.xBend;
		zBend = g.zBend;
		if(cellSize != g.cellSize)
			reset = true;
		cellSize = g.cellSize;
		if(reset)
		{
			originalLines.clear();
			tempLines.clear();
			originalBuffer.clear();
			transformedBuffer.clear();
			projectedBuffer.clear();
			initGrid();
		}
		if(reset || recalcBend)
			calculateBend();
	}
	
	/**
	 * Leaves v unchanged when snapping is off. Otherwise it rounds to the nearest corner index:
	 * cellCount 4, cellSize 15 and v.x = -20 give floor(-1.33+0.5) = -1, plus 2, which is index 1,
	 * the corner at -15. The index is clamped to 0..cellCount, and the copied point includes the
	 * corner's bent y.
	 */
	public void snapToGrid(Vector3D v)
	{
		if(snapEnabled)
		{
			int x = cellCount/2+(int)Math.floor(v.x/cellSize+0.5f);
			int z = cellCount/2+(int)Math.floor(v.z/cellSize+0.5f);
			if(x < 0)
				x = 0;
			else if(x > cellCount)
				x = cellCount;
			if(z < 0)
				z = 0;
			else if(z > cellCount)
				z = cellCount;
			v.copy(originalBuffer.vertices[cornerIds[z][x]].vec);
		}
	}
	
	// intersects the segment's line with the bent surface y = xBend*x^2 + zBend*z^2 in grid space
	public boolean getIntersection(LineSegment s, Vector3D result)
	{
		Vector3D p1 = new Vector3D();
		Vector3D p2 = new Vector3D();
		
		// The surface equation holds in grid space, so both segment ends are brought there first.
		invTransform.transform(s.start, p1);
		invTransform.transform(s.end, p2);
		
		// Writes the line as y = xc·x + xb and y = zc·z + zb; putting x = (y-xb)/xc and z =
		// (y-zb)/zc into the surface equation gives the quadratic A·y² + B·y + C = 0 below.
		float xc = (p1.y-p2.y)/(p1.x-p2.x);
		float xb = p1.y-xc*p1.x;
		
		float zc = (p1.y-p2.y)/(p1.z-p2.z);
		float zb = p1.y-zc*p1.z;

		float A = xBend/(xc*xc)+zBend/(zc*zc);
		float B = -(2.0f*xBend*xb/(xc*xc)+2.0f*zBend*zb/(zc*zc)+1.0f);
		float C = xBend*xb*xb/(xc*xc)+zBend*zb*zb/(zc*zc);
		
		float discriminant = B*B-4.0f*A*C;
		
		Vector3D q[];
		
		int intersections;
		
		if(discriminant > 0.0f)
		{
			intersections = 2;
			q = new Vector3D[2];
			q[0] = new Vector3D();
			q[1] = new Vector3D();
			discriminant = (float)Math.sqrt(discriminant);
			// With both bends zero, A = 0, B = -1 and C = 0, so the discriminant is 1 and both
			// roots come out as the flat plane y = 0.
			if(A != 0.0f)
			{
				q[0].y = (-B+discriminant)/(2.0f*A);
				q[1].y = (-B-discriminant)/(2.0f*A);
			}
			else
			{
				q[0].y = 0.0f;
				q[1].y = 0.0f;
			}
		}
		else if(discriminant == 0.0f)
		{
			intersections = 1;
			q = new Vector3D[1];
			q[0] = new Vector3D();
			if(A != 0.0f)
				q[0].y = -B/(2.0f*A);
			else
				q[0].y = 0.0f;
		}
		else
			return false;
		
		// A root counts only when its x and z lie within the grid's half-extent.
		float offset = cellSize*cellCount/2.0f;
		
		int goodIS = 0;
		int lastIS = 0;
		
		for(int a = 0; a < intersections; a++)
		{
			// Substitutes each root's y back into the line equations to get its x and z.
			q[a].x = (q[a].y-p1.y)/xc+p1.x;
			q[a].z = (q[a].y-p1.y)/zc+p1.z;
			if(q[a].x >= -offset && q[a].x <= offset && q[a].z >= -offset && q[a].z <= offset)
			{
				goodIS++;
				lastIS = a;
			}
		}
		
		if(goodIS == 0)
			return false;
		else if(goodIS == 1)
		{
			snapToGrid(q[lastIS]);
			transform.transform(q[lastIS], result);
		}
		else
		{
			// With two roots inside the grid, the one nearer the segment start is taken. result is
			// written only when true is returned.
			if(q[0].subtract(p1).length() < q[1].subtract(p1).length())
			{
				snapToGrid(q[0]);
				transform.transform(q[0], result);
			}
			else
			{
				snapToGrid(q[1]);
				transform.transform(q[1], result);
			}
		}
		
		return true;
	}
	
	/**
	 * The order matters: depth clipping runs on view-space points before projection, x and y
	 * clipping use the projected screen coordinates, and fog uses the projected depth range.
	 * tempLines is refilled from originalLines each call, so clipping never alters the stored
	 * lines. The output is appended to the caller's buffers.
	 */
	public void prepareForDraw(Camera camera, LineBuffer aLineBuffer, VertexBuffer aVertexBuffer)
	{
		Matrix4x4 transformation = transform.multiply(camera.viewMatrix);
		
		originalBuffer.transform(transformation, transformedBuffer);
		tempLines.copy(originalLines);
		tempLines.zClip(transformedBuffer, camera.minZ, camera.maxZ);
		transformedBuffer.project(camera, projectedBuffer);
		tempLines.xClip(projectedBuffer, camera.viewXOffset, camera.viewXOffset+camera.viewWidth-1);
		tempLines.yClip(projectedBuffer, camera.viewYOffset, camera.viewYOffset+camera.viewHeight-1);
		tempLines.makeFog(projectedBuffer, camera.getProjectedZPlane(camera.minZ), camera.getProjectedZPlane(camera.maxZ));
		
		tempLines.join(projectedBuffer, aLineBuffer, aVertexBuffer);
	}
	
	public void print()
	{
		System.out.println("cellCount: "+cellCount+" cellSize: "+cellSize+" xBend: "+xBend+" zBend: "+zBend+" gridColor: "+gridColor);
	}
	
	/**
	 * Writes the origin and the transformed unit z and y axes as directions from the origin, then
	 * the bends, cellCount, cellSize and colour as separate 0–255 components.
	 */
	public String serialize()
	{
		Vector3D origin = new Vector3D();
		Vector3D zAxis = new Vector3D();
		Vector3D yAxis = new Vector3D();
		
		transform.transform(new Vector3D(0.0f, 0.0f, 0.0f), origin);
		transform.transform(new Vector3D(0.0f, 0.0f, 1.0f), zAxis);
		transform.transform(new Vector3D(0.0f, 1.0f, 0.0f), yAxis);
		
		zAxis.subtractFromThis(origin);
		yAxis.subtractFromThis(origin);
		
		return "grid "+origin.x+" "+origin.y+" "+origin.z+" "+zAxis.x+" "+zAxis.y+" "+zAxis.z+" "+yAxis.x+" "+yAxis.y+" "+yAxis.z+" "+xBend+" "+zBend+" "+cellCount+" "+cellSize+" "+((gridColor&0x00ff0000)>>16)+" "+((gridColor&0x0000ff00)>>8)+" "+(gridColor&0x000000ff)+"\n";
	}
	
	/**
	 * Expects the current token to be the word "grid"; otherwise it returns false without reading
	 * on. Fields come in serialize's order, and a token that is not a number is skipped, leaving
	 * that field at its earlier value. No undo is recorded.
	 */
	public boolean deserialize(StreamTokenizer tok) throws IOException
	{
		if("grid".equals(tok.sval))
		{
			Vector3D origin = new Vector3D();
			Vector3D zAxis = new Vector3D();
			Vector3D yAxis = new Vector3D();

			if(tok.nextToken() == StreamTokenizer.TT_NUMBER)
				origin.x = (float)tok.nval;
			if(tok.nextToken() == StreamTokenizer.TT_NUMBER)
				origin.y = (float)tok.nval;
			if(tok.nextToken() == StreamTokenizer.TT_NUMBER)
				origin.z = (float)tok.nval;
			
			if(tok.nextToken() == StreamTokenizer.TT_NUMBER)
				zAxis.x = (float)tok.nval;
			if(tok.nextToken() == StreamTokenizer.TT_NUMBER)
				zAxis.y = (float)tok.nval;
			if(tok.nextToken() == StreamTokenizer.TT_NUMBER)
				zAxis.z = (float)tok.nval;
				
			if(tok.nextToken() == StreamTokenizer.TT_NUMBER)
				yAxis.x = (float)tok.nval;
			if(tok.nextToken() == StreamTokenizer.TT_NUMBER)
				yAxis.y = (float)tok.nval;
			if(tok.nextToken() == StreamTokenizer.TT_NUMBER)
				yAxis.z = (float)tok.nval;
			
			// Rebuilds the transform as a look-at from the origin toward origin+zAxis, with yAxis
			// as up.
			transform.makeLookAt(origin, zAxis.add(origin), yAxis);
			invTransform.copy(transform);
			invTransform.inverseFast();
			
			if(tok.nextToken() == StreamTokenizer.TT_NUMBER)
				xBend = (float)tok.nval;
			if(tok.nextToken() == StreamTokenizer.TT_NUMBER)
				zBend = (float)tok.nval;
				
			if(tok.nextToken() == StreamTokenizer.TT_NUMBER)
				cellCount = (int)tok.nval;

			if(tok.nextToken() == StreamTokenizer.TT_NUMBER)
				cellSize = (float)tok.nval;
			
			int r = 0;
			int g = 0;
			int b = 0;
			
			// Colour components are read in order, and reading stops at the first one that is not
			// a number.
			if(tok.nextToken() == StreamTokenizer.TT_NUMBER)
			{
				r = (int)tok.nval;
				if(tok.nextToken() == StreamTokenizer.TT_NUMBER)
				{
					g = (int)tok.nval;
					if(tok.nextToken() == StreamTokenizer.TT_NUMBER)
						b = (int)tok.nval;
				}
			}
			
			gridColor = (r<<16)|(g<<8)|b;
			
			// Discards the rest of the record; this ends at the line end only if the tokenizer is
			// set to report line ends, and otherwise runs to end of input.
			while(tok.ttype != StreamTokenizer.TT_EOL && tok.ttype != StreamTokenizer.TT_EOF)
				tok.nextToken();

			// cellCount may have changed, so the buffers are recreated at the new size before the
			// grid is rebuilt.
			int lineCount = 2*(cellCount+1)*cellCount;
			originalLines = new LineBuffer(lineCount+1);
			tempLines = new LineBuffer(lineCount+1);		
		
			int vertexCount = (cellCount+1)*(cellCount+1);
		
			originalBuffer = new VertexBuffer(vertexCount+1);
			transformedBuffer = new VertexBuffer(vertexCount+1);
			projectedBuffer = new VertexBuffer(vertexCount+1);
		
			initGrid();
			calculateBend();
			
			return true;
		}
		return false;
	}
}
