package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Rendering adapter used by {@link ItemListCanvas} to size and paint rows.
 * <p>
 * Implementations receive keyboard activation through
 * {@link #onItemSelected(Object)}.
 * </p>
 *
 * @see ItemListCanvas
 */
public interface ItemRenderer {
	/**
	 * Returns the drawable width for a row.
	 *
	 * @param availableWidth horizontal width available inside the list
	 *                       viewport.
	 * @return preferred row width in pixels.
	 */
	public int getItemWidth(int availableWidth);

	/**
	 * Returns the row height for the supplied item.
	 *
	 * @param item item model bound to the row.
	 * @return row height in pixels.
	 */
	public int getItemHeight(Object item);

	/**
	 * Paints a model item into the provided graphics context.
	 *
	 * @param g graphics context for the current row.
	 * @param item item model to render.
	 * @param isSelected {@code true} when this row is currently selected.
	 */
	public void paintItem(Graphics g, Object item, boolean isSelected);

	/**
	 * Handles activation (keyboard fire) for a selected row.
	 *
	 * @param selectedItem selected item model.
	 */
	public void onItemSelected(Object selectedItem);
}
