/*
 * Snapshot of one vertex slot, the tail slot and the free-list counters.
 */
package v3d.editor;

class VertexBufferState {
	int			index;
	Vertex		vertex = new Vertex();
	int			firstEmptyIdx;
	int			lastEmptyIdx;
	Vertex		lastEmptyVertex = new Vertex();
	int			vertexCount;
	int			bufferSize;
}
