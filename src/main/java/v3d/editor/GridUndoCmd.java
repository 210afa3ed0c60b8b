/*
 * Undo entry that restores a grid from its before-change snapshot.
 */
package v3d.editor;

class GridUndoCmd extends UndoBufferCommand
{
	GridState state;
	Grid grid;
	
	GridUndoCmd(Grid g)
	{
		state = new GridState();
		grid = g;
	}
	
	public void undo()
	{
		grid.restoreState(state);
	}
}
