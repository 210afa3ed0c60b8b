/*
 * Undoes a vertex buffer change by restoring the snapshot recorded before it.
 */
package v3d.editor;

class VertexBufferUndoCmd extends UndoBufferCommand {
	VertexBufferState state = new VertexBufferState();
	VertexBuffer buffer;
	
	VertexBufferUndoCmd(VertexBuffer vb) {
		buffer = vb;
	}
	
	public void undo() { 
		buffer.restoreState(state);
	}
}
