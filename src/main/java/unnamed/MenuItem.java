package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One carousel entry, shown as one Image.
 */
public final class MenuItem {
    
    final int width;
    final int height;
    
    private Image image;
    
    public MenuItem(final Image image) {
        this.image = image;
        this.width = image.getWidth();
        this.height = image.getHeight();
    }
    
    /**
     * Draws the image with its top-left corner at (x, y).
     */
    public final void draw(final Graphics graphics, final int x, final int y) {
        graphics.drawImage(this.image, x, y, Graphics.TOP | Graphics.LEFT);
    }
    
    /**
     * Drops the image so it can be collected; the item is not drawn afterwards.
     */
    public final void release() {
        this.image = null;
    }
}
