/*
 * Base undo step whose undo and redo do nothing; subclasses override both.
 */
package v3d.editor;

class UndoBufferCommand {

	public void undo() {}
	
	public void redo() {}
	
}
