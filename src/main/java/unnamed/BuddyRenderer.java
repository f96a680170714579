/*
 * Callbacks a list uses to size, draw and open each item.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public interface BuddyRenderer {
	int getItemWidth(int availableWidth);
	int getItemHeight();
	
	void paintItem(Graphics g, Object item, boolean selected);
	
	void openItem(Object item);
}
