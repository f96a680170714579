/*
 * Callback that hands a single result object back to a listener.
 */
package unnamed;

public interface CategoryCallback {
    public void onResult(Object obj);
}
