package unnamed;

public final class SlideRegion
{
    public int left, top, width, height;
    private final MainCanvas owner;

    public SlideRegion(MainCanvas owner, int left, int top, int width, int height) {
        this.owner = owner;
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
    }

    /**
     * Keeps the left edge and narrows the region by near pixels: left 0, width 240 and near 100
     * give width 140. The width can drop to zero or below.
     */
    public final SlideRegion trimRight(int near) {

        return new SlideRegion(
                owner,
                this.left,
                this.top,
                this.width - near,
                this.height);
    }

    /**
     * Moves the left edge in by near pixels and narrows the region to match: near 100 on width 240
     * gives left 100, width 140.
     */
    public final SlideRegion trimLeft(int near) {
        return new SlideRegion(
                owner,
                this.left + near,
                this.top,
                this.width - near,
                this.height);
    }
}
