/*
 * Supplies the main screen's tiled layers one at a time, or adds all of them to a LayerManager at
 * once. Each getter and addLayers may fail with an IOException, such as when loading the layers'
 * images.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.TiledLayer;

/**
 * Layers of the main screen, for the wide (MainScreenLayers) or the narrow (TitleLayers) layout.
 */
public interface LayerProvider
{
    TiledLayer getLogoLayer() throws IOException;
    TiledLayer getMoreLayer() throws IOException;
    TiledLayer getCreateLayer() throws IOException;
    TiledLayer getShareLayer() throws IOException;
    TiledLayer getPreviousLayer() throws IOException;
    TiledLayer getSetLayer() throws IOException;
    TiledLayer getNextLayer() throws IOException;
    TiledLayer getTitleLayer() throws IOException;
    TiledLayer getPlayLayer() throws IOException;

    void addLayers(LayerManager layerManager) throws IOException;
}
