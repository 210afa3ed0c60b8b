/*
 * Opens a query popup and holds the calling thread, checking every 50 ms, until notifyQuery stores
 * an answer.
 */
package v3d.editor;

import java.awt.Frame;

 /**
 * Class used to spawn queries from user interface callbacks.
 *
 */     

class QuerySpawner implements QueryListener {
    int result; 


    public int doQuery(String title, String question, String b1, String b2, String b3) {
        Frame f = new Frame();
        // −1 means no answer yet and ends the wait loop only when replaced.
        result = -1;
        new QueryPopup(f, title, question, b1, b2, b3, this);

        // Polling for result 
        while(result == -1) {
            try {
                Thread.sleep(50);
	    } catch(InterruptedException e) {
	    }
        }

        f.dispose();

        return result;
    }

    public void notifyQuery(int res) {
        result = res;
    }
}
