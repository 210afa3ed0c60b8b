/*
 * Snapshot of a grid's transform, bend coefficients and cell spacing.
 */
package v3d.editor;

class GridState
{
	Matrix4x4 transform;
	float xBend, zBend;
	float cellSize;
	
	GridState()
	{
		transform = new Matrix4x4();
	}
}
