/*
 * Stores vertices in an array of slots that also serves as a free list. A slot's refCount is -1
 * when free, 0 when allocated but unreferenced, and positive when in use. Free slots are chained
 * through nextEmptyIdx from firstEmptyIdx to lastEmptyIdx: addVector takes the head and
 * removeReference appends to the tail. Each change records an undo snapshot before it and a redo
 * snapshot after it when an UndoBuffer is attached. transform and project copy the slot layout
 * into another buffer, mapping only referenced vertices.
 */
package v3d.editor;

import java.awt.Color;
import java.awt.Graphics;
import java.io.IOException;
import java.io.StreamTokenizer;

class VertexBuffer {
	
	public Vertex		[]		vertices;
	int							bufferSize;
	int							vertexCount;
	int							firstEmptyIdx;
	int							lastEmptyIdx;
	UndoBuffer					undo = null;
	
	/**
	 * Creates size empty slots, which clear then links into one free chain.
	 */
	VertexBuffer(int size) {
		int i;
		vertices = new Vertex[size];
		for (i=0; i<size; i++) vertices[i] = new Vertex();
		bufferSize = size;
		clear();
	}
	
	/**
	 * Marks every slot free and links slot i to i+1, so the last slot points one past the end; no
	 * undo records are made.
	 */
	public synchronized void clear() {
		for (int i=0; i<bufferSize; i++) {
			vertices[i].nextEmptyIdx = i+1;
			vertices[i].refCount = -1;
		}
		vertexCount = 0;
		firstEmptyIdx = 0;
		lastEmptyIdx = bufferSize-1;
	}
	
	public synchronized int getSize() { return bufferSize; }
	public synchronized int getVertexCount() { return vertexCount; }
	
	/**
	 * Wraps resizeDirect in undo and redo snapshots taken at the free-list head.
	 */
	void resize(int size) {
		storeUndo(firstEmptyIdx);
		resizeDirect(size);
		storeRedo(firstEmptyIdx);
	}
	
	void resizeDirect(int size) {
		int i;
		// Growing copies existing slots, chains the new ones, and links the old tail to the first
		// new slot so the free list runs on into the added space.
		if (bufferSize < size) {
			VertexBuffer vb = duplicate();
			vertices = new Vertex[size];
			for (i=0; i<bufferSize; i++) vertices[i] = new Vertex(vb.vertices[i]);
			for (i=bufferSize; i<size; i++) {
				vertices[i] = new Vertex();
				vertices[i].nextEmptyIdx = i+1;
				vertices[i].refCount = -1;
			}
			vertices[lastEmptyIdx].nextEmptyIdx = bufferSize;
			lastEmptyIdx = size -1;
			bufferSize = size;
		} else if (bufferSize > size) {
			VertexBuffer vb = duplicate();
			vertices = new Vertex[size];
			for (i=0; i<size; i++) vertices[i] = new Vertex(vb.vertices[i]);
			lastEmptyIdx = size -1;
			bufferSize = size;
		}

	}
	
	public synchronized VertexBuffer duplicate() {
		int i;
		VertexBuffer vb = new VertexBuffer(bufferSize);
		for (i=0; i<bufferSize; i++) vb.vertices[i] = new Vertex(vertices[i]);
		vb.firstEmptyIdx = firstEmptyIdx;
		vb.lastEmptyIdx = lastEmptyIdx;
		vb.vertexCount = vertexCount;
		return vb;
	}
		
	/**
	 * Allocates a slot and gives it its first reference, so it counts as live at once.
	 */
	public synchronized int addVectorWithReference(Vector3D v) {
		int id = addVector(v);
		addReference(id);
		return id;
	}
	
	public synchronized int addVector(Vector3D v) {
		storeUndo(firstEmptyIdx);
		// Equal head and tail means one free slot is left, so the array grows first; size 10
		// becomes 10+5+1 = 16.
		if (firstEmptyIdx == lastEmptyIdx) resize(bufferSize + bufferSize/2 + 1);
		int id = firstEmptyIdx;
		firstEmptyIdx = vertices[id].nextEmptyIdx;
		vertices[id].vec.copy(v);
		// Zero marks the slot allocated but unused; draw, serialize and the transform loops skip
		// it.
		vertices[id].refCount = 0;
		vertexCount ++;
		storeRedo(id);
		return id;
	}
	
