/*
 * Single callback that receives an object once a clip is done.
 */
package unnamed;

public interface ClipListener {
	public void onClipDone(Object clipDone);
}
