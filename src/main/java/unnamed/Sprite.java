package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws one frame of a sheet whose left half holds the frames in a grid and whose right half holds
 * their mirrored copies.
 */
public final class Sprite {
    private final Image sheet;
    private int       frameWidth;
    private final int frameHeight;
    private int       columns;
    public  int       transform;
    private int       column;
    private int       row;
    private int       drawX;
    private int       drawY;

    public Sprite(Image image, int width, int height) {
        this.sheet        = image;
        this.frameWidth   = width;
        this.frameHeight  = height;
        // Columns in one half of the sheet; the other half holds mirrored frames.
        this.columns = image.getWidth() / width / 2;
        if (this.columns == 0) {
            // Image is too narrow; treat it as a single-column strip.
            this.columns  = 1;
            // E.g. a 30-pixel sheet with 30-pixel frames gives 0 columns, so the frame becomes 15
            // pixels, one per half.
            this.frameWidth /= 2;
        }
    }

    public final void setFrame(int frameIndex) {
        // Frames are numbered row by row; with 3 columns, index 4 is row 1, column 1.
        this.row    = frameIndex / this.columns;
        this.column = frameIndex % this.columns;
    }

    public final void setPos(int x, int y) {
        this.drawX = x;
        this.drawY = y;
    }

    public final void draw(Graphics g) {
        int col = this.column;
        int tx  = this.drawX;
        // Only value 4 mirrors. Any other value draws the frame unflipped.
        if (this.transform == 4) {
            // Horizontal flip: mirror the column index within the sheet and
            // shift the draw origin left by one frame width.
            col = (this.columns * 2) - (col + 1);
            tx -= this.frameWidth;
        }
        // Offset the sheet so that the 'col'/'row' frame lands at the clip origin.
        int srcX = tx - (col * this.frameWidth);
        int srcY = this.drawY - (this.row * this.frameHeight);
        // The clip stays set to this frame after drawing, replacing whatever clip the caller had.
        g.setClip(tx, this.drawY, this.frameWidth, this.frameHeight);
        // 20 is TOP | LEFT, so srcX/srcY place the sheet's top-left corner.
        g.drawImage(this.sheet, srcX, srcY, 20);
    }
}
