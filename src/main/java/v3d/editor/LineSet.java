package v3d.editor;

import java.io.IOException;
import java.io.StreamTokenizer;

/**
 * Owns the line buffers and vertex buffers for one drawing. Every public method is synchronized,
 * so drawing and editing never touch these buffers at the same time.
 */
class LineSet {
	// buffer to hold the lines, with indexes into originalBuffer
	public LineBuffer originalLines;
	// this buffer is used for clipping operations
	public LineBuffer tempLines;
	// holds the original coordinates of the vertices
	public VertexBuffer originalBuffer;
	// cameraSpace: the vertices, before they were projected onto the 2D
	// plane
	public VertexBuffer transformedBuffer;
	// the vertices, after they were projected onto the 2D plane
	public VertexBuffer projectedBuffer;

	// the undo buffer for this lineset
	UndoBuffer undo;

	LineSet (int size) {
		// Allocate a bunch of buffers
		originalLines = new LineBuffer (size);
		tempLines = new LineBuffer (size);
		// Each line can use at most two vertices of its own, so the vertex buffers are sized at
		// twice the line capacity.
		originalBuffer = new VertexBuffer (size * 2);
		transformedBuffer = new VertexBuffer (size * 2);
		projectedBuffer = new VertexBuffer (size * 2);

		// Undo recording stays off until setUndoBuffer is called.
		undo = null;
	};

	public synchronized void setCurrentEditor (int editorId) {
		originalLines.setCurrentEditor(editorId);
		// Both line buffers get the same editor id.
		tempLines.setCurrentEditor(editorId);
	}

	public synchronized int line (Vector3D p1,Vector3D p2, int color) {
		// create a line using up the next two vertices in the vertex array
		return originalLines.line(originalBuffer, p1, p2, color);
	};

	public synchronized int lineFromPreviousEnd (Vector3D p1, int color) {
		// create a line using up the next vertex in the vertex array
		// where the previous line's end was the start point
		return originalLines.lineFromPreviousEnd(originalBuffer, p1, color);
	}

	public synchronized int lineFromPreviousStart (Vector3D p1, int color) {
		// create a line using up the next vertex in the vertex array
		// where the previous line's start was the start point
		return originalLines.lineFromPreviousStart(originalBuffer, p1, color);
	}

	public synchronized void changeLineEnd (int line, Vector3D p1) {
		originalLines.changeLineEnd(originalBuffer, line, p1);
	};

	public synchronized void changeLineStart (int line, Vector3D p1) {
		originalLines.changeLineStart(originalBuffer, line, p1);
	};

	public synchronized void changeLineColor (int line, int color) {
		originalLines.changeLineColor(line, color);
	};

	public synchronized void erase (Vector3D center, float radius) {
		originalLines.sphereErase(originalBuffer, center, radius);
	};

	/**
	 * Only the original buffers record undo steps; the temp and projected buffers are rebuilt on
	 * every draw.
	 */
	public synchronized void setUndoBuffer (UndoBuffer undoBuffer) {
		undo = undoBuffer;
		originalLines.setUndoBuffer(undoBuffer);
		originalBuffer.setUndoBuffer(undoBuffer);
	}

	/**
	 * The steps must run in this order. Z clipping happens in camera space, before projection, so
	 * no vertex behind the camera is ever divided. X and y clipping then work in screen
	 * coordinates. Fog takes its limits from the projected near and far planes, minZ and maxZ.
	 */
	public synchronized void prepareForDraw (Camera camera, LineBuffer outputLines, 
		VertexBuffer outputBuffer) {
		// 1. Transform all the vertices into camera-space
		originalBuffer.transform (camera.viewMatrix, transformedBuffer);
		// 2. Copy the buffer of original lines into a separate, temp buffer
		//      so that we don't wreck the original buffer
		tempLines.copy(originalLines);
		// 3. Clip in the z-axis
		tempLines.zClip (transformedBuffer, camera.minZ, camera.maxZ);
		// 4. Project vertices onto the projection plane
		transformedBuffer.project(camera, projectedBuffer);
		// 5. Clip the lines left and right
		tempLines.xClip(projectedBuffer,camera.viewXOffset, 
			camera.viewXOffset + camera.viewWidth);
		// 6. Clip the lines top and bottom
		tempLines.yClip(projectedBuffer,camera.viewYOffset, 
			camera.viewYOffset + camera.viewHeight);
		// 7. Calculate the fog effect for each vertex
		tempLines.makeFog(projectedBuffer, camera.getProjectedZPlane(camera.minZ), 
			camera.getProjectedZPlane(camera.maxZ));
		// 8. Copy remaining vertices and find the lines that use them
		tempLines.join(projectedBuffer, outputLines, outputBuffer);
	}

	public synchronized void clear () {
		originalLines.clear();
		originalBuffer.clear();
	};

	public synchronized String serialize () {
		String result = new String();
		// compress the vertex array before serializing
		originalLines.compress(originalBuffer);
		// attach the serialized buffers
		result += originalBuffer.serialize();
		result += originalLines.serialize();
		return result;
	};

	public synchronized boolean deserialize (StreamTokenizer st) throws IOException {
		boolean success = false;
		// first deserialize the vertex buffer
		success = originalBuffer.deserialize(st);
		// Each call reads one record. A vertex record returns at once; only a non-vertex record is
		// then tried as a line.
		if (success == true) return success;
		// then try to deserialize a set of lines
		Line nextLine = new Line();
		success = nextLine.deserialize(st);
		if (success == true) {
			// A line read from the file keeps its stored vertex indexes, so its vertices must
			// already have been read into originalBuffer.
			originalLines.line(originalBuffer, nextLine);
			return success;
		}
		// False means the current token matched neither record type.
		return false;
	};

	public synchronized String getVRML(int level) {
		String indent = new String();
		for (int index = 0; index < level; index++) {
			indent += "\t";
		}
		// colorPerVertex FALSE means one color per polyline, so the colors must come in the same
		// order as the lines.
		String result = indent + "geometry IndexedLineSet {\n" 
			+ indent + "\tcolorPerVertex FALSE\n";
		// now add to that the color strings
		result += originalLines.getVRMLcolors(level + 1);
		// now add the vertices
		result += originalBuffer.getVRML(level + 1);
		// now print out all the lines
		result += originalLines.getVRMLlines(level + 1);

		result += indent + "}\n";
		return result;
	}

	/**
	 * Same output as getVRML except for the colors, which come from the given editing history.
	 */
	public synchronized String getHistoryVRML(int level,EditingHistory history) {
		String indent = new String();
		for (int index = 0; index < level; index++) {
			indent += "\t";
		}
		String result = indent + "geometry IndexedLineSet {\n" 
			+ indent + "\tcolorPerVertex FALSE\n";
		// now add the color strings, with the correct colors for this history
		result += originalLines.getHistoryVRMLcolors(level + 1, history);
		// now add the vertices
		result += originalBuffer.getVRML(level + 1);
		// now print out all the lines
		result += originalLines.getVRMLlines(level + 1);
		result += indent + "}\n";
		return result;
	}

}
