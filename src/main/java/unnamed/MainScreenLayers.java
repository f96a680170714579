/*
 * Builds the main screen's layers from images under /imgs and places them in a LayerManager. Each
 * image and each layer is created on first request and kept in its field, so later calls return
 * the same objects. Every layer is a 1x1 TiledLayer whose only cell shows one tile of its image.
 * addLayers fetches every layer, gives it a fixed position, makes it visible and appends it. An
 * IOException from an image load passes straight out and leaves that field null, so the next call
 * tries the load again.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Layer;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.TiledLayer;

/**
 * Lazily loaded layers of the main screen: the title background,
 * the logo and the button images.
 */
public final class MainScreenLayers implements LayerProvider {
    private Image titleBackground;
    private Image logoIcon;
    private Image setIcon;
    private Image previousIcon;
    private Image createIcon;
    private Image moreIcon;
    private Image shareIcon;
    private Image playIcon;
    private Image nextIcon;

    private TiledLayer titleLayer;
    private TiledLayer logoLayer;
    private TiledLayer setLayer;
    private TiledLayer previousLayer;
    private TiledLayer createLayer;
    private TiledLayer moreLayer;
    private TiledLayer shareLayer;
    private TiledLayer playLayer;
    private TiledLayer nextLayer;

    /**
     * Every image getter follows this pattern: Image.createImage reads the resource once, and the
     * stored image is reused afterwards.
     */
    private Image getCreateIcon() throws IOException {
        if (createIcon == null) {
            createIcon = Image.createImage("/imgs/create.png");
        }

        return createIcon;
    }

    private Image getMoreIcon() throws IOException {
        if (moreIcon == null) {
            moreIcon = Image.createImage("/imgs/more.png");
        }

        return moreIcon;
    }

    private Image getNextIcon() throws IOException {
        if (nextIcon == null) {
            nextIcon = Image.createImage("/imgs/next.png");
        }

        return nextIcon;
    }

    public final TiledLayer getNextLayer() throws IOException {
        if (nextLayer == null) {
            // The TiledLayer constructor splits the image into 86x34 frames, so the image width
            // and height must be whole multiples of those or it throws IllegalArgumentException.
            nextLayer = new TiledLayer(1, 1, getNextIcon(), 86, 34);

            // Tile indices start at 1 and count frames left to right, then top to bottom. Index 4
            // is the fourth frame, so in a single-row image it starts at x = 3 * 86 = 258. The
            // image needs at least four frames, or setCell throws.
            int [][]tiles = {{4}};
            int r, c;

            // Both loops run exactly once and set the only cell, (0, 0).
            for (r = 0; r < 1; ++r) {
                for (c = 0; c < 1; ++c) {
                    nextLayer.setCell(0, 0, tiles[0][0]);
                }
            }
        }

        return nextLayer;
    }

    private Image getPlayIcon() throws IOException {
        if (playIcon == null) {
            playIcon = Image.createImage("/imgs/play.png");
        }

        return playIcon;
    }

    public final TiledLayer getPlayLayer() throws IOException {
        if (playLayer == null) {
            playLayer = new TiledLayer(1, 1, getPlayIcon(), 95, 84);

            int [][]tiles = {{4}};
            int r, c;

            for (r = 0; r < 1; ++r) {
                for (c = 0; c < 1; ++c) {
                    playLayer.setCell(0, 0, tiles[0][0]);
                }
            }
        }

        return playLayer;
    }

    private Image getPreviousIcon() throws IOException {
        if (previousIcon == null) {
            previousIcon = Image.createImage("/imgs/previous.png");
        }

        return previousIcon;
    }

    public final TiledLayer getPreviousLayer() throws IOException {
        if (previousLayer == null) {
            previousLayer = new TiledLayer(1, 1, getPreviousIcon(), 86, 34);

            int [][]tiles = {{4}};
            int r, c;

            for (r = 0; r < 1; ++r) {
                for (c = 0; c < 1; ++c) {
                    previousLayer.setCell(0, 0, tiles[0][0]);
                }
            }
        }

        return previousLayer;
    }

    private Image getSetIcon() throws IOException {
        if (setIcon == null) {
            setIcon = Image.createImage("/imgs/set.png");
        }

        return setIcon;
    }

    public final TiledLayer getSetLayer() throws IOException {
        if (setLayer == null) {
            setLayer = new TiledLayer(1, 1, getSetIcon(), 68, 34);

            int [][]tiles = {{4}};
            int r, c;

            for (r = 0; r < 1; ++r) {
                for (c = 0; c < 1; ++c) {
                    setLayer.setCell(0, 0, tiles[0][0]);
                }
            }
        }

        return setLayer;
    }

