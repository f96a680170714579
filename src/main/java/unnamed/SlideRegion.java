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
     * Keeps the left edge and narrows the region by amount pixels: left 0, width 240 and amount
     * 100 give width 140. The width can drop to zero or below.
     */
    public final SlideRegion trimRight(int amount) {

        return new SlideRegion(
                owner,
                this.left,
                this.top,
                this.width - amount,
                this.height);
    }

    /**
     * Moves the left edge in by amount pixels and narrows the region to match: amount 100 on width
     * 240 gives left 100, width 140.
     */
    public final SlideRegion trimLeft(int amount) {
        return new SlideRegion(
                owner,
                this.left + amount,
                this.top,
                this.width - amount,
                this.height);
    }
}
