package v3d.editor;

import java.awt.Color;
import java.awt.Graphics;

/**
 LineBuffer is a collection of Lines that have all the same offset
 from the screen (i.e. the Z value).

*/
class LineBuffer {
    /**
     * Every slot holds a Line object, filled or not. A negative nextEmptyIdx marks a slot holding
     * a live line. A zero or positive value marks a free slot and links it to the next free slot,
     * so the free slots form a chain from firstEmptyIdx to lastEmptyIdx.
     */
    Line[] lines;
    int[] sortArray;

    /**
     * Length of lines. The loops below stop at this value even when the array is longer.
     */
    int bufferSize;
    /**
     * Number of live lines. The scanning loops stop once they have seen this many, so it must
     * match the number of slots with a negative nextEmptyIdx.
     */
    int lineCount;
    
    int firstEmptyIdx, lastEmptyIdx;
    
    int currentEditorId;

    /**
       This index is needed for the lineFromPreviousEnd/Start functions.
    */
    int previousLine;

    /**
     * prevColor caches the last colour given to Graphics so that drawLine can skip redundant
     * setColor calls.
     */
    int sortArraySize, prevColor;

    UndoBuffer undo;

    /**
     * Starts with every slot free and chained in index order. The undo buffer stays null until
     * setUndoBuffer is called, so no history is recorded before that.
     */
    LineBuffer(int size) {
        undo = null;

	lines = new Line[size];
	for (int i = 0; i < size; i++) {
	    lines[i] = new Line();
	}
	bufferSize = size;

	sortArraySize = 0;

	clear();
    }

    /**
     * Rebuilds the free chain as 0 -> 1 -> ... -> size-1. The tail points at bufferSize, one past
     * the end, and nothing follows that link. The Line objects themselves are not cleared, so old
     * field values stay in the free slots.
     */
    public synchronized void clear() {
	for (int i=0; i<bufferSize; i++) {
	    lines[i].nextEmptyIdx = i+1;
	}
	firstEmptyIdx = 0;
	lastEmptyIdx = bufferSize-1;

	lineCount = 0;

	previousLine = 0;
    }

    public synchronized void setCurrentEditor(int n) {
	currentEditorId = n;
    }
    
    /**
     * The undo and redo records capture bufferSize. Restoring either one therefore brings the
     * array back to the matching length before the slot contents are put back.
     */
    public synchronized void resize(int newbufferSize) {
	/**
	   Store undo state
	*/
	storeUndo(firstEmptyIdx);

	/**
	   Resize the array and add empty lines
	*/
	resizeDirect(newbufferSize);

	/**
	   Store redo state
	*/
	storeRedo(firstEmptyIdx);
    }

    /**
       This function resizes the buffer like resize(), but does not
       store undo commands.
       @param newbufferSize New buffer size.
    */
    public void resizeDirect(int newbufferSize) {

	// Growing keeps every old slot at its index, so line indices held elsewhere stay valid. The
	// new slots are appended to the end of the free chain.
	if (newbufferSize > bufferSize) {
	    Line[] tmpLine;
	    int i;

	    /**
	       Copy "lines" to "tmpLine"
	    */
	    tmpLine = new Line[bufferSize];
	    for (i=0; i<bufferSize; i++) {
		tmpLine[i] = new Line(lines[i]);
	    }

	    /**
	       Increase the size of "lines"
	    */
	    lines = new Line[newbufferSize];

	    /**
	       Copy the contents back from "tmpLine"
	    */
	    for (i=0; i<bufferSize; i++) {
		lines[i] = new Line(tmpLine[i]);
	    }

	    /**
	       Create new empty Line objects for the empty lines
	    */
	    for (i=bufferSize; i<newbufferSize; i++) {
		lines[i] = new Line();
		lines[i].nextEmptyIdx = i+1;
	    }

	    // Joins the old tail of the chain to the first new slot, so the chain continues without a
	    // gap. For example, growing from 10 to 16 links old slot lastEmptyIdx to slot 10, and 10
	    // -> 11 -> ... -> 15 follow.
	    lines[lastEmptyIdx].nextEmptyIdx = bufferSize;
	    lastEmptyIdx = newbufferSize-1;

	    bufferSize = newbufferSize;

	    return;
	}

	// Shrinking drops the slots at and above newbufferSize whether they are free or live. The
	// caller must make sure nothing live sits there and that no free-chain link points there.
	if (newbufferSize < bufferSize) {
	    Line[] tmpLine;
	    int i;

	    /**
	       Copy "lines" to "tmpLine"
	    */
	    tmpLine = new Line[bufferSize];
	    for (i=0; i<bufferSize; i++) {
		tmpLine[i] = new Line(lines[i]);
	    }

	    /**
	       Resize "lines"
	    */
	    lines = new Line[newbufferSize];

	    /**
	       Copy the valid lines back from "tmpLine"
	    */
	    for (i=0; i<newbufferSize; i++) {
		lines[i] = new Line(tmpLine[i]);
	    }
	    
	    lastEmptyIdx = newbufferSize-1;
	    bufferSize = newbufferSize;

	    return;
	}
    }


    /**
     * The new buffer gets the same size and then copies every slot and counter. The undo buffer is
     * not carried over, so edits to the copy record no history.
     */
    public synchronized LineBuffer duplicate() {
	LineBuffer newbuffer = new LineBuffer(bufferSize);
	newbuffer.copy(this);
	return newbuffer;
    }

    /**
     * This buffer grows first when it is smaller, so every source slot has a place at the same
     * index. The free chain and lineCount are taken over as they are.
     */
    public synchronized void copy(LineBuffer buffer) {

	if (bufferSize < buffer.bufferSize) {
	    resize(buffer.bufferSize);
	}

	for (int i=0; i < buffer.bufferSize; i++) {
	    lines[i].copy(buffer.lines[i]);
	}
	lineCount = buffer.lineCount;
	firstEmptyIdx = buffer.firstEmptyIdx;
	lastEmptyIdx = buffer.lastEmptyIdx;
	currentEditorId = buffer.currentEditorId;

	previousLine = buffer.previousLine;

	// When this buffer is larger than the source, the extra slots would otherwise be cut off from
	// the chain. They are appended after the source's tail.
	if (bufferSize > buffer.bufferSize) {
	    /**
	       Initialize all new lines as "empty".
	    */
	    for (int i=buffer.bufferSize; i<bufferSize; i++) {
		lines[i].nextEmptyIdx = i+1;
	    }

	    /**
	       Mark the last element of the "empty" chain.
	    */
	    lines[lastEmptyIdx].nextEmptyIdx = buffer.bufferSize;
	    lastEmptyIdx = bufferSize-1;
	}
    }