    private Image getShareIcon() throws IOException {
        if (shareIcon == null) {
            shareIcon = Image.createImage("/imgs/share.png");
        }

        return shareIcon;
    }

    public final TiledLayer getShareLayer() throws IOException {
        if (shareLayer == null) {
            shareLayer = new TiledLayer(1, 1, getShareIcon(), 86, 54);

            int [][]tiles = {{4}};
            int r, c;

            for (r = 0; r < 1; ++r) {
                for (c = 0; c < 1; ++c) {
                    shareLayer.setCell(0, 0, tiles[0][0]);
                }
            }
        }

        return shareLayer;
    }

    private Image getTitleBackground() throws IOException {
        if (titleBackground == null) {
            titleBackground = Image.createImage("/imgs/titlebg.png");
        }

        return titleBackground;
    }

    /**
     * LayerManager draws earlier-appended layers in front, so the title is frontmost and next is
     * drawn behind all the others. The append order below decides overlap, not the order of the
     * getters in the file.
     */
    public final void addLayers(LayerManager lm) throws IOException {
        Layer l;

        l = getTitleLayer();
        l.setPosition(17, 129);
        l.setVisible(true);
        lm.append(l);

        // The buttons form two rows that fill x 0 to 240. At y 212, more (width 86) is at 0,
        // create (68) at 86 and share (86) at 154. At y 178, previous, set and next use the same x
        // values with height 34, ending at y 212 where the lower row starts.
        l = getCreateLayer();
        l.setPosition(86, 212);
        l.setVisible(true);
        lm.append(l);

        l = getMoreLayer();
        l.setPosition(0, 212);
        l.setVisible(true);
        lm.append(l);

        l = getLogoLayer();
        l.setPosition(0, 0);
        l.setVisible(true);
        lm.append(l);

        l = getShareLayer();
        l.setPosition(154, 212);
        l.setVisible(true);
        lm.append(l);

        l = getSetLayer();
        l.setPosition(86, 178);
        l.setVisible(true);
        lm.append(l);

        l = getPreviousLayer();
        l.setPosition(0, 178);
        l.setVisible(true);
        lm.append(l);

        // Play sits at (66, 40) with a 95x84 tile, ending at y 124, above the title, which spans x
        // 17 to 221 and y 129 to 162.
        l = getPlayLayer();
        l.setPosition(66, 40);
        l.setVisible(true);
        lm.append(l);

        l = getNextLayer();
        l.setPosition(154, 178);
        l.setVisible(true);
        lm.append(l);
    }

    private Image getLogoIcon() throws IOException {
        if (logoIcon == null) {
            logoIcon = Image.createImage("/imgs/logo.png");
        }

        return logoIcon;
    }

    public final TiledLayer getLogoLayer() throws IOException {
        if (logoLayer == null) {
            logoLayer = new TiledLayer(1, 1, getLogoIcon(), 39, 38);

            // This layer, the more layer and the title layer show tile 1, the first frame of their
            // image; the other button layers show tile 4.
            int [][]tiles = {{1}};
            int r, c;

            for (r = 0; r < 1; ++r) {
                for (c = 0; c < 1; ++c) {
                    logoLayer.setCell(0, 0, tiles[0][0]);
                }
            }
        }

        return logoLayer;
    }

    public final TiledLayer getMoreLayer() throws IOException {
        if (moreLayer == null) {
            moreLayer = new TiledLayer(1, 1, getMoreIcon(), 86, 54);

            int [][]tiles = {{1}};
            int r, c;

            for (r = 0; r < 1; ++r) {
                for (c = 0; c < 1; ++c) {
                    moreLayer.setCell(0, 0, tiles[0][0]);
                }
            }
        }

        return moreLayer;
    }

    public final TiledLayer getCreateLayer() throws IOException {
        if (createLayer == null) {
            createLayer = new TiledLayer(1, 1, getCreateIcon(), 68, 54);

            int [][]tiles = {{4}};
            int r, c;

            for (r = 0; r < 1; ++r) {
                for (c = 0; c < 1; ++c) {
                    createLayer.setCell(0, 0, tiles[0][0]);
                }
            }
        }

        return createLayer;
    }

    /**
     * The title tile is 204x33, the largest here, so its image must be a whole multiple of that
     * size.
     */
    public final TiledLayer getTitleLayer() throws IOException {
        if (titleLayer == null) {
            titleLayer = new TiledLayer(1, 1, getTitleBackground(), 204, 33);

            int [][]tiles = {{1}};
            int r, c;

            for (r = 0; r < 1; ++r) {
                for (c = 0; c < 1; ++c) {
                    titleLayer.setCell(0, 0, tiles[0][0]);
                }
            }
        }

        return titleLayer;
    }
}
