/*
 * Exercises CarouselMenu through its public calls only, reading its index, scrollPos, state and
 * leftSprite fields to check where it stands. Before each test, setUp fills the menu's static
 * arrow factories with two-frame sprites over distinct sized images, so a draw can be traced to
 * its arrow. The helpers then configure the menu, feed keys through onKey, advance time with run,
 * and capture draws through RecordingGraphics. Positions and pixels are checked with assertAt and
 * with the entries that find returns.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/**
 * Drives CarouselMenu as a game does: five items 40x30 in slots of 60, keys pressed (0) and
 * released (1), and update in 40 ms steps.
 */
public class CarouselMenuTest {
    
    /**
     * The API's Image needs a device; the menu only asks its size.
     */
    static final class SizedImage extends Image {
        private final int width;
        private final int height;
        
        SizedImage(final int width, final int height) {
            this.width = width;
            this.height = height;
        }
        
        public int getWidth() {
            return this.width;
        }
        
        public int getHeight() {
            return this.height;
        }
    }
    
    /**
     * The API's Graphics needs a device; this records each image drawn, its source x and where.
     */
    static final class RecordingGraphics extends Graphics {
        /**
         * Each entry is { image, source x, x, y }; the source x tells which frame of a sprite
         * strip was drawn.
         */
        final List<Object[]> draws = new ArrayList<Object[]>();
        
        public void drawImage(final Image image, final int x, final int y, final int anchor) {
            this.draws.add(new Object[] { image, 0, x, y });
        }
        
        /**
         * Drawing through drawRegion keeps srcX, so a sprite showing frame 1 of 10-wide frames
         * records 10 rather than 0.
         */
        public void drawRegion(final Image image, final int srcX, final int srcY, final int width, final int height, final int transform, final int x, final int y, final int anchor) {
            this.draws.add(new Object[] { image, srcX, x, y });
        }
        
        /**
         * Matches by identity and returns the first draw of that image, or null when it was never
         * drawn.
         */
        Object[] find(final Image image) {
            for (final Object[] draw : this.draws) {
                if (draw[0] == image) {
                    return draw;
                }
            }
            return null;
        }
    }
    
    private final Image[] images = new Image[5];
    private final MenuItem[] items = new MenuItem[5];
    private final Image left = new SizedImage(20, 20);
    private final Image right = new SizedImage(20, 20);
    private final Image leftPressed = new SizedImage(20, 20);
    private final Image rightPressed = new SizedImage(20, 20);
    private final Image leftAlt = new SizedImage(20, 20);
    private final Image rightAlt = new SizedImage(20, 20);
    private final CarouselMenu menu = new CarouselMenu();
    
    /**
     * A 20x20 image cut into 10x20 cells gives frames 0 and 1 in one looping animation.
     */
    private static AnimatedSprite arrow(final Image image) {
        // two frames of 10x20, 100 ms each
        return new AnimatedSprite(image, 10, 20, new int[][] { { 0, 1 } }, 100);
    }
    
    @Before
    public void setUp() {
        for (int i = 0; i < 5; ++i) {
            this.images[i] = new SizedImage(40, 30);
            this.items[i] = new MenuItem(this.images[i]);
        }
        // Each arrow gets its own image, except that the alternate pressed factories reuse the
        // plain pressed images; the pressed arrows are therefore the same in both sets.
        CarouselMenu.leftSpriteFactory = arrow(this.left);
        CarouselMenu.rightSpriteFactory = arrow(this.right);
        CarouselMenu.leftPressedFactory = arrow(this.leftPressed);
        CarouselMenu.rightPressedFactory = arrow(this.rightPressed);
        CarouselMenu.leftSpriteFactoryAlt = arrow(this.leftAlt);
        CarouselMenu.rightSpriteFactoryAlt = arrow(this.rightAlt);
        CarouselMenu.leftPressedFactoryAlt = arrow(this.leftPressed);
        CarouselMenu.rightPressedFactoryAlt = arrow(this.rightPressed);
    }
    
    private void configure(final boolean circular, final boolean alt) {
        this.menu.configure(this.items, circular, true, true, alt, 0, 240, 120, 120);
        this.menu.setItemSize(60);
    }
    