    /**
       This function finds all (non-empty) indices from "this" that
       reference to "vBuff2" and joins those lines to "lineBuff".
       @param vBuff Vertex buffer that is associated with "this" buffer.
       @param lineBuff Line buffer to which the lines are copied to. New
       line objects are created instead of referencing the old ones.
       @param vBuff2 Vertex buffer that is associated with "lineBuff".
    */
    public synchronized void join(VertexBuffer vBuff, LineBuffer lineBuff, VertexBuffer vBuff2) {
	int i, lineN=0;

	for (i=0; lineN < lineCount && i<bufferSize; i++) {
	    /**
	       It's a valid line
	    */
	    if (lines[i].nextEmptyIdx < 0) {
		int newLine;

		newLine = lineBuff.line(
		    vBuff2,
		    vBuff.vertices[lines[i].startIdx].vec,
		    vBuff.vertices[lines[i].endIdx].vec,
		    lines[i].color);

		lineBuff.lines[newLine].editorId = lines[i].editorId;

		lineBuff.lines[newLine].zOffset = lines[i].zOffset;

		lineN++;
	    }
	}
    }

    /**
     * Takes the first free slot and adds a reference for each end vertex. It also becomes
     * previousLine, the anchor for lineFromPreviousEnd/Start.
     */
    public synchronized int line(VertexBuffer vBuff, Vector3D start, Vector3D end, int color) {
	/**
	   Store undo state
	*/
	storeUndo(firstEmptyIdx);

	/**
	   Check if EMPTY_LINE reserve needs to be filled
	*/
	if (firstEmptyIdx == lastEmptyIdx) {
	    resize(bufferSize + bufferSize/2 + 1);
	}

	/**
	   Use EMPTY_LINE
	*/
	lines[firstEmptyIdx].startIdx = vBuff.addVectorWithReference(start);
	lines[firstEmptyIdx].endIdx = vBuff.addVectorWithReference(end);
	lines[firstEmptyIdx].color = color;
	lines[firstEmptyIdx].editorId = currentEditorId;

	int currentLine = firstEmptyIdx;

	// The free slot is unlinked before it is marked live with -1. In the other order, the next
	// free index would be lost.
	firstEmptyIdx = lines[firstEmptyIdx].nextEmptyIdx;
	lines[currentLine].nextEmptyIdx = -1;
	lineCount++;

	previousLine = currentLine;

	/**
	   Store redo state
	*/
	storeRedo(currentLine);

	return currentLine;
    }

    /**
     * directLine does not touch reference counts, so both end vertices get their extra reference
     * here.
     */
    public synchronized void line(VertexBuffer vBuff, Line aLine) {
	directLine(aLine.startIdx, aLine.endIdx, aLine.color, aLine.editorId);

	vBuff.addReference(aLine.startIdx);
	vBuff.addReference(aLine.endIdx);
    }

    /**
     * The old end is released before the new one is added. The old vertex can then be dropped if
     * this line was its last user.
     */
    public synchronized void changeLineEnd(VertexBuffer vBuff, int lineIdx, Vector3D newEndVec) {
	/**
	   Store undo state
	*/
	storeUndo(lineIdx);

	vBuff.removeReference(lines[lineIdx].endIdx);

	lines[lineIdx].endIdx = vBuff.addVectorWithReference(newEndVec);
	lines[lineIdx].editorId = currentEditorId;

	/**
	   Store redo state
	*/
	storeRedo(lineIdx);
    }

    public synchronized void changeLineStart(VertexBuffer vBuff, int lineIdx, Vector3D newStartVec) {
	/**
	   Store undo state
	*/
	storeUndo(lineIdx);

	vBuff.removeReference(lines[lineIdx].startIdx);

	lines[lineIdx].startIdx = vBuff.addVectorWithReference(newStartVec);
	lines[lineIdx].editorId = currentEditorId;

	/**
	   Store redo state
	*/
	storeRedo(lineIdx);
    }

    public synchronized void changeLineColor(int lineIdx, int newColor) {
	/**
	   Store undo state
	*/
	storeUndo(lineIdx);

	lines[lineIdx].color = newColor;
	lines[lineIdx].editorId = currentEditorId;

	/**
	   Store redo state
	*/
	storeRedo(lineIdx);
    }

    /**
     * Splits the line into two pieces, start -> deletedStart and deletedEnd -> old end. The old
     * end vertex moves to the new line, so its reference is carried over and not released. Only
     * the two new vertices get fresh references.
     */
    public synchronized void splitLine(VertexBuffer vBuff, int lineIdx, Vector3D deletedStart, Vector3D deletedEnd) {
	/**
	   Store undo state
	*/
	storeUndo(lineIdx);

	int deletedStartIdx;
	int deletedEndIdx;

	deletedStartIdx = vBuff.addVectorWithReference(deletedStart);

	deletedEndIdx = vBuff.addVectorWithReference(deletedEnd);
	directLine(deletedEndIdx, lines[lineIdx].endIdx, lines[lineIdx].color, currentEditorId);

	lines[lineIdx].endIdx = deletedStartIdx;
	lines[lineIdx].editorId = currentEditorId;

	/**
	   Store redo state
	*/
	storeRedo(lineIdx);
    }

