package v3d.editor;

 /**
 * Interface used to signal query results from user interface callbacks.
 *
 */
     

interface QueryListener {
    /**
     * res is 1, 2 or 3 for the first, second or third button of a QueryPopup.
     */
    void notifyQuery(int res);
}