    /**
     * Advances in whole 40 ms steps, so run(200) is 5 updates and run(2000) is 50.
     */
    private void run(final int ms) {
        for (int t = 0; t < ms; t += 40) {
            this.menu.update(40);
        }
    }
    
    /**
     * Press, release, then 2000 ms so any move has time to finish before the checks.
     */
    private void tap(final int keyCode) {
        this.menu.onKey(keyCode, 0);
        this.menu.onKey(keyCode, 1);
        this.run(2000);
    }
    
    /**
     * With slots of 60, a settled item n sits at scrollPos -(n - 1) * 60, so item 1 is at 0 and
     * item 4 at -180; state 0 is taken as idle.
     */
    private void assertAt(final int index) {
        assertEquals(index, this.menu.index);
        assertEquals(-(index - 1) * 60, this.menu.scrollPos);
        assertEquals(0, this.menu.state);
    }
    
    private RecordingGraphics drawArrows() {
        final RecordingGraphics graphics = new RecordingGraphics();
        this.menu.drawArrows(graphics, true);
        return graphics;
    }
    
    @Test
    public void configureStartsOnItemOneWithSpritesCopiedFromTheChosenFactories() {
        this.configure(true, false);
        assertAt(1);
        // The menu draws copies of the factories, not the factory sprites themselves.
        assertNotSame(CarouselMenu.leftSpriteFactory, this.menu.leftSprite);
        RecordingGraphics graphics = this.drawArrows();
        assertEquals(2, graphics.draws.size());
        assertTrue(graphics.find(this.left) != null && graphics.find(this.right) != null);
        this.configure(true, true);
        graphics = this.drawArrows();
        assertEquals(2, graphics.draws.size());
        assertTrue(graphics.find(this.leftAlt) != null && graphics.find(this.rightAlt) != null);
    }
    
    @Test
    public void stepsOneItemRightWithKeypadSixAndLeftWithTheLeftKey() {
        this.configure(true, false);
        this.tap(Canvas.KEY_NUM6);
        assertAt(2);
        // -3 and -4 are the codes KeyInput.mapKey turns into keypad 4 and 6.
        this.tap(-3);
        assertAt(1);
    }
    
    @Test
    public void circularMenuWrapsAtBothEndsAndOtherMenusStop() {
        this.configure(true, false);
        this.tap(-3);
        assertAt(5);
        this.tap(-4);
        assertAt(1);
        this.configure(false, false);
        this.tap(Canvas.KEY_NUM4);
        assertAt(1);
        // The test expects setCurrentIndex(4) to land on item 5, so its argument counts from zero.
        this.menu.setCurrentIndex(4);
        this.tap(Canvas.KEY_NUM6);
        assertAt(5);
    }
    
    @Test
    public void heldKeyScrollsOnAndItsReleaseSettlesAhead() {
        this.configure(true, false);
        this.menu.onKey(Canvas.KEY_NUM6, 0);
        this.run(200);
        // Held for 200 ms the menu is in state 1; after 600 ms in all it is in state 2.
        assertEquals(1, this.menu.state);
        this.run(400);
        assertEquals(2, this.menu.state);
        final int releasedAt = this.menu.scrollPos;
        this.menu.onKey(Canvas.KEY_NUM6, 1);
        this.run(2000);
        assertAt(this.menu.index);
        // On release the menu settles on the next slot onward, less than one slot of 60 past where
        // it was released.
        assertTrue(this.menu.scrollPos <= releasedAt && this.menu.scrollPos > releasedAt - 60);
        this.configure(false, false);
        this.menu.onKey(Canvas.KEY_NUM6, 0);
        // Six seconds held on a menu that does not wrap still stops it on the last item.
        this.run(6000);
        this.menu.onKey(Canvas.KEY_NUM6, 1);
        this.run(2000);
        assertAt(5);
    }
    