    /**
     * The freed slot is put at the tail of the free chain, so it is reused last. It takes over the
     * old tail's link, which keeps the chain ending one past the array.
     */
    public synchronized void removeLine(VertexBuffer vBuff, int lineIdx) {
	/**
	   Store undo state
	*/
	storeUndo(lineIdx);

	vBuff.removeReference(lines[lineIdx].startIdx);

	vBuff.removeReference(lines[lineIdx].endIdx);

	lines[lineIdx].nextEmptyIdx = lines[lastEmptyIdx].nextEmptyIdx;
	lines[lastEmptyIdx].nextEmptyIdx = lineIdx;
	lastEmptyIdx = lineIdx;
	lineCount--;

	/**
	   Store redo state
	*/
	storeRedo(lineIdx);
    }

    /**
       This function does not do any checking on the validity of the
       arguments, therefore, it should be used carefully. It adds a new
       line to the buffer without updating the reference counters in the
       given VertexBuffer.
       @param startIdx Starting index to the VertexBuffer
       @param endIdx Ending index to the VertexBuffer
       @param color Color of the line
       @return The lineIdx of the new line
    */
    public synchronized int directLine(int startIdx, int endIdx, int color, int editorId) {
	/**
	   Store undo state
	*/
	storeUndo(firstEmptyIdx);

	/**
	   Check if EMPTY_LINE reserve needs to be filled
	*/
	if (firstEmptyIdx == lastEmptyIdx) {
	    resize(bufferSize + bufferSize/2 + 1);
	}

	/**
	   Use EMPTY_LINE
	*/
	lines[firstEmptyIdx].startIdx = startIdx;
	lines[firstEmptyIdx].endIdx = endIdx;
	lines[firstEmptyIdx].color = color;
	lines[firstEmptyIdx].editorId = editorId;

	int currentLine = firstEmptyIdx;

	firstEmptyIdx = lines[firstEmptyIdx].nextEmptyIdx;
	lines[currentLine].nextEmptyIdx = -1;
	lineCount++;

	previousLine = currentLine;

	/**
	   Store redo state
	*/
	storeRedo(currentLine);

	return currentLine;
    }

    /**
     * The new line starts at the end vertex of previousLine. That vertex is shared, so it gets one
     * more reference in place of a new vertex.
     */
    public synchronized int lineFromPreviousEnd(VertexBuffer vBuff, Vector3D end, int color) {
	/**
	   Store undo state
	*/
	storeUndo(firstEmptyIdx);

	/**
	   Check if EMPTY_LINE reserve needs to be filled
	*/
	if (firstEmptyIdx == lastEmptyIdx) {
	    resize(bufferSize + bufferSize/2 + 1);
	}

	/**
	   Use EMPTY_LINE
	*/
	lines[firstEmptyIdx].startIdx = lines[previousLine].endIdx;
	vBuff.addReference(lines[firstEmptyIdx].startIdx);

	lines[firstEmptyIdx].endIdx = vBuff.addVectorWithReference(end);

	lines[firstEmptyIdx].color = color;
	lines[firstEmptyIdx].editorId = currentEditorId;

	int currentLine = firstEmptyIdx;

	firstEmptyIdx = lines[firstEmptyIdx].nextEmptyIdx;
	lines[currentLine].nextEmptyIdx = -1;
	lineCount++;

	previousLine = currentLine;

	/**
	   Store redo state
	*/
	storeRedo(currentLine);

	return currentLine;
    }

    /**
     * Same as lineFromPreviousEnd, but the new line shares previousLine's start vertex.
     */
    public synchronized int lineFromPreviousStart(VertexBuffer vBuff, Vector3D end, int color) {
	/**
	   Store undo state
	*/
	storeUndo(firstEmptyIdx);

	/**
	   Check if EMPTY_LINE reserve needs to be filled
	*/
	if (firstEmptyIdx == lastEmptyIdx) {
	    resize(bufferSize + bufferSize/2 + 1);
	}

	/**
	   Use EMPTY_LINE
	*/
	lines[firstEmptyIdx].startIdx = lines[previousLine].startIdx;
	vBuff.addReference(lines[firstEmptyIdx].startIdx);

	lines[firstEmptyIdx].endIdx = vBuff.addVectorWithReference(end);

	lines[firstEmptyIdx].color = color;
	lines[firstEmptyIdx].editorId = currentEditorId;

	int currentLine = firstEmptyIdx;

	firstEmptyIdx = lines[firstEmptyIdx].nextEmptyIdx;
	lines[currentLine].nextEmptyIdx = -1;
	lineCount++;

	previousLine = currentLine;

	/**
	   Store redo state
	*/
	storeRedo(currentLine);

	return currentLine;
    }

    /**
     * linesAtStart bounds the loop because splitLine adds lines and removeLine removes them while
     * the scan runs. The intersection result codes 1-4 come from LineSphereIntersection.
     */
    public synchronized void sphereErase(VertexBuffer vBuff, Vector3D center, float radius) {
	float radiusSqr = radius*radius;
	LineSphereIntersection intersection;

	int i, lineN=0;
	/**
	   Number of lines before erasing; the lines are added and removed while looping
	*/
	int linesAtStart = lineCount;

	for (i=0; lineN<linesAtStart && i<bufferSize; i++) {
	    /**
	       It's a valid line
	    */
	    if (lines[i].nextEmptyIdx < 0) {
		intersection = new LineSphereIntersection(
		    vBuff.vertices[lines[i].startIdx].vec,
		    vBuff.vertices[lines[i].endIdx].vec,
		    center, radiusSqr);

		switch(intersection.getResult()) {
		case 1:
		    /* move the start of the line */
		    changeLineStart(vBuff, i, intersection.getEndPoint());
		    break;
		case 2:
		    /* move the end of the line */
		    changeLineEnd(vBuff, i, intersection.getStartPoint());
		    break;
		case 3:
		    /* the sphere cuts the line in two */
		    splitLine(vBuff, i, intersection.getStartPoint(), intersection.getEndPoint());
		    break;
		case 4:
		    /* the whole line is inside the sphere */
		    removeLine(vBuff, i);
		    break;
		}

		lineN++;
	    }
	}
    }

    /**
       Stores the current state to the undo-buffer
       @param lineIdx The index of the current Line
    */
    void storeUndo(int lineIdx) {
	if (undo != null) {
	    LineBufferUndoCmd cmd = new LineBufferUndoCmd(this);
	    storeState(cmd.state, lineIdx);
	    undo.storeToQueue(cmd);
	}
    }

