/*
 * Redoes a vertex buffer change by restoring the snapshot recorded after it.
 */
package v3d.editor;

class VertexBufferRedoCmd extends UndoBufferCommand {
	VertexBufferState state = new VertexBufferState();
	VertexBuffer buffer;
	
	VertexBufferRedoCmd(VertexBuffer vb) {
		buffer = vb;
	}
	
	public void redo() { 
		buffer.restoreState(state);
	}
}
