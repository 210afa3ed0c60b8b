/*
 * Redo entry that restores a grid from its after-change snapshot.
 */
package v3d.editor;

class GridRedoCmd extends UndoBufferCommand
{
	GridState state;
	Grid grid;
	
	GridRedoCmd(Grid g)
	{
		state = new GridState();
		grid = g;
	}
	
	public void redo()
	{
		grid.restoreState(state);
	}
}