    /**
       Stores the current state to the redo-buffer
       @param lineIdx The index of the current Line
    */
    void storeRedo(int lineIdx) {
	if (undo != null) {
	    LineBufferRedoCmd cmd = new LineBufferRedoCmd(this);
	    storeState(cmd.state, lineIdx);
	    undo.storeToQueue(cmd);
	}
    }

    public void setUndoBuffer(UndoBuffer undoBuffer) {
	undo = undoBuffer;
    }

    /**
       Stores the current state to the given LineBufferState object.
       @param state The objects where the state is stored to.
       @param lineIdx The index of the current Line
    */
    void storeState(LineBufferState state, int lineIdx) {
	state.index = lineIdx;
	state.line.copy(lines[lineIdx]);
	state.firstEmptyIdx = firstEmptyIdx;
	state.lastEmptyIdx = lastEmptyIdx;
	state.lastEmptyLine.copy(lines[lastEmptyIdx]);
	state.lineCount = lineCount;
	state.bufferSize = bufferSize;
	state.previousLine = previousLine;
    }

    /**
       Restores the state from the given LineBufferState object.
       @param state The objects with the state to be restored.
    */
    public synchronized void restoreState(LineBufferState state) {
	if (state.bufferSize != bufferSize) {
	    resizeDirect(state.bufferSize);
	}
	lines[state.index].copy(state.line);
	firstEmptyIdx = state.firstEmptyIdx;
	lastEmptyIdx = state.lastEmptyIdx;
	lines[state.lastEmptyIdx].copy(state.lastEmptyLine);
	lineCount = state.lineCount;
	previousLine = state.previousLine;
    }

    /**
     * zOffset is added only into the sort key in drawSorted. It does not move the vertices.
     */
    public synchronized void setZOffset(float z) {
	int lineN = 0;

	for (int i=0; lineN<lineCount && i<bufferSize; i++) {
	    /**
	       It's a valid line
	    */
	    if (lines[i].nextEmptyIdx < 0) {
		lines[i].zOffset = z;
		
		lineN++;
	    }
	}
    }

    /**
     * Clips each live line to the range nearZPlane..farZPlane. A line lying entirely outside is
     * removed. A line crossing a plane gets a new vertex on that plane, and the reference to the
     * old end vertex is released. The vertices are not moved in place because other lines may
     * share them.
     */
    public void zClip(VertexBuffer vBuff, float nearZPlane, float farZPlane) {
	int lineN=0;
	int linesAtStart = lineCount;

	for (int i=0; lineN<linesAtStart && i<bufferSize; i++) {
	    /**
	       It's a valid line
	    */
	    if (lines[i].nextEmptyIdx < 0) {
		float startZ, endZ;

		startZ = vBuff.vertices[lines[i].startIdx].vec.z;
		endZ = vBuff.vertices[lines[i].endIdx].vec.z;

		/**
		   If start of the line is behind the camera
		*/
		if (startZ < nearZPlane) {
		    /**
		       If whole line is behind the camera, remove whole line
		    */
		    if (endZ < nearZPlane) {
			vBuff.removeReference(lines[i].startIdx);
			vBuff.removeReference(lines[i].endIdx);
			lines[i].nextEmptyIdx = lines[lastEmptyIdx].nextEmptyIdx;
			lines[lastEmptyIdx].nextEmptyIdx = i;
			lastEmptyIdx = i;
			lineCount--;
		    }
		    /**
		       else the line crossed the camera eye
		    */
		    else {
			Vector3D clippedVec = zClipLine(
			    vBuff.vertices[lines[i].startIdx].vec,
			    vBuff.vertices[lines[i].endIdx].vec,
			    nearZPlane);

			vBuff.removeReference(lines[i].startIdx);
			lines[i].startIdx = vBuff.addVectorWithReference(clippedVec);

			/**
			   If the line is crossing the end plane, clip it there also
			*/
			if (endZ > farZPlane) {
			    clippedVec = zClipLine(
				clippedVec, 
				vBuff.vertices[lines[i].endIdx].vec,
				farZPlane);

			    vBuff.removeReference(lines[i].endIdx);
			    lines[i].endIdx = vBuff.addVectorWithReference(clippedVec);
			}
		    }
		}
		/**
		   else the line starts from the front of the camera eye
		*/
		else if (endZ < nearZPlane) {
		    Vector3D clippedVec = zClipLine(
			vBuff.vertices[lines[i].startIdx].vec,
			vBuff.vertices[lines[i].endIdx].vec,
			nearZPlane);

		    vBuff.removeReference(lines[i].endIdx);
		    lines[i].endIdx = vBuff.addVectorWithReference(clippedVec);

		    /**
		       If the line is crossing the end plane, clip it there also
		    */
		    if (startZ > farZPlane) {
			clippedVec = zClipLine(
			    vBuff.vertices[lines[i].startIdx].vec, 
			    clippedVec,
			    farZPlane);

			vBuff.removeReference(lines[i].startIdx);
			lines[i].startIdx = vBuff.addVectorWithReference(clippedVec);
		    }
		}
		/**
		   Line is totally in front of the camera
		*/
		else {
		    /**
		       Is the whole line invisible (behind the farZPlane)
		    */
		    if (startZ > farZPlane) {
			if (endZ > farZPlane) {
			    vBuff.removeReference(lines[i].startIdx);
			    vBuff.removeReference(lines[i].endIdx);
			    lines[i].nextEmptyIdx = lines[lastEmptyIdx].nextEmptyIdx;
			    lines[lastEmptyIdx].nextEmptyIdx = i;
			    lastEmptyIdx = i;
			    lineCount--;
			}
			/**
			   The line is crossing the invisible area
			*/
			else {
			    Vector3D clippedVec = zClipLine(
				vBuff.vertices[lines[i].startIdx].vec,
				vBuff.vertices[lines[i].endIdx].vec, 
				farZPlane);

			    vBuff.removeReference(lines[i].startIdx);
			    lines[i].startIdx = vBuff.addVectorWithReference(clippedVec);
			}
		    }
		    /**
		       the end of the line is behind the farZPlane
		    */
		    else if (endZ > farZPlane) {
			Vector3D clippedVec = zClipLine(
			    vBuff.vertices[lines[i].startIdx].vec, 
			    vBuff.vertices[lines[i].endIdx].vec,
			    farZPlane);

			vBuff.removeReference(lines[i].endIdx);
			lines[i].endIdx = vBuff.addVectorWithReference(clippedVec);
		    }
		}

		lineN++;
	    }
	}
    }

