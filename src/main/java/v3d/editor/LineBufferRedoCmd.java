/*
 * Redo step that hands its stored LineBufferState back to its LineBuffer through restoreState.
 */
package v3d.editor;

class LineBufferRedoCmd extends UndoBufferCommand {
	LineBufferState state;
	LineBuffer buffer;

	LineBufferRedoCmd (LineBuffer buffer) {
		state = new LineBufferState();
		this.buffer = buffer;
	};

	public void redo () {
		buffer.restoreState(state);
	};
}
