/*
 * Keeps the last maxCmds undoable steps in a ring of UndoQueues. Positions count from the oldest
 * step, whose slot is firstQueueIndex; currentQueue is the last applied step (-1 for none),
 * lastQueue the newest that redo can reach.
 */
package v3d.editor;

class UndoBuffer {

	UndoQueue[] queues;
	int queueArraySize;
	int firstQueueIndex;
	int lastQueue;
	int currentQueue;
	int currentQueueIndex;
	int queueOpenCount;

	UndoBuffer(int maxCmds) {
		queues=new UndoQueue[maxCmds];
		for (int i=0;i<maxCmds;i++) queues[i]=new UndoQueue();
		firstQueueIndex=0;
		lastQueue=-1;
		currentQueue=-1;
		queueArraySize=maxCmds;
		queueOpenCount=0;
	}
	
	public void openQueue() {
		if (queueOpenCount>0) {
			queueOpenCount++;
			return;
		} 
		// Only the outermost open starts a step, dropping any redo steps. When full, the oldest
		// goes: with maxCmds 3, a fourth open keeps currentQueue 2, moves firstQueueIndex to 1 and
		// reuses slot 0.
		currentQueue++;
		if (currentQueue>=queueArraySize) {
			currentQueue=queueArraySize-1;
			firstQueueIndex++;
			firstQueueIndex%=queueArraySize;
		}
		lastQueue=currentQueue;
		currentQueueIndex=(firstQueueIndex+currentQueue)%queueArraySize;
		queues[currentQueueIndex].clear();
		queueOpenCount=1;
	}
	
	public void closeQueue() {
		if (queueOpenCount>0) queueOpenCount--;
	}

	public void storeToQueue(UndoBufferCommand cmd) {
		queues[currentQueueIndex].add(cmd);
	}

	public void undo() {
		// Refused while a step is open.
		if ((queueOpenCount>0)||(currentQueue<0)) return;
		queues[currentQueueIndex].undo();
		currentQueue--;
		// currentQueue may now be -1; adding queueArraySize keeps the slot index from going negative.
		currentQueueIndex=(firstQueueIndex+currentQueue+queueArraySize)%queueArraySize;
	}
	
	public void redo() {
		if ((queueOpenCount>0)||(currentQueue>=lastQueue)) return;
		currentQueue++;
		currentQueueIndex=(firstQueueIndex+currentQueue)%queueArraySize;
		queues[currentQueueIndex].redo();
	}

	public void clear() {
		firstQueueIndex=0;
		lastQueue=-1;
		currentQueue=-1;
		queueOpenCount=0;
	}
	
}