    /**
     * Same scheme as zClip, applied to the x coordinate.
     */
    public void xClip(VertexBuffer vBuff, float nearXPlane, float farXPlane) {
	int lineN=0;
	int linesAtStart = lineCount;

	for (int i=0; lineN<linesAtStart && i<bufferSize; i++) {
	    /**
	       It's a valid line
	    */
	    if (lines[i].nextEmptyIdx < 0) {
		float startX, endX;

		startX = vBuff.vertices[lines[i].startIdx].vec.x;
		endX = vBuff.vertices[lines[i].endIdx].vec.x;

		/**
		   If start of the line is behind the camera
		*/
		if (startX < nearXPlane) {
		    /**
		       If whole line is behind the camera, remove whole line
		    */
		    if (endX < nearXPlane) {
			vBuff.removeReference(lines[i].startIdx);
			vBuff.removeReference(lines[i].endIdx);
			lines[lastEmptyIdx].nextEmptyIdx = i;
			lastEmptyIdx = i;
			lines[i].nextEmptyIdx = bufferSize+1;
			lineCount--;
		    }
		    /**
		       else the line crossed the camera eye
		    */
		    else {
			Vector3D clippedVec = xClipLine(
			    vBuff.vertices[lines[i].startIdx].vec,
			    vBuff.vertices[lines[i].endIdx].vec,
			    nearXPlane);

			vBuff.removeReference(lines[i].startIdx);
			lines[i].startIdx = vBuff.addVectorWithReference(clippedVec);

			/**
			   If the line is crossing the end plane, clip it there also
			*/
			if (endX > farXPlane) {
			    clippedVec = xClipLine(
				clippedVec, 
				vBuff.vertices[lines[i].endIdx].vec,
				farXPlane);

			    vBuff.removeReference(lines[i].endIdx);
			    lines[i].endIdx = vBuff.addVectorWithReference(clippedVec);
			}
		    }
		}
		/**
		   else the line starts from the front of the camera eye
		*/
		else if (endX < nearXPlane) {
		    Vector3D clippedVec = xClipLine(
			vBuff.vertices[lines[i].startIdx].vec,
			vBuff.vertices[lines[i].endIdx].vec,
			nearXPlane);

		    vBuff.removeReference(lines[i].endIdx);
		    lines[i].endIdx = vBuff.addVectorWithReference(clippedVec);

		    /**
		       If the line is crossing the end plane, clip it there also
		    */
		    if (startX > farXPlane) {
			clippedVec = xClipLine(
			    vBuff.vertices[lines[i].startIdx].vec, 
			    clippedVec,
			    farXPlane);

			vBuff.removeReference(lines[i].startIdx);
			lines[i].startIdx = vBuff.addVectorWithReference(clippedVec);
		    }
		}
		/**
		   Line is totally in front of the camera
		*/
		else {
		    /**
		       Is the whole line invisible (behind the farXPlane)
		    */
		    if (startX > farXPlane) {
			if (endX > farXPlane) {
			    vBuff.removeReference(lines[i].startIdx);
			    vBuff.removeReference(lines[i].endIdx);
			    lines[i].nextEmptyIdx = lines[lastEmptyIdx].nextEmptyIdx;
			    lines[lastEmptyIdx].nextEmptyIdx = i;
			    lastEmptyIdx = i;
			    lineCount--;
			}
			/**
			   The line is crossing the invisible area
			*/
			else {
			    Vector3D clippedVec = xClipLine(
				vBuff.vertices[lines[i].startIdx].vec,
				vBuff.vertices[lines[i].endIdx].vec, 
				farXPlane);

			    vBuff.removeReference(lines[i].startIdx);
			    lines[i].startIdx = vBuff.addVectorWithReference(clippedVec);
			}
		    }
		    /**
		       the end of the line is behind the farXPlane
		    */
		    else if (endX > farXPlane) {
			Vector3D clippedVec = xClipLine(
			    vBuff.vertices[lines[i].startIdx].vec, 
			    vBuff.vertices[lines[i].endIdx].vec,
			    farXPlane);

			vBuff.removeReference(lines[i].endIdx);
			lines[i].endIdx = vBuff.addVectorWithReference(clippedVec);
		    }
		}

		lineN++;
	    }
	}
    }