	public synchronized void addReference(int id) {
		// A negative count means the slot is free, so references to freed ids are ignored.
		if (vertices[id].refCount < 0) return;
		storeUndo(id);
		vertices[id].refCount++;
		storeRedo(id);
	}
	
	public synchronized void removeReference(int id) {
		if (vertices[id].refCount < 0) return;
		storeUndo(id);
		vertices[id].refCount--;
		// With no reference left, the slot is freed and linked after the current tail, taking over
		// the tail's next link so the chain end is kept.
		if (vertices[id].refCount <= 0) {
			vertices[id].nextEmptyIdx = vertices[lastEmptyIdx].nextEmptyIdx;
			vertices[id].refCount = -1;
			vertices[lastEmptyIdx].nextEmptyIdx = id;
			lastEmptyIdx = id;
			vertexCount --;
		}
		storeRedo(id);
	}
	
	public synchronized void setUndoBuffer(UndoBuffer ub) {
		undo = ub;
	}
	
	/**
	 * Each snapshot holds the slot id, the tail slot and the free-list bounds.
	 */
	void storeUndo(int id) {
		if (undo != null) {
			VertexBufferUndoCmd cmd = new VertexBufferUndoCmd(this);
			storeState(cmd.state, id);
			undo.storeToQueue(cmd);
		}
	}
	
	void storeRedo(int id) {
		if (undo != null) {
			VertexBufferRedoCmd cmd = new VertexBufferRedoCmd(this);
			storeState(cmd.state, id);
			undo.storeToQueue(cmd);
		}
	}
	
	void storeState(VertexBufferState s, int id) {
		s.index = id;
		s.vertex.copy(vertices[id]);
		s.firstEmptyIdx = firstEmptyIdx;
		s.lastEmptyIdx = lastEmptyIdx;
		s.lastEmptyVertex.copy(vertices[lastEmptyIdx]);
		s.vertexCount = vertexCount;
		s.bufferSize = bufferSize;
	}
	
	/**
	 * Resizes first if the snapshot size differs, then writes back only the saved slot and tail
	 * slot.
	 */
	public synchronized void restoreState(VertexBufferState s) {
		if (s.bufferSize != bufferSize)
			resizeDirect(s.bufferSize);
		vertices[s.index].copy(s.vertex);
		firstEmptyIdx = s.firstEmptyIdx;
		lastEmptyIdx = s.lastEmptyIdx;
		vertices[s.lastEmptyIdx].copy(s.lastEmptyVertex);
		vertexCount = s.vertexCount;
	}
	
	/**
	 * Copies free-list and reference data into vb and transforms each referenced vertex; vb slots
	 * beyond this buffer's size are reset to free.
	 */
	public synchronized void transform(Matrix4x4 m, VertexBuffer vb) {
		if (vb.getSize() < bufferSize) vb.resize(bufferSize);
		vb.firstEmptyIdx = firstEmptyIdx;
		vb.lastEmptyIdx = lastEmptyIdx;
		vb.vertexCount = vertexCount;
		int i;
		for (i=0; i<bufferSize; i++) {
			vb.vertices[i].nextEmptyIdx = vertices[i].nextEmptyIdx;
			vb.vertices[i].refCount = vertices[i].refCount;
			if (vertices[i].refCount > 0)	{
				m.transform(vertices[i].vec, vb.vertices[i].vec);
			}
		}
		if (vb.bufferSize > bufferSize) {
			for (i=bufferSize; i<vb.bufferSize; i++) {
				vb.vertices[i].nextEmptyIdx = i+1;
				vb.vertices[i].refCount = -1;
			}
			vb.lastEmptyIdx = vb.bufferSize-1;
		}
	}
	
