/*
 * Pairs a position with the integers nextEmptyIdx and refCount; copying gives the copy its own
 * Vector3D, so moving one vertex never moves the other.
 */
package v3d.editor;

class Vertex {

	//* Data

	public Vector3D vec;
	public int nextEmptyIdx;
	public int refCount;

	//* Construction

	Vertex() {
		vec=new Vector3D();
	}

	Vertex(Vertex v) {
		copy(v);
	}

	//* Methods

	public void copy(Vertex v) {
		vec=new Vector3D(v.vec);
		nextEmptyIdx=v.nextEmptyIdx;
		refCount=v.refCount;
	}

	public void print() {
		vec.print();
		System.out.println("nextEmpty: "+nextEmptyIdx+" refCount: "+refCount);
	}

}