    /**
     * Same scheme as zClip, applied to the y coordinate.
     */
    public void yClip(VertexBuffer vBuff, float nearYPlane, float farYPlane) {
	int lineN=0;
	int linesAtStart = lineCount;

	for (int i=0; lineN<linesAtStart && i<bufferSize; i++) {
	    /**
	       It's a valid line
	    */
	    if (lines[i].nextEmptyIdx < 0) {
		float startY, endY;

		startY = vBuff.vertices[lines[i].startIdx].vec.y;
		endY = vBuff.vertices[lines[i].endIdx].vec.y;

		/**
		   If start of the line is behind the camera
		*/
		if (startY < nearYPlane) {
		    /**
		       If whole line is behind the camera, remove whole line
		    */
		    if (endY < nearYPlane) {
			vBuff.removeReference(lines[i].startIdx);
			vBuff.removeReference(lines[i].endIdx);
			lines[i].nextEmptyIdx = lines[lastEmptyIdx].nextEmptyIdx;
			lines[lastEmptyIdx].nextEmptyIdx = i;
			lastEmptyIdx = i;
			lineCount--;
		    }
		    /**
		       else the line crossed the camera eye
		    */
		    else {
			Vector3D clippedVec = yClipLine(
			    vBuff.vertices[lines[i].startIdx].vec,
			    vBuff.vertices[lines[i].endIdx].vec,
			    nearYPlane);

			vBuff.removeReference(lines[i].startIdx);
			lines[i].startIdx = vBuff.addVectorWithReference(clippedVec);

			/**
			   If the line is crossing the end plane, clip it there also
			*/
			if (endY > farYPlane) {
			    clippedVec = yClipLine(
				clippedVec, 
				vBuff.vertices[lines[i].endIdx].vec,
				farYPlane);

			    vBuff.removeReference(lines[i].endIdx);
			    lines[i].endIdx = vBuff.addVectorWithReference(clippedVec);
			}
		    }
		}
		/**
		   else the line starts from the front of the camera eye
		*/
		else if (endY < nearYPlane) {
		    Vector3D clippedVec = yClipLine(
			vBuff.vertices[lines[i].startIdx].vec,
			vBuff.vertices[lines[i].endIdx].vec,
			nearYPlane);

		    vBuff.removeReference(lines[i].endIdx);
		    lines[i].endIdx = vBuff.addVectorWithReference(clippedVec);

		    /**
		       If the line is crossing the end plane, clip it there also
		    */
		    if (startY > farYPlane) {
			clippedVec = yClipLine(
			    vBuff.vertices[lines[i].startIdx].vec, 
			    clippedVec,
			    farYPlane);

			vBuff.removeReference(lines[i].startIdx);
			lines[i].startIdx = vBuff.addVectorWithReference(clippedVec);
		    }
		}
		/**
		   Line is totally in front of the camera
		*/
		else {
		    /**
		       Is the whole line invisible (behind the farYPlane)
		    */
		    if (startY > farYPlane) {
			if (endY > farYPlane) {
			    vBuff.removeReference(lines[i].startIdx);
			    vBuff.removeReference(lines[i].endIdx);
			    lines[i].nextEmptyIdx = lines[lastEmptyIdx].nextEmptyIdx;
			    lines[lastEmptyIdx].nextEmptyIdx = i;
			    lastEmptyIdx = i;
			    lineCount--;
			}
			/**
			   The line is crossing the invisible area
			*/
			else {
			    Vector3D clippedVec = yClipLine(
				vBuff.vertices[lines[i].startIdx].vec,
				vBuff.vertices[lines[i].endIdx].vec, 
				farYPlane);

			    vBuff.removeReference(lines[i].startIdx);
			    lines[i].startIdx = vBuff.addVectorWithReference(clippedVec);
			}
		    }
		    /**
		       the end of the line is behind the farYPlane
		    */
		    else if (endY > farYPlane) {
			Vector3D clippedVec = yClipLine(
			    vBuff.vertices[lines[i].startIdx].vec, 
			    vBuff.vertices[lines[i].endIdx].vec,
			    farYPlane);

			vBuff.removeReference(lines[i].endIdx);
			lines[i].endIdx = vBuff.addVectorWithReference(clippedVec);
		    }
		}

		lineN++;
	    }
	}
    }

    /**
     * Linear interpolation to the point where the line meets z == Z. For example, start (0,0,0),
     * end (10,0,10) and Z = 5 give ratio = 5 / -10 = -0.5 and x = -10 * -0.5 + 0 = 5. The callers
     * only pass lines whose ends lie on opposite sides of Z, so the divisor is not zero.
     */
    Vector3D zClipLine(Vector3D startVec, Vector3D endVec, float Z) {
	Vector3D newVec = new Vector3D();

	float ratio = (Z - startVec.z) / (startVec.z - endVec.z);

	newVec.x = (startVec.x - endVec.x) * ratio + startVec.x;
	newVec.y = (startVec.y - endVec.y) * ratio + startVec.y;

	/**
	   Accuracy may be lost if cheating this way.
	   But we need to be sure the line is clipped exactly by
	   the nearPlane or the drawing wont be correct.
	*/
	newVec.z = Z;

	return newVec;
    }

    Vector3D xClipLine(Vector3D startVec, Vector3D endVec, float X) {
	Vector3D newVec = new Vector3D();

	float ratio = (X - startVec.x) / (startVec.x - endVec.x);

	/**
	   Accuracy may be lost if cheating this way.
	   But we need to be sure the line is clipped exactly by
	   the nearPlane or the drawing wont be correct.
	*/
	newVec.x = X;

	newVec.y = (startVec.y - endVec.y) * ratio + startVec.y;
	newVec.z = (startVec.z - endVec.z) * ratio + startVec.z;

	return newVec;
    }

    Vector3D yClipLine(Vector3D startVec, Vector3D endVec, float Y) {
	Vector3D newVec = new Vector3D();

	float ratio = (Y - startVec.y) / (startVec.y - endVec.y);

	newVec.x = (startVec.x - endVec.x) * ratio + startVec.x;

	/**
	   Accuracy may be lost if cheating this way.
	   But we need to be sure the line is clipped exactly by
	   the nearPlane or the drawing wont be correct.
	*/
	newVec.y = Y;

	newVec.z = (startVec.z - endVec.z) * ratio + startVec.z;

	return newVec;
    }

