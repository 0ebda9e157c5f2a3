package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The example: a MIDlet whose Canvas does a game's part for CarouselMenu and no more. Its art is
 * blank placeholder boxes made at run time.
 */
public final class CarouselExample extends MIDlet implements Runnable {
    
    private final CarouselMenu menu = new CarouselMenu();
    private Canvas canvas;
    private volatile boolean running;
    
    /**
     * A plain box of one colour, with a label in its middle when one is given.
     */
    private static Image box(final int width, final int height, final int color, final String label) {
        final Image image = Image.createImage(width, height);
        final Graphics graphics = image.getGraphics();
        graphics.setColor(color);
        graphics.fillRect(0, 0, width, height);
        if (label != null) {
            graphics.setColor(0xFFFFFF);
            graphics.drawString(label, width >> 1, (height - graphics.getFont().getHeight()) >> 1, Graphics.TOP | Graphics.HCENTER);
        }
        return image;
    }
    
    /**
     * An arrow placeholder of two 12x24 frames, the second a box of the other colour, shown 300 ms
     * each.
     */
    private static AnimatedSprite arrow(final int color, final int blink) {
        final Image image = CarouselExample.box(24, 24, color, null);
        final Graphics graphics = image.getGraphics();
        graphics.setColor(blink);
        graphics.fillRect(14, 2, 8, 20);
        return new AnimatedSprite(image, 12, 24, new int[][] { { 0, 1 } }, 300);
    }
    
    protected final void startApp() {
        if (this.canvas == null) {
            final int[] colors = { 0xC03030, 0x30A030, 0x3050C0, 0xC0A020, 0x9030A0 };
            final MenuItem[] items = new MenuItem[colors.length];
            for (int i = 0; i < items.length; ++i) {
                items[i] = new MenuItem(CarouselExample.box(48, 48, colors[i], String.valueOf(i + 1)));
            }
            CarouselMenu.leftSpriteFactory = CarouselExample.arrow(0xA0A0A0, 0x606060);
            CarouselMenu.rightSpriteFactory = CarouselExample.arrow(0xA0A0A0, 0x606060);
            CarouselMenu.leftPressedFactory = CarouselExample.arrow(0xFFFFFF, 0xFFFFFF);
            CarouselMenu.rightPressedFactory = CarouselExample.arrow(0xFFFFFF, 0xFFFFFF);
            this.menu.configure(items, true, true, true, false, 0, 240, 120, 120);
            this.menu.setItemSize(64);
            this.canvas = new Canvas() {
                protected void keyPressed(final int keyCode) {
                    synchronized (CarouselExample.this.menu) {
                        CarouselExample.this.menu.onKey(keyCode, 0);
                    }
                }
                
                protected void keyReleased(final int keyCode) {
                    synchronized (CarouselExample.this.menu) {
                        CarouselExample.this.menu.onKey(keyCode, 1);
                    }
                }
                
                protected void paint(final Graphics graphics) {
                    graphics.setColor(0x202020);
                    graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
                    synchronized (CarouselExample.this.menu) {
                        CarouselExample.this.menu.drawItems(graphics);
                        CarouselExample.this.menu.drawArrows(graphics, true);
                    }
                }
            };
            // The whole 240x320 screen, as a game's menu takes it.
            this.canvas.setFullScreenMode(true);
        }
        Display.getDisplay(this).setCurrent(this.canvas);
        this.running = true;
        new Thread(this).start();
    }
    
    protected final void pauseApp() {
        this.running = false;
    }
    
    protected final void destroyApp(final boolean unconditional) {
        this.running = false;
        synchronized (this.menu) {
            this.menu.dispose();
        }
    }
    
    /**
     * The game loop: about 25 updates and repaints a second. The menu is locked because keys and
     * paints come on the emulator's own threads.
     */
    public final void run() {
        long last = System.currentTimeMillis();
        while (this.running) {
            final long now = System.currentTimeMillis();
            synchronized (this.menu) {
                this.menu.update((int) (now - last));
            }
            last = now;
            this.canvas.repaint();
            try {
                Thread.sleep(40);
            }
            catch (final InterruptedException e) {
                return;
            }
        }
    }
}
