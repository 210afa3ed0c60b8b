/*
 * Undo step that hands its stored LineBufferState back to its LineBuffer through restoreState.
 */
package v3d.editor;

class LineBufferUndoCmd extends UndoBufferCommand {
	LineBufferState state;
	LineBuffer buffer;

	LineBufferUndoCmd (LineBuffer buffer) {
		state = new LineBufferState();
		this.buffer = buffer;
	};

	public void undo () {
		buffer.restoreState(state);
	};
}