    @Test
    public void setStartIndexMovesToTheTargetItem() {
        this.configure(true, false);
        this.menu.setStartIndex(2, 4);
        // A scripted move runs in state 3 and ends on the second argument as item number, here
        // item 4.
        assertEquals(3, this.menu.state);
        this.run(4000);
        assertAt(4);
        this.menu.setStartIndex(4, 2);
        this.run(4000);
        assertAt(2);
        this.menu.setStartIndex(3, 1);
        this.run(4000);
        assertAt(1);
    }
    
    @Test
    public void setCurrentIndexJumpsAtOnce() {
        this.configure(true, false);
        this.menu.setCurrentIndex(2);
        assertAt(3);
    }
    
    @Test
    public void drawItemsCentresEachVisibleItemAndTheLastBeforeTheFirst() {
        this.configure(true, false);
        RecordingGraphics graphics = new RecordingGraphics();
        this.menu.drawItems(graphics);
        // A 30-high item is centred on y 160, so its top is at 145.
        final int y = 160 - 15;
        assertEquals(4, graphics.draws.size());
        // A 40-wide item on slot centre 120 starts at x 100; neighbours are 60 apart, and the
        // wrapped item 5 sits left of item 1 at x 40.
        assertEquals(100, graphics.find(this.images[0])[2]);
        assertEquals(y, graphics.find(this.images[0])[3]);
        assertEquals(160, graphics.find(this.images[1])[2]);
        assertEquals(220, graphics.find(this.images[2])[2]);
        assertEquals(40, graphics.find(this.images[4])[2]);
        this.menu.setCurrentIndex(2);
        graphics = new RecordingGraphics();
        this.menu.drawItems(graphics);
        // Centred on item 3, all five items fit: items 2, 3 and 4 start at 40, 100 and 160, with
        // items 1 and 5 outside them.
        assertEquals(5, graphics.draws.size());
        assertEquals(40, graphics.find(this.images[1])[2]);
        assertEquals(100, graphics.find(this.images[2])[2]);
        assertEquals(160, graphics.find(this.images[3])[2]);
    }
    
    @Test
    public void drawArrowsShowsEndsPressedKeysAndAnimationAndHidesInScriptedMoves() {
        this.configure(false, false);
        RecordingGraphics graphics = this.drawArrows();
        // On item 1 of a menu that does not wrap only the right arrow shows, at x 240 - 10 - 4 =
        // 226 and y 160 - 10 for its 20-high frame.
        assertEquals(1, graphics.draws.size());
        final Object[] draw = graphics.find(this.right);
        assertEquals(240 - 10 - 4, draw[2]);
        assertEquals(160 - 10, draw[3]);
        assertEquals(0, draw[1]);
        this.menu.update(100);
        // 100 ms is one frame time, so the arrow now shows frame 1 at source x 10.
        assertEquals(10, this.drawArrows().find(this.right)[1]);
        this.menu.onKey(Canvas.KEY_NUM6, 0);
        graphics = this.drawArrows();
        // While the key is down the pressed sprite replaces the plain one.
        assertTrue(graphics.find(this.rightPressed) != null && graphics.find(this.right) == null);
        this.menu.onKey(Canvas.KEY_NUM6, 1);
        this.menu.setStartIndex(2, 4);
        // No arrows are drawn during a scripted move from setStartIndex.
        assertEquals(0, this.drawArrows().draws.size());
    }
    
    @Test
    public void resetStateStopsAMoveAndDisposeEndsAllWork() {
        this.configure(true, false);
        this.menu.onKey(Canvas.KEY_NUM6, 0);
        this.menu.onKey(Canvas.KEY_NUM6, 1);
        this.menu.update(40);
        // After a tap and one 40 ms update, resetState is expected to stop the move where it is,
        // leaving scrollPos unchanged from then on.
        this.menu.resetState();
        final int pos = this.menu.scrollPos;
        this.run(400);
        assertEquals(0, this.menu.state);
        assertEquals(pos, this.menu.scrollPos);
        this.menu.dispose();
        // After dispose, neither these calls nor later updates may draw anything, and the sprites
        // are dropped.
        this.menu.setCurrentIndex(2);
        this.run(400);
        final RecordingGraphics graphics = new RecordingGraphics();
        this.menu.drawItems(graphics);
        assertEquals(0, graphics.draws.size());
        assertEquals(null, this.menu.leftSprite);
    }
}