	public synchronized void project(Camera cam, VertexBuffer vb) {
		Vector4D v1 = new Vector4D();
		Vector4D v2 = new Vector4D();
		int i;
		float vw2 = cam.viewWidth/2f;
		float vh2 = cam.viewHeight/2f;
		if (vb.getSize() < bufferSize) vb.resize(bufferSize);
		vb.firstEmptyIdx = firstEmptyIdx;
		vb.lastEmptyIdx = lastEmptyIdx;
		vb.vertexCount = vertexCount;
		for (i=0; i<bufferSize; i++) {
			vb.vertices[i].nextEmptyIdx = vertices[i].nextEmptyIdx;
			vb.vertices[i].refCount = vertices[i].refCount;
			if (vertices[i].refCount > 0)	{
				v1.x = vertices[i].vec.x;
				v1.y = vertices[i].vec.y;
				v1.z = vertices[i].vec.z;
				v1.w = 1f;
				cam.projectionMatrix.project(v1, v2);
				// Perspective divide, then viewport mapping: with viewWidth 640 and x/w 0 the
				// result is 320 plus viewXOffset. Y is negated because screen rows grow downward.
				vb.vertices[i].vec.x = vw2*(v2.x/v2.w) + cam.viewXOffset + vw2;
				vb.vertices[i].vec.y = -vh2*(v2.y/v2.w) + cam.viewYOffset + vh2;
				vb.vertices[i].vec.z = v2.z;
			}
		}
		if (vb.bufferSize > bufferSize) {
			for (i=bufferSize; i<vb.bufferSize; i++) {
				vb.vertices[i].nextEmptyIdx = i+1;
				vb.vertices[i].refCount = -1;
			}
			vb.vertices[lastEmptyIdx].nextEmptyIdx = bufferSize;
			vb.lastEmptyIdx = vb.bufferSize-1;
		}
	}
	
	public synchronized void print() {
		System.out.println("bufferSize: "+bufferSize);
		System.out.println("vertexCount: "+vertexCount);
		System.out.println("firstEmptyIdx: "+firstEmptyIdx);
		System.out.println("lastEmptyIdx: "+lastEmptyIdx);
		for (int i=0; i<bufferSize; i++) if (vertices[i].refCount > 0) vertices[i].print();
	}
	
	/**
	 * Moves referenced vertices down in order and returns an old-to-new index table for updating
	 * references; entries for unreferenced slots stay 0. Live slots 0, 3 and 5 map to 0, 1 and 2.
	 */
	public synchronized int[] compress() {
		int []newIndex = new int[bufferSize];
		int i, j;
		for (j=i=0; i<bufferSize; i++) {
			if (vertices[i].refCount > 0) {
				if (i > j) {
					vertices[j].copy(vertices[i]);
					vertices[i].refCount = -1;
				}
				newIndex[i] = j;
				j++;
			}
		}
		// j is the number of vertices
		firstEmptyIdx = j;
		lastEmptyIdx = bufferSize-1;
		// Rebuilds the free chain over every slot after the packed ones.
		for (i=firstEmptyIdx; i<=lastEmptyIdx; i++) {
			vertices[i].nextEmptyIdx = i+1;
			vertices[i].refCount = -1;
		}
		return newIndex;
	}
	
	/**
	 * Plots each referenced vertex as one pixel at truncated coordinates; c is a packed RGB value.
	 */
	public synchronized void draw(Graphics g, int c) {
		g.setColor(new Color(c));
		for (int i=0; i<bufferSize; i++) 
			if (vertices[i].refCount > 0)
				g.drawLine((int)vertices[i].vec.x, (int)vertices[i].vec.y, 
					(int)vertices[i].vec.x, (int)vertices[i].vec.y);
	}
	
	public synchronized String serialize() {
		String str = new String();
		for (int i=0; i<bufferSize; i++)
			if (vertices[i].refCount > 0) 
				str += vertices[i].vec.serialize();
		return str+"\n";
	}
	
	/**
	 * Adds one read vector with refCount zero, so serialize and draw skip it until it gets a
	 * reference; returns false when no vector is read.
	 */
	public synchronized boolean deserialize(StreamTokenizer s) throws IOException {
		Vector3D v = new Vector3D();
		if (v.deserialize(s)) {
			addVector(v);
			return true;
		}
		return false;
	}
	
	/**
	 * t is the number of leading tabs; each referenced vertex becomes one point line.
	 */
	public synchronized String getVRML(int t) {
		String s = new String();
		for (int j=0; j<t; j++) s+= "\t";
		String str = new String(s+"coord Coordinate {\n"+s+"\tpoint [\n");
		for (int i=0; i<bufferSize; i++)
			if (vertices[i].refCount > 0) 
				str += s+"\t\t"+vertices[i].vec.getVRML()+",\n";
		return str+s+"\t\t"+"]\n"+s+"}\n";
	}
}
