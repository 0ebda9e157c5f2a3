package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Frames are equal cells of one Image, and an animation is a sequence of frame numbers. MIDP's
 * Sprite does the frames and sequences; this adds timing, copies and the last drawn bounds.
 */
public final class AnimatedSprite {
    
    private Image image;
    private final int frameWidth;
    private final int frameHeight;
    private final int[][] animations;
    /**
     * How long each frame shows, in the units of the elapsed argument of update.
     */
    private final int frameTime;
    
    private Sprite sprite;
    private int timer;
    private final Rect bounds;
    
    public AnimatedSprite(final Image image, final int frameWidth, final int frameHeight, final int[][] animations, final int frameTime) {
        this.image = image;
        this.frameWidth = frameWidth;
        this.frameHeight = frameHeight;
        this.animations = animations;
        this.frameTime = frameTime;
        this.sprite = new Sprite(image, frameWidth, frameHeight);
        this.bounds = new Rect(0, 0, frameWidth, frameHeight);
        this.setAnimation(0);
    }
    
    /**
     * A new sprite over the same image, frames, animations and frame time, with its own
     * animation state, so each menu animates its arrows on its own.
     */
    public final AnimatedSprite copy() {
        return new AnimatedSprite(this.image, this.frameWidth, this.frameHeight, this.animations, this.frameTime);
    }
    
    /**
     * Selects animation n from its start.
     */
    public final void setAnimation(final int n) {
        // Sprite starts a new sequence at its first position.
        this.sprite.setFrameSequence(this.animations[n]);
        this.timer = 0;
    }
    
    /**
     * Selects position i in the current animation.
     */
    public final void setFrame(final int i) {
        this.sprite.setFrame(i);
        this.timer = 0;
    }
    
    /**
     * Moves on one position for each frame time elapsed, looping; the rest carries over.
     */
    public final void update(final int elapsed) {
        this.timer += elapsed;
        while (this.timer >= this.frameTime) {
            this.timer -= this.frameTime;
            this.sprite.nextFrame();
        }
    }
    
    /**
     * Draws the current frame with its top-left corner at (x, y).
     */
    public final void draw(final Graphics graphics, final int x, final int y) {
        this.sprite.setPosition(x, y);
        this.sprite.paint(graphics);
        this.bounds.x = x;
        this.bounds.y = y;
    }
    
    public final int getWidth() {
        return this.frameWidth;
    }
    
    public final int getHeight() {
        return this.frameHeight;
    }
    
    /**
     * The rectangle the sprite covered where it was last drawn.
     */
    public final Rect getBounds() {
        return this.bounds;
    }
    
    /**
     * Drops the image so it can be collected; the sprite is not used afterwards.
     */
    public final void release() {
        this.sprite = null;
        this.image = null;
    }
}
