/*
 * Snapshot of LineBuffer bookkeeping; both Line fields are allocated up front.
 */
package v3d.editor;

class LineBufferState {
	int index;
	Line line;
	int firstEmptyIdx;
	int lastEmptyIdx;
	Line lastEmptyLine;
	int lineCount;
	int bufferSize;
	int previousLine;

	LineBufferState () {
		line = new Line();
		lastEmptyLine = new Line();
	};
}
