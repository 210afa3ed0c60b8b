/*
 * Pairs two 3D endpoints, both allocated when the segment is constructed.
 */
package v3d.editor;

class LineSegment {
	public Vector3D start;
	public Vector3D end;

	LineSegment () {
		start = new Vector3D();
		end = new Vector3D();
	};
}