    /**
     * Bucket sort by depth. nextEmptyIdx of each live line is borrowed as the link inside its
     * bucket, and it is set back to -1 after drawing. While this method runs, the free chain and
     * "live" tests must not be used on those slots.
     */
    public synchronized void drawSorted(VertexBuffer vBuff, Graphics g, int steps, float minZ, float maxZ) {
	int lineN, Z, i;
	float Zstep;

	/**
	   If the sortArray is smaller than the current Z-buffer, we
	   need to make the sortArray bigger.
	*/
	if (sortArraySize < steps) {
	    sortArray = new int[steps];
	    sortArraySize = steps;
	}

	// steps buckets span minZ..maxZ inclusive. For example, minZ 0, maxZ 100 and steps 11 give
	// Zstep 10.
	Zstep = (maxZ - minZ) / (steps-1);

	/**
	   Reset the Z-buffer
	*/
	for (i=0; i<steps; i++) {
	    sortArray[i] = -1;
	}

	lineN = 0;
	for (i=0; lineN<lineCount && i<bufferSize; i++) {
	    /**
	       It's a valid line
	    */
	    if (lines[i].nextEmptyIdx < 0) {
		// Bucket = (midpoint z plus half of zOffset - minZ) / Zstep, truncated. For example, z
		// values 20 and 40 with offset 0 give (30 - 0) / 10 = bucket 3. The caller must keep this
		// inside 0..steps-1.
		Z = (int)(
		    ((vBuff.vertices[lines[i].startIdx].vec.z
		      + vBuff.vertices[lines[i].endIdx].vec.z +
		      lines[i].zOffset) / 2 - minZ) / Zstep);

		lines[i].nextEmptyIdx = sortArray[Z];
		sortArray[Z] = i;

		lineN++;
	    }
	}

	// Forces setColor on the first drawLine call of this frame.
	prevColor = -1;

	// Buckets are drawn from the highest z down, so nearer lines (lower z) are painted last and
	// end up on top.
	for (i=steps-1; i>=0; i--) {
	    int nextLine = sortArray[i];

	    while (nextLine >= 0) {
		drawLine(
		    g,
		    vBuff.vertices[lines[nextLine].startIdx].vec,
		    vBuff.vertices[lines[nextLine].endIdx].vec,
		    lines[nextLine].color);

		int prev = nextLine;
		nextLine = lines[nextLine].nextEmptyIdx;
		/**
		   Reset the z-buffer
		*/
		lines[prev].nextEmptyIdx = -1;
	    }
	}
    }

    public synchronized void drawSortedHistory(VertexBuffer vBuff, Graphics g, int steps, float minZ, float maxZ, EditingHistory history) {
	int lineN, Z, i, color;
	float Zstep;

	/**
	   If the sortArray is smaller than the current Z-buffer, we
	   need to make the sortArray bigger.
	*/
	if (sortArraySize < steps) {
	    sortArray = new int[steps];
	    sortArraySize = steps;
	}

	Zstep = (maxZ - minZ) / (steps-1);

	/**
	   Reset the Z-buffer
	*/
	for (i=0; i<steps; i++) {
	    sortArray[i] = -1;
	}

	lineN = 0;
	for (i=0; lineN<lineCount && i<bufferSize; i++) {
	    /**
	       It's a valid line
	    */
	    if (lines[i].nextEmptyIdx < 0) {
		Z = (int)(
		    ((vBuff.vertices[lines[i].startIdx].vec.z
		      + vBuff.vertices[lines[i].endIdx].vec.z +
		      lines[i].zOffset) / 2 - minZ) / Zstep);

		lines[i].nextEmptyIdx = sortArray[Z];
		sortArray[Z] = i;

		lineN++;
	    }
	}

	prevColor = -1;

	for (i=steps-1; i>=0; i--) {
	    int nextLine = sortArray[i];

	    while (nextLine >= 0) {
		/**
		   Take the color from the editor's history entry, if the line has one
		*/
		if (lines[nextLine].editorId >= 0) {
		    color = history.getEntry(lines[nextLine].editorId).getColor();
		} else {
		    color = lines[nextLine].color;
		}

		drawLine(
		    g,
		    vBuff.vertices[lines[nextLine].startIdx].vec,
		    vBuff.vertices[lines[nextLine].endIdx].vec,
		    color);

		int prev = nextLine;
		nextLine = lines[nextLine].nextEmptyIdx;
		/**
		   Reset the z-buffer
		*/
		lines[prev].nextEmptyIdx = -1;
	    }
	}
    }

    public synchronized void drawUnsorted(VertexBuffer vBuff, Graphics g) {
	int lineN = 0, i;

	for (i=0; lineN<lineCount && i<bufferSize; i++) {
	    /**
	       It's a valid line
	    */
	    if (lines[i].nextEmptyIdx < 0) {
		drawLine(
		    g,
		    vBuff.vertices[lines[i].startIdx].vec,
		    vBuff.vertices[lines[i].endIdx].vec,
		    lines[i].color);

		lineN++;
	    }
	}
    }

    /**
     * Only x and y are used; the vertices are taken to be in screen coordinates already. Fractions
     * are truncated.
     */
    void drawLine(Graphics g, Vector3D v1, Vector3D v2, int color) {
	if (prevColor != color) {
	    g.setColor( new Color(color) );
	    prevColor = color;
	}
	g.drawLine((int)v1.x, (int)v1.y, (int)v2.x, (int)v2.y);
    }
    
    synchronized void print(VertexBuffer vBuff) {
	int lineN = 0, i;

	for (i=0; lineN<lineCount && i<bufferSize; i++) {
	    /**
	       It's a valid line
	    */
	    if (lines[i].nextEmptyIdx < 0) {
		vBuff.vertices[lines[i].startIdx].vec.print();
		vBuff.vertices[lines[i].endIdx].vec.print();
		
		lineN++;
	    }
	}
    }

    public synchronized void print() {
	System.out.println("bufferSize: " + bufferSize);
	System.out.println("lineCount: " + lineCount);
	System.out.println("firstEmptyIdx: " + firstEmptyIdx);
	System.out.println("lastEmptyIdx: " + lastEmptyIdx);

	int lineN = 0, i;

	for (i=0; lineN<lineCount && i<bufferSize; i++) {
	    /**
	       It's a valid line
	    */
	    if (lines[i].nextEmptyIdx < 0) {
		lines[i].print();

		lineN++;
	    }
	}
    }

