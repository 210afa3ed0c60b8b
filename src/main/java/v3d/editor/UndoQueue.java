/*
 * Holds the commands of one undoable step; undo runs them newest first, so each is reversed on the
 * state its successors left, and redo runs them oldest first.
 */
package v3d.editor;

import java.util.Vector;

class UndoQueue {

	Vector queue;

	UndoQueue() {
		queue=new Vector();
	}

	public void add(UndoBufferCommand cmd) {
		queue.addElement(cmd);
	}
	
	public void undo() {
		for (int i=(queue.size()-1);i>=0;i--) ((UndoBufferCommand)queue.elementAt(i)).undo();
	}

	public void redo() {
		int queueSize=queue.size();
		for (int i=0;i<queueSize;i++) ((UndoBufferCommand)queue.elementAt(i)).redo();
	}

	public void clear() {
		queue.removeAllElements();
	}

}
