/*
 * Builds the title screen from nine single-cell TiledLayers, each cut from its own PNG resource,
 * and appends them to a LayerManager at fixed pixel positions. Each image and layer is created on
 * the first getter call and kept in a field, so later calls return the same objects. Each layer
 * shows one tile of its image: tile 4 for previous, next, share, play, create and set, and tile 1
 * for logo, more and the title background. Any missing resource ends in an IOException from the
 * getter.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.TiledLayer;

public final class TitleLayers implements LayerProvider
{
    private Image nextImage;
    private Image createImage;
    private Image moreImage;
    private Image shareImage;
    private Image playImage;
    private Image logoImage;

    private Image backgroundImage;
    private Image setImage;
    private Image previousImage;

    private TiledLayer nextLayer;
    private TiledLayer createLayer;

    private TiledLayer previousLayer;
    private TiledLayer backgroundLayer;

    private TiledLayer logoLayer;
    private TiledLayer playLayer;

    private TiledLayer shareLayer;
    private TiledLayer moreLayer;
    private TiledLayer setLayer;

    /**
     * LayerManager draws lower indexes in front, so the title background appended first covers the
     * play layer where they overlap. That overlap is rows 85 to 89 and x 54 to 120. Append again
     * moves an already added layer rather than duplicating it, so calling this twice keeps nine
     * layers.
     */
    public final void addLayers(LayerManager layerManager) throws IOException
    {
        this.getTitleLayer().setPosition(11, 85);
        this.getTitleLayer().setVisible(true);
        layerManager.append(this.getTitleLayer());

        // The six buttons form a 3 by 2 grid. Column widths are 61, 54 and 61 pixels, starting at
        // x 0, 61 and 115, which gives 176 pixels in all. The rows start at y 118 (23 px high) and
        // y 141 (35 px high).
        this.getMoreLayer().setPosition(0, 141);
        this.getMoreLayer().setVisible(true);
        layerManager.append(this.getMoreLayer());

        this.getSetLayer().setPosition(61, 118);
        this.getSetLayer().setVisible(true);
        layerManager.append(this.getSetLayer());

        this.getCreateLayer().setPosition(61, 141);
        this.getCreateLayer().setVisible(true);
        layerManager.append(this.getCreateLayer());

        this.getPlayLayer().setPosition(54, 26);
        this.getPlayLayer().setVisible(true);
        layerManager.append(this.getPlayLayer());

        this.getLogoLayer().setPosition(2, 3);
        this.getLogoLayer().setVisible(true);
        layerManager.append(this.getLogoLayer());

        this.getShareLayer().setPosition(115, 141);
        this.getShareLayer().setVisible(true);
        layerManager.append(this.getShareLayer());

        this.getNextLayer().setPosition(115, 118);
        this.getNextLayer().setVisible(true);
        layerManager.append(this.getNextLayer());

        this.getPreviousLayer().setPosition(0, 118);
        this.getPreviousLayer().setVisible(true);
        layerManager.append(this.getPreviousLayer());
    }

    /**
     * An image load that throws leaves the field null, so the next call tries again.
     */
    private Image getPreviousImage() throws IOException
    {
        if (this.previousImage == null)
            this.previousImage = Image.createImage("/imgs/previous_s.png");

        return this.previousImage;
    }

    private Image getCreateImage() throws IOException
    {
        if (this.createImage == null)
            this.createImage = Image.createImage("/imgs/create_s.png");

        return this.createImage;
    }

    private Image getMoreImage() throws IOException
    {
        if (this.moreImage == null)
            this.moreImage = Image.createImage("/imgs/more_s.png");

        return this.moreImage;
    }

    private Image getShareImage() throws IOException
    {
        if (this.shareImage == null)
            this.shareImage = Image.createImage("/imgs/share_s.png");

        return this.shareImage;
    }

    public final TiledLayer getPreviousLayer() throws IOException
    {
        if (this.previousLayer == null)
        {
            // The image must be a whole multiple of 61 by 23 pixels, or TiledLayer throws
            // IllegalArgumentException.
            this.previousLayer = new TiledLayer(1, 1, this.getPreviousImage(), 61, 23);

            int[][] layerData = {
                    {4},
            };
            // With a 1 by 1 grid the loops run once and put the tile from layerData into cell (0,
            // 0). Tile 4 needs the image to hold at least four 61 by 23 tiles, counted row by row
            // from the top left.
            for (int row = 0; row < 1; row++)
            {
                for (int column = 0; column < 1; column++)
                    this.previousLayer.setCell(0, 0, layerData[0][0]);
            }
        }
        return this.previousLayer;
    }

    private Image getSetImage() throws IOException
    {
        if (this.setImage == null)
            this.setImage = Image.createImage("/imgs/set_s.png");

        return this.setImage;
    }

    private Image getNextImage() throws IOException
    {
        if (this.nextImage == null)
            this.nextImage = Image.createImage("/imgs/next_s.png");

        return this.nextImage;
    }

    public final TiledLayer getNextLayer() throws IOException
    {
        if (this.nextLayer == null)
        {
            // Uses the same 61 by 23 tile size and tile 4 as the previous layer.
            this.nextLayer = new TiledLayer(1, 1, this.getNextImage(), 61, 23);

            int[][] layerData = {
                    {4},
            };
            for (int row = 0; row < 1; row++)
            {
                for (int column = 0; column < 1; column++)
                    this.nextLayer.setCell(0, 0, layerData[0][0]);
            }
        }
        return this.nextLayer;
    }

    public final TiledLayer getShareLayer() throws IOException
    {
        if (this.shareLayer == null)
        {
            // A 61 by 35 tile, matching the height of the lower button row.
            this.shareLayer = new TiledLayer(1, 1, this.getShareImage(), 61, 35);

            int[][] layerData = {
                    {4},
            };
            for (int row = 0; row < 1; row++)
            {
                for (int column = 0; column < 1; column++)
                    this.shareLayer.setCell(0, 0, layerData[0][0]);
            }
        }
        return this.shareLayer;
    }

    private Image getPlayImage() throws IOException
    {
        if (this.playImage == null)
            this.playImage = Image.createImage("/imgs/play_s.png");

        return this.playImage;
    }

    private Image getBackgroundImage() throws IOException
    {
        if (this.backgroundImage == null)
            this.backgroundImage = Image.createImage("/imgs/titlebg_s.png");

        return this.backgroundImage;
    }

    private Image getLogoImage() throws IOException
    {
        if (this.logoImage == null)
            this.logoImage = Image.createImage("/imgs/logo_s.png");

        return this.logoImage;
    }

    public final TiledLayer getLogoLayer() throws IOException
    {
        if (this.logoLayer == null)
        {
            // A 26 by 27 tile showing tile 1; it is placed near the top left at (2, 3).
            this.logoLayer = new TiledLayer(1, 1, this.getLogoImage(), 26, 27);

            int[][] layerData = {
                    {1},
            };
            for (int row = 0; row < 1; row++)
            {
                for (int column = 0; column < 1; column++)
                    this.logoLayer.setCell(0, 0, layerData[0][0]);
            }
        }
        return this.logoLayer;
    }

    public final TiledLayer getPlayLayer() throws IOException
    {
        if (this.playLayer == null)
        {
            // A 67 by 64 tile; at (54, 26) it spans rows 26 to 89.
            this.playLayer = new TiledLayer(1, 1, this.getPlayImage(), 67, 64);

            int[][] layerData = {
                    {4},
            };
            for (int row = 0; row < 1; row++)
            {
                for (int column = 0; column < 1; column++)
                    this.playLayer.setCell(0, 0, layerData[0][0]);
            }
        }
        return this.playLayer;
    }

    public final TiledLayer getCreateLayer() throws IOException
    {
        if (this.createLayer == null)
        {
            // A 54 by 35 tile, fitting the 54-pixel middle column of the lower row.
            this.createLayer = new TiledLayer(1, 1, this.getCreateImage(), 54, 35);

            int[][] layerData = {
                    {4},
            };
            for (int row = 0; row < 1; row++)
            {
                for (int column = 0; column < 1; column++)
                    this.createLayer.setCell(0, 0, layerData[0][0]);
            }
        }
        return this.createLayer;
    }

    public final TiledLayer getSetLayer() throws IOException
    {
        if (this.setLayer == null)
        {
            // A 54 by 23 tile for the middle column of the upper row.
            this.setLayer = new TiledLayer(1, 1, this.getSetImage(), 54, 23);

            int[][] layerData = {
                    {4},
            };
            for (int row = 0; row < 1; row++)
            {
                for (int column = 0; column < 1; column++)
                    this.setLayer.setCell(0, 0, layerData[0][0]);
            }
        }
        return this.setLayer;
    }

    public final TiledLayer getMoreLayer() throws IOException
    {
        if (this.moreLayer == null)
        {
            // Shows tile 1, unlike the other buttons, which show tile 4.
            this.moreLayer = new TiledLayer(1, 1, this.getMoreImage(), 61, 35);

            int[][] layerData = {
                    {1},
            };
            for (int row = 0; row < 1; row++)
            {
                for (int column = 0; column < 1; column++)
                    this.moreLayer.setCell(0, 0, layerData[0][0]);
            }
        }
        return this.moreLayer;
    }

    public final TiledLayer getTitleLayer() throws IOException
    {
        // The cached field is named backgroundLayer. The tile is 155 by 32, and at (11, 85) it
        // spans x 11 to 165 and rows 85 to 116, ending just above the upper button row.
        if (this.backgroundLayer == null)
        {
            this.backgroundLayer = new TiledLayer(1, 1, this.getBackgroundImage(), 155, 32);

            int[][] layerData = {
                    {1},
            };
            for (int row = 0; row < 1; row++)
            {
                for (int column = 0; column < 1; column++)
                    this.backgroundLayer.setCell(0, 0, layerData[0][0]);
            }
        }
        return this.backgroundLayer;
    }
}