    /**
     * Blends each line's colour toward white with distance and overwrites the stored colour. Z =
     * (maxZ - midpoint z) * 255 / (maxZ - minZ), so a line at maxZ gets Z 0 and becomes pure
     * white. A line at minZ gets Z 255 and keeps its colour. Each channel becomes c * Z / 255 +
     * (255 - Z). Calling this twice blends twice.
     */
    public synchronized void makeFog(VertexBuffer vBuff, float minZ, float maxZ) {
	int lineN = 0, red, green, blue, Z, bright, color;

	Z = 0;

	float multi = 255.0f / (maxZ - minZ);

	int i;

	for (i=0; lineN<lineCount && i<bufferSize; i++) {
	    /**
	       It's a valid line
	    */
	    if (lines[i].nextEmptyIdx < 0) {
		Z = (int)(
		    (maxZ - (vBuff.vertices[lines[i].startIdx].vec.z
			     + vBuff.vertices[lines[i].endIdx].vec.z) / 2)
		    * multi);

		bright = 255 - Z;

		red = (lines[i].color & 0xff0000) >> 16;
		green = (lines[i].color & 0xff00) >> 8;
		blue = lines[i].color & 0xff;

		/**
		   Color multiplied by (255 - distance)
		*/
		red *= Z;
		// x*Z + 128, plus itself >> 8, then >> 8, divides by 255 with rounding without a division.
		// For example, 255 * 255 = 65025, +128 = 65153, +254 = 65407, >>8 = 255.
		red += 128;
		red += red >> 8;
		red >>= 8;
		/**
		   plus normal bright color multiplied by distance
		*/
		red += bright;
		red <<= 16;
		
		/**
		   Color multiplied by (255 - distance)
		*/
		green *= Z;
		green += 128;
		green += green >> 8;
		green >>= 8;
		/**
		   plus normal bright color multiplied by distance
		*/
		green += bright;
		green <<= 8;
		
		/**
		   Color multiplied by (255 - distance)
		*/
		blue *= Z;
		blue += 128;
		blue += blue >> 8;
		blue >>= 8;
		/**
		   plus normal bright color multiplied by distance
		*/
		blue += bright;
		
		color = red | green | blue;

		lines[i].color = color;

		lineN++;
	    }
	}
    }

    /**
     * vBuff.compress() returns a table mapping old vertex indices to new ones. The live lines are
     * remapped first and then packed to the front of the array. Line indices held outside this
     * buffer, including previousLine, are no longer valid after this.
     */
    public synchronized void compress(VertexBuffer vBuff) {
	int i, lineN = 0;

	/**
	   Make the mapping of the old references to the new ones
	*/
	int[] refTable = vBuff.compress();

	/**
	   Update references
	*/
	for (i=0; lineN<lineCount && i<bufferSize; i++) {
	    /**
	       It's a valid line
	    */
	    if (lines[i].nextEmptyIdx < 0) {
		lines[i].startIdx = refTable[lines[i].startIdx];
		lines[i].endIdx = refTable[lines[i].endIdx];
		
		lineN++;
	    }
	}

	int nextEmpty=0;

	/**
	   Compress the Line[] array
	*/
	for (i=0; i<bufferSize; i++) {
	    /**
	       Check if it's a valid line
	    */
	    if (lines[i].nextEmptyIdx < 0) {
		/**
		   Check if an empty space is available
		*/
		if (i > nextEmpty) {
		    lines[nextEmpty].copy(lines[i]);
		    /**
		       Mark this line as empty
		    */
		    lines[i].nextEmptyIdx = 0;
		}
		nextEmpty++;
	    }
	}

	/**
	   Update state variables
	*/
	firstEmptyIdx = nextEmpty;
	lastEmptyIdx = bufferSize-1;

	/**
	   Mark the remaining empty lines
	*/
	for (i=firstEmptyIdx; i<bufferSize; i++) {
	    lines[i].nextEmptyIdx = i+1;
	}
    }

    /**
     * The output order is array index order. This is the same order used by the VRML methods, so
     * their entries line up with each other.
     */
    public synchronized String serialize() {
	String line = new String();
	int lineN=0, i;
	
	for (i=0; lineN<lineCount && i<bufferSize; i++) {
	    /**
	       It's a valid line
	    */
	    if (lines[i].nextEmptyIdx < 0) {
		line += lines[i].serialize();
		
		lineN++;
	    }	    
	}
	
	line += "\n";

	return line;
    }

    public synchronized String getVRMLcolors(int indent) {
	String tabs = new String();
	for (int i=0; i<indent; i++) tabs += "\t";

	String s = new String();

	s += tabs
	    + "color Color {\n"
	    + tabs
	    + "\tcolor [\n";

	int lineN=0, i;
	for (i=0; lineN<lineCount && i<bufferSize; i++) {
	    /**
	       It's a valid line
	    */
	    if (lines[i].nextEmptyIdx < 0) {
		s += tabs
		    + "\t\t"
		    + lines[i].getVRMLcolor() + ",\n";
			
		lineN++;
	    }	    
	}
	
	return s += tabs
	    + "\t\t]\n"
	    + tabs 
	    + "}\n";
    }

    /**
     * Colours are listed in the same index order as getVRMLlines, so the n-th colour belongs to
     * the n-th line. Each line's editorId must name an entry in history.
     */
    public synchronized String getHistoryVRMLcolors(int indent, EditingHistory history) {
	String tabs = new String();
	for (int i=0; i<indent; i++) tabs += "\t";

	String s = new String();

	s += tabs
	    + "color Color {\n"
	    + tabs
	    + "\tcolor [\n";

	int lineN=0, i;
	EditingHistoryEntry entry;
	for (i=0; lineN<lineCount && i<bufferSize; i++) {
	    /**
	       It's a valid line
	    */
	    if (lines[i].nextEmptyIdx < 0) {
		entry = history.getEntry(lines[i].editorId);
		s += tabs
		    + "\t\t"
		    + entry.getVRMLcolor() + ",\n";
			
		lineN++;
	    }	    
	}
	
	return s += tabs
	    + "\t\t]\n"
	    + tabs 
	    + "}\n";
    }

    public synchronized String getVRMLlines(int indent) {
	String tabs = new String();
	for (int i=0; i<indent; i++) tabs += "\t";

	String s = new String();

	s += tabs 
	    + "coordIndex [\n";
	
	int lineN=0, i;
	for (i=0; lineN<lineCount && i<bufferSize; i++) {
	    /**
	       It's a valid line
	    */
	    if (lines[i].nextEmptyIdx < 0) {
		s += tabs
		    + "\t"
		    + lines[i].getVRMLline() + "\n";
		
		lineN++;
	    }	    
	}
	
	return s += tabs 
	    + "\t]\n";
    }

}
