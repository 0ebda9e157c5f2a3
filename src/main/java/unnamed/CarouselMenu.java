/*
 * Runs a horizontally scrolling menu of MenuItem objects on a 240 by 320 screen, moving one item
 * per keypad 4 or 6 press, scrolling continuously while a key is held, and wrapping from one end
 * to the other when a move leads past the first or last item. The caller runs configure and then
 * setItemSize, feeds key presses and releases to onKey, and each frame calls update with the
 * elapsed time, then drawItems and drawArrows. All motion lives in scrollPos: onKey, navigate,
 * startSnap and settleToNearest choose targetPos, and update drives scrollPos toward it through
 * advanceTowardTarget. Update also wraps scrollPos across the ends and recomputes index, and the
 * state field selects the mode of motion.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Instances are not usable until configure and setItemSize have both run, since the draw arrays,
 * positions and wrap length come from them.
 */
public final class CarouselMenu {
    
    /**
     * Speed for single steps and reversals; configure makes it at least 240.
     */
    private int fastSpeed;
    /**
     * Speed for held auto-scroll, extensions of a running move and the setStartIndex run.
     */
    private int slowSpeed;
    /**
     * Speed of the current move, in pixels per 1000 units of elapsed time.
     */
    private int speed;
    
    /**
     * Arrow placement in style 2: offsetX from each side edge, offsetY from the vertical centre
     * 160.
     */
    int offsetX;
    int offsetY;
    
    /**
     * When false, onKey refuses moves past item 1 or itemCount, and the arrow on that side is
     * hidden.
     */
    boolean circular;
    private boolean pressed;
    
    /**
     * Added to itemSize to form one slot in every position formula; configure sets it to 0.
     */
    private int gap;
    private boolean hasSprites;
    private int layoutStyle;
    
    /**
     * Slot width in pixels, set by setItemSize.
     */
    int itemSize;
    
    int spareValue;
    int spareCount;
    
    /**
     * Added to the vertical centre 160 when placing items.
     */
    int centerOffset;
    
    private int initialPos;
    /**
     * scrollPos at the last counted crossing; update measures the next half-slot or full-slot
     * crossing from here.
     */
    private int anchorPos;
    
    /**
     * 0 centres item 1, and each later item sits one slot more negative (see positionOf).
     */
    int scrollPos;
    private int middleWidth;
    private int firstWidth;
    private int lastWidth;
    private int itemHeight;
    
    public int itemCount;
    /**
     * Index at the start of the current leg; navigate and advanceTowardTarget use it to recognise
     * moves that wrap.
     */
    private int lastIndex;
    
    /**
     * 1-based index of the item at the centre, recomputed on every update.
     */
    int index;
    private int prevIndex;
    private boolean leftDown;
    private boolean rightDown;
    
    /**
     * inMotion gates all movement in update; state picks how it moves: 0 idle, 1 stepping to a
     * target, 2 held auto-scroll or the settling after it, 3 the scripted scroll from
     * setStartIndex.
     */
    boolean inMotion;
    int state;
    
    /**
     * Latched flags mark keys that are down; the enabled flags block new presses until update sees
     * both latches cleared.
     */
    private boolean leftLatched;
    private boolean rightLatched;
    private boolean leftEnabled;
    private boolean rightEnabled;
    
    /**
     * 1 moves toward lower indexes by raising scrollPos, 2 toward higher indexes by lowering it; 0
     * only before any move or after resetState.
     */
    private int direction;
    
    /**
     * Time a key must be held, in elapsed units, before auto-scroll may start.
     */
    int holdDelay;
    private int holdTimer;
    private boolean holdEnabled;
    private boolean holding;
    private boolean autoScrolling;
    /**
     * Set by update when index changes, cleared on each accepted press.
     */
    private boolean indexChanged;
    
    /**
     * lastItemPos centres the last item; wrapLength is one full cycle of itemCount slots.
     */
    int lastItemPos;
    int wrapLength;
    
    private MenuItem[] items;
    private MenuItem[] spareItems;
    /**
     * Last on-screen position drawn for each item.
     */
    private int[] drawX;
    private int[] drawY;
    
    private int[] scratchA;
    private int[] scratchB;
    
    /**
     * Bounds source for arrow styles 0 and 1.
     */
    static AnimatedSprite frameLayout;
    
    /**
     * Shared prototypes that configure copies into each instance; the Alt set is chosen by
     * useAltSprites.
     */
    static AnimatedSprite leftSpriteFactory;
    static AnimatedSprite rightSpriteFactory;
    static AnimatedSprite leftSpriteFactoryAlt;
    static AnimatedSprite rightSpriteFactoryAlt;
    static AnimatedSprite leftPressedFactory;
    static AnimatedSprite rightPressedFactory;
    static AnimatedSprite leftPressedFactoryAlt;
    static AnimatedSprite rightPressedFactoryAlt;
    
    AnimatedSprite leftSprite;
    private AnimatedSprite rightSprite;
    private AnimatedSprite leftPressedSprite;
    private AnimatedSprite rightPressedSprite;
    
    static boolean spareFlag;
    /**
     * True from the start of a leg until the first half-slot crossing past anchorPos.
     */
    private boolean snapping;
    
    private int spareTimer;
    /**
     * Number of 3-pixel easing bands before the target (see advanceTowardTarget).
     */
    private int animFrames;
    
    /**
     * Slot offset of setStartIndex's final target after wrapping, or -1 when no wrap is needed;
     * static, so every instance shares it.
     */
    private static int wrapIndex;
    
    /**
     * Leaves targetPos and rowY at -1 and holdDelay at 250; configure overwrites most of the rest.
     */
    public CarouselMenu() {
        this.fastSpeed = 0;
        this.slowSpeed = 0;
        this.targetPos = -1;
        this.rowY = -1;
        this.initialPos = 0;
        this.anchorPos = 0;
        this.scrollPos = 0;
        this.state = 0;
        this.direction = 0;
        this.holdDelay = 250;
    }
    
    /**
     * items needs at least two entries, because item 1 supplies the width and height used for
     * every middle item, and speedRef must be non-zero. Starts centred on item 1 (index 1,
     * scrollPos 0) with both arrows enabled. For speedRef 320 and defSpeed 120, fastSpeed is 320
     * and slowSpeed max(120*240/320, 120) = 120; for speedRef 160 they become 240 and 180.
     */
    public final void configure(final MenuItem[] items, final boolean circular, final boolean keyHold, final boolean sprites, final boolean useAltSprites, final int xPos, final int speedRef, final int defSpeed, final int defSpeedHold) {
        this.items = items;
        this.spareItems = null;
        if (this.items != null) {
            this.drawX = new int[this.items.length];
            this.drawY = new int[this.items.length];
        }
        this.itemCount = this.items.length;
        this.middleWidth = this.items[1].width;
        this.firstWidth = this.items[0].width;
        this.lastWidth = this.items[this.itemCount - 1].width;
        this.itemHeight = this.items[1].height;
        this.scrollPos = 0;
        this.targetPos = this.scrollPos;
        this.rowY = 0;
        this.index = 1;
        this.lastIndex = this.index;
        this.prevIndex = this.index;
        this.circular = circular;
        this.holdEnabled = keyHold;
        this.pressed = false;
        this.gap = 0;
        this.leftLatched = false;
        this.rightLatched = false;
        this.leftEnabled = true;
        this.rightEnabled = true;
        this.resetState();
        this.fastSpeed = Math.max(240, speedRef);
        this.slowSpeed = Math.max(defSpeed * 240 / speedRef, defSpeed);
        Math.max(defSpeedHold * 240 / speedRef, defSpeedHold);
        // Reassigned because resetState ran above, before fastSpeed was recomputed, and so copied
        // the old value.
        this.speed = this.fastSpeed;
        this.hasSprites = sprites;
        // Style 2 places the arrows at offsetX from each screen edge, centred vertically; only the
        // other styles read frameLayout.
        this.layoutStyle = 2;
        // When sprites is true, the four matching static factories must be set before this call.
        if (this.hasSprites) {
            if (useAltSprites) {
                this.leftSprite = CarouselMenu.leftSpriteFactoryAlt.copy();
                this.rightSprite = CarouselMenu.rightSpriteFactoryAlt.copy();
                this.leftPressedSprite = CarouselMenu.leftPressedFactoryAlt.copy();
                this.rightPressedSprite = CarouselMenu.rightPressedFactoryAlt.copy();
            } else {
                this.leftSprite = CarouselMenu.leftSpriteFactory.copy();
                this.rightSprite = CarouselMenu.rightSpriteFactory.copy();
                this.leftPressedSprite = CarouselMenu.leftPressedFactory.copy();
                this.rightPressedSprite = CarouselMenu.rightPressedFactory.copy();
            }
            // Only the normal arrow sprites are reset to animation and frame 0; the pressed copies
            // are left as copy returned them.
            if (this.leftSprite != null) {
                this.leftSprite.setAnimation(0);
                this.leftSprite.setFrame(0);
            }
            if (this.rightSprite != null) {
                this.rightSprite.setAnimation(0);
                this.rightSprite.setFrame(0);
            }
            // The arrow inset is 4 pixels more than xPos; offsetX is only set when sprites are
            // used.
            this.offsetX = 4 + xPos;
            this.offsetY = 0;
        }
    }
    
    /**
     * Releases every item and the four arrow sprites and drops the arrays; afterwards update skips
     * all motion and drawItems draws nothing because items is null. configure must run again
     * before reuse.
     */
    public final void dispose() {
        if (this.items != null) {
            for (int i = 0; i < this.items.length; ++i) {
                this.items[i].release();
            }
            this.items = null;
        }
        if (this.drawX != null) {
            this.drawX = null;
        }
        if (this.drawY != null) {
            this.drawY = null;
        }
        if (this.scratchA != null) {
            this.scratchA = null;
        }
        if (this.scratchB != null) {
            this.scratchB = null;
        }
        if (this.leftSprite != null) {
            this.leftSprite.release();
            this.leftSprite = null;
        }
        if (this.rightSprite != null) {
            this.rightSprite.release();
            this.rightSprite = null;
        }
        if (this.leftPressedSprite != null) {
            this.leftPressedSprite.release();
            this.leftPressedSprite = null;
        }
        if (this.rightPressedSprite != null) {
            this.rightPressedSprite.release();
            this.rightPressedSprite = null;
        }
    }
    
    /**
     * Returns to idle at fast speed but leaves scrollPos, targetPos and index as they are, so a
     * call mid-move leaves the carousel stopped between items.
     */
    public final void resetState() {
        this.inMotion = false;
        this.holding = false;
        this.autoScrolling = false;
        this.speed = this.fastSpeed;
        this.state = 0;
        this.direction = 0;
    }
    
    /**
     * Handles a key event; action 0 is a press, action 1 a release.
     */
    public final void onKey(final int keyCode, final int action) {
        // Key codes pass through KeyInput.mapKey first, so the cases compare mapped values against
        // the keypad constants.
        final int key = KeyInput.mapKey(keyCode);
        if (action == 0) {
            switch (key) {
                case Canvas.KEY_NUM4: { // keypad 4: scroll left
                    // A left press acts only when idle, stepping, or settling after auto-scroll;
                    // it is ignored during running auto-scroll and the scripted state 3. Because
                    // leftEnabled stays false after any press until both keys are up, repeated
                    // presses without a release do nothing.
                    if ((this.state == 0 || this.state == 1 || (this.state == 2 && !this.autoScrolling)) && this.leftEnabled) {
                        boolean canMove = true;
                        // Without wrap, item 1 is the left end. The press is refused when idle on
                        // it, when stepping while already on it, or when on item 2 while still
                        // snapping, where navigate would aim two items on, beyond item 1.
                        if (!this.circular && ((this.state == 0 && this.index == 1) || (this.state == 1 && (this.index == 1 || (this.index == 2 && this.snapping))))) {
                            canMove = false;
                        }
                        if (canMove) {
                            this.leftDown = true;
                            // While already moving, navigate decides whether the press changes the
                            // target; if it returns false, the press only latches the key and the
                            // move continues unchanged.
                            if (this.inMotion) {
                                if (this.navigate(1)) {
                                    this.state = 1;
                                    this.direction = 1;
                                    this.inMotion = true;
                                    // With key hold enabled the hold timer starts; update turns
                                    // the hold into auto-scroll once the timer has run out and
                                    // index has changed since the press.
                                    if (this.holdEnabled) {
                                        this.holding = true;
                                        this.holdTimer = this.holdDelay;
                                    }
                                    // Cleared so that only an index change after this press can
                                    // promote the hold to auto-scroll.
                                    this.indexChanged = false;
                                }
                            }
                            else {
                                // From rest, startSnap derives index from scrollPos and aims one
                                // item to the left, wrapping to the last item from item 1.
                                this.state = 1;
                                this.direction = 1;
                                this.startSnap(true);
                                this.inMotion = true;
                                if (this.holdEnabled) {
                                    this.holding = true;
                                    this.holdTimer = this.holdDelay;
                                }
                                this.indexChanged = false;
                            }
                        }
                    }
                    // Latched whether or not motion started; both arrows stay disabled until
                    // update sees both keys released.
                    this.leftLatched = true;
                    this.leftEnabled = false;
                    this.rightEnabled = false;
                    break;
                }
                // Mirror of the left case with direction 2 toward higher indexes.
                case Canvas.KEY_NUM6: { // keypad 6: scroll right
                    if ((this.state == 0 || this.state == 1 || (this.state == 2 && !this.autoScrolling)) && this.rightEnabled) {
                        boolean canMove = true;
                        // Without wrap, itemCount is the right end: refused when idle on it, when
                        // stepping on it, or when on the item before it while still snapping.
                        if (!this.circular && ((this.state == 0 && this.index == this.itemCount) || (this.state == 1 && (this.index == this.itemCount || (this.index == this.itemCount - 1 && this.snapping))))) {
                            canMove = false;
                        }
                        if (canMove) {
                            this.rightDown = true;
                            if (this.inMotion) {
                                if (this.navigate(2)) {
                                    this.indexChanged = false;
                                    this.state = 1;
                                    this.direction = 2;
                                    this.inMotion = true;
                                    if (this.holdEnabled) {
                                        this.holding = true;
                                        this.holdTimer = this.holdDelay;
                                    }
                                }
                            }
                            else {
                                this.indexChanged = false;
                                this.state = 1;
                                this.direction = 2;
                                this.startSnap(true);
                                this.inMotion = true;
                                if (this.holdEnabled) {
                                    this.holding = true;
                                    this.holdTimer = this.holdDelay;
                                }
                            }
                        }
                    }
                    this.rightLatched = true;
                    this.leftEnabled = false;
                    this.rightEnabled = false;
                    break;
                }
            }
        }
        else if (action == 1) {
            // A release always ends the hold timer. If auto-scroll was running in the released
            // key's direction, it stops and settleToNearest picks a stopping item; state stays 2,
            // so update then approaches that item through advanceTowardTarget.
            switch (key) {
                case Canvas.KEY_NUM4: {
                    this.leftDown = false;
                    this.leftLatched = false;
                    this.holding = false;
                    if (this.state == 2 && this.direction == 1) {
                        this.autoScrolling = false;
                        this.settleToNearest();
                    }
                    break;
                }
                case Canvas.KEY_NUM6: {
                    this.rightDown = false;
                    this.rightLatched = false;
                    this.holding = false;
                    if (this.state == 2 && this.direction == 2) {
                        this.autoScrolling = false;
                        this.settleToNearest();
                    }
                    break;
                }
            }
        }
    }
    
    /**
     * Must follow configure, since it reads itemCount, and precede any motion or drawing, since
     * lastItemPos and wrapLength depend on it. With 5 items of size 60 and gap 0, lastItemPos is
     * -240 and wrapLength 300.
     */
    public final void setItemSize(final int itemSize) {
        this.itemSize = itemSize;
        this.lastItemPos = this.positionOf(this.itemCount);
        this.wrapLength = this.itemCount * (this.itemSize + this.gap);
    }
    
    /**
     * Vertical term in advanceTowardTarget's distance; startSnap, settleToNearest and
     * setStartIndex set it to the item row's top, 160 - itemHeight/2 + centerOffset.
     */
    int rowY;
    
    /**
     * scrollPos value the current move ends at; it may lie outside 0..lastItemPos when the move
     * crosses an end.
     */
    int targetPos;
    
    /**
     * Each frame: re-enables the arrows once both keys are up, promotes a hold to auto-scroll,
     * moves scrollPos according to state, and handles crossings of half or whole slots measured
     * from anchorPos, jumping scrollPos by wrapLength across the ends. It then recomputes index
     * from scrollPos and advances the arrow sprites' animation.
     */
    public final void update(final int elapsed) {
        if (this.items != null) {
            if ((!this.leftEnabled || !this.rightEnabled) && !this.leftLatched && !this.rightLatched) {
                this.leftEnabled = true;
                this.rightEnabled = true;
            }
            // a held key switches to continuous scrolling once the delay has passed
            if (this.inMotion && this.holding && (this.holdTimer > 0 || this.indexChanged)) {
                // Once the timer is spent, the block is skipped until index changes, so promotion
                // waits for the hold to reach a new item.
                this.holdTimer -= elapsed;
                if (this.holdTimer <= 0 && this.indexChanged) {
                    this.holding = false;
                    this.autoScrolling = true;
                    this.state = 2;
                    // Auto-scroll uses slowSpeed; arrival restores fastSpeed.
                    this.speed = this.slowSpeed;
                }
            }
            if (this.inMotion) {
                boolean arrived = false;
                if (this.state == 1 || this.state == 3) {
                    arrived = this.advanceTowardTarget(elapsed);
                }
                else if (this.state == 2) {
                    if (this.autoScrolling) {
                        // Distance per frame is speed times elapsed over 1000: speed 120 with
                        // elapsed 50 gives 6 pixels. Direction 1 raises scrollPos, bringing lower
                        // indexes toward the centre.
                        final int step = this.speed * elapsed / 1000;
                        switch (this.direction) {
                            case 1: {
                                this.scrollPos += step;
                                // Without wrap, passing item 2's position hands over to a normal
                                // step: index 2 and startSnap(false) aim at position 0, so
                                // auto-scroll ends exactly on item 1.
                                if (!this.circular && this.scrollPos > this.positionOf(2)) {
                                    this.autoScrolling = false;
                                    this.index = 2;
                                    this.state = 1;
                                    this.startSnap(false);
                                }
                                break;
                            }
                            case 2: {
                                this.scrollPos -= step;
                                // Mirror case: passing item itemCount-1 makes the final step aim
                                // at the last item.
                                if (!this.circular && this.scrollPos < this.positionOf(this.itemCount - 1)) {
                                    this.autoScrolling = false;
                                    this.index = this.itemCount - 1;
                                    this.state = 1;
                                    this.startSnap(false);
                                }
                                break;
                            }
                        }
                    }
                    else {
                        arrived = this.advanceTowardTarget(elapsed);
                    }
                }
                // advanceTowardTarget reports arrival when the next step would reach or pass the
                // target, so scrollPos is copied from targetPos here to land on it exactly before
                // returning to idle at fast speed.
                if (arrived) {
                    this.lastIndex = this.index;
                    this.prevIndex = this.index;
                    this.scrollPos = this.targetPos;
                    this.speed = this.fastSpeed;
                    this.state = 0;
                    this.inMotion = false;
                }
                else if (this.state == 1) {
                    // While snapping, the first crossing of half an item from anchorPos ends the
                    // snapping phase. If that leaves scrollPos at or above 0 (findIndexForScroll
                    // gives -1), scrollPos and anchorPos jump back by wrapLength to the matching
                    // spot beyond the last item. The target then moves to the last item unless it
                    // already points at itemCount-1.
                    if (this.snapping) {
                        switch (this.direction) {
                            case 1: {
                                if (this.scrollPos >= this.anchorPos + (this.itemSize >> 1)) {
                                    this.anchorPos += this.itemSize >> 1;
                                    if (this.findIndexForScroll() == -1) {
                                        this.scrollPos -= this.wrapLength;
                                        this.anchorPos -= this.wrapLength;
                                        if (this.targetPos != this.positionOf(this.itemCount - 1)) {
                                            this.targetPos = this.positionOf(this.itemCount);
                                        }
                                    }
                                    this.snapping = false;
                                }
                                break;
                            }
                            case 2: {
                                // Mirror: a crossing that takes scrollPos beyond the last item's
                                // slot jumps forward by wrapLength, and the target becomes item 1
                                // (0) unless it already is item 2.
                                if (this.scrollPos <= this.anchorPos - (this.itemSize >> 1)) {
                                    this.anchorPos -= this.itemSize >> 1;
                                    if (this.findIndexForScroll() == this.itemCount - 1) {
                                        this.scrollPos += this.wrapLength;
                                        this.anchorPos += this.wrapLength;
                                        if (this.targetPos != this.positionOf(2)) {
                                            this.targetPos = 0;
                                        }
                                    }
                                    this.snapping = false;
                                }
                                break;
                            }
                        }
                    }
                }
                else if (this.state == 2) {
                    // In state 2 the first crossing is measured at half an item and later ones at
                    // a whole item, advancing anchorPos each time. Wrapping works as in state 1,
                    // but the target is re-pointed only once auto-scroll has stopped, because
                    // targetPos is not used while it runs.
                    switch (this.direction) {
                        case 1: {
                            if (this.snapping) {
                                if (this.scrollPos >= this.anchorPos + (this.itemSize >> 1)) {
                                    this.anchorPos += this.itemSize >> 1;
                                    if (this.findIndexForScroll() == -1) {
                                        this.scrollPos -= this.wrapLength;
                                        this.anchorPos -= this.wrapLength;
                                        if (!this.autoScrolling) {
                                            this.targetPos = this.positionOf(this.itemCount);
                                        }
                                    }
                                    this.snapping = false;
                                }
                                break;
                            }
                            if (this.scrollPos >= this.anchorPos + this.itemSize) {
                                this.anchorPos += this.itemSize;
                                if (this.findIndexForScroll() == -1) {
                                    this.scrollPos -= this.wrapLength;
                                    this.anchorPos -= this.wrapLength;
                                    if (!this.autoScrolling) {
                                        this.targetPos = this.positionOf(this.itemCount);
                                    }
                                }
                            }
                            break;
                        }
                        case 2: {
                            if (this.snapping) {
                                if (this.scrollPos <= this.anchorPos - (this.itemSize >> 1)) {
                                    this.anchorPos -= this.itemSize >> 1;
                                    if (this.findIndexForScroll() == this.itemCount - 1) {
                                        this.scrollPos += this.wrapLength;
                                        this.anchorPos += this.wrapLength;
                                        if (!this.autoScrolling) {
                                            this.targetPos = 0;
                                        }
                                    }
                                    this.snapping = false;
                                }
                                break;
                            }
                            if (this.scrollPos <= this.anchorPos - this.itemSize) {
                                this.anchorPos -= this.itemSize;
                                if (this.findIndexForScroll() == this.itemCount - 1) {
                                    this.scrollPos += this.wrapLength;
                                    this.anchorPos += this.wrapLength;
                                    if (!this.autoScrolling) {
                                        this.targetPos = 0;
                                    }
                                }
                            }
                            break;
                        }
                    }
                }
                else if (this.state == 3) {
                    // The scripted scroll uses the same crossing rules; on a wrap the target
                    // becomes -wrapIndex slots, the destination prepared by setStartIndex. Moving
                    // right, a target of exactly itemCount slots (start target 1) becomes 0
                    // instead.
                    switch (this.direction) {
                        case 1: {
                            if (this.snapping) {
                                if (this.scrollPos >= this.anchorPos + (this.itemSize >> 1)) {
                                    this.anchorPos += this.itemSize >> 1;
                                    if (this.findIndexForScroll() == -1) {
                                        this.scrollPos -= this.wrapLength;
                                        this.anchorPos -= this.wrapLength;
                                        if (CarouselMenu.wrapIndex > 0) {
                                            this.targetPos = -CarouselMenu.wrapIndex * (this.itemSize + this.gap);
                                        }
                                    }
                                    this.snapping = false;
                                }
                                break;
                            }
                            if (this.scrollPos >= this.anchorPos + this.itemSize) {
                                this.anchorPos += this.itemSize;
                                if (this.findIndexForScroll() == -1) {
                                    this.scrollPos -= this.wrapLength;
                                    this.anchorPos -= this.wrapLength;
                                    if (CarouselMenu.wrapIndex > 0) {
                                        this.targetPos = -CarouselMenu.wrapIndex * (this.itemSize + this.gap);
                                    }
                                }
                            }
                            break;
                        }
                        case 2: {
                            if (this.snapping) {
                                if (this.scrollPos <= this.anchorPos - (this.itemSize >> 1)) {
                                    this.anchorPos -= this.itemSize >> 1;
                                    if (this.findIndexForScroll() == this.itemCount - 1) {
                                        this.scrollPos += this.wrapLength;
                                        this.anchorPos += this.wrapLength;
                                        if (this.targetPos == -(this.itemCount * (this.itemSize + this.gap))) {
                                            this.targetPos = 0;
                                        }
                                        else {
                                            this.targetPos = -CarouselMenu.wrapIndex * (this.itemSize + this.gap);
                                        }
                                    }
                                    this.snapping = false;
                                }
                                break;
                            }
                            if (this.scrollPos <= this.anchorPos - this.itemSize) {
                                this.anchorPos -= this.itemSize;
                                if (this.findIndexForScroll() == this.itemCount - 1) {
                                    this.scrollPos += this.wrapLength;
                                    this.anchorPos += this.wrapLength;
                                    if (this.targetPos == -(this.itemCount * (this.itemSize + this.gap))) {
                                        this.targetPos = 0;
                                    }
                                    else {
                                        this.targetPos = -CarouselMenu.wrapIndex * (this.itemSize + this.gap);
                                    }
                                }
                            }
                            break;
                        }
                    }
                }
            }
            // derive the 1-based index of the centred item from the scroll position
            final int slot = this.itemSize + this.gap;
            // While moving, the position is shifted half a slot more negative before dividing, so
            // index changes at the half-way point: with slot 60, scrollPos -90 gives -120/60 = -2
            // and index 3, whereas direction 0 gives index 2.
            int pos = this.scrollPos;
            if (this.direction == 1 || this.direction == 2) {
                pos -= slot >> 1;
            }
            // Integer division truncates toward zero, so a positive scrollPos below one slot still
            // gives index 1. Results out of range wrap: above itemCount to 1, below 1 to itemCount
            // (scrollPos 70 with slot 60 at direction 0 gives 0, hence itemCount).
            int newIndex = -(pos / slot) + 1;
            if (newIndex > this.itemCount) {
                newIndex = 1;
            }
            else if (newIndex < 1) {
                newIndex = this.itemCount;
            }
            this.index = newIndex;
            // indexChanged stays set until an accepted press clears it; the hold promotion reads
            // it.
            if (this.prevIndex != this.index) {
                this.indexChanged = true;
            }
            this.prevIndex = this.index;
        }
        // Arrow sprites animate every frame, whether or not the carousel is moving.
        if (this.hasSprites) {
            if (this.leftSprite != null) {
                this.leftSprite.update(elapsed);
            }
            if (this.rightSprite != null) {
                this.rightSprite.update(elapsed);
            }
        }
    }
    
    /**
     * Counts whole slots from scrollPos up to zero, minus one: -1 when scrollPos is 0 or positive,
     * otherwise ceil(-scrollPos/slot) - 1, so slot 60 and -130 give 2. It reaches itemCount-1 only
     * once scrollPos is below lastItemPos, which update treats as running past the last item.
     * itemSize + gap must be positive or the loop never ends.
     */
    private int findIndexForScroll() {
        final int slot = this.itemSize + this.gap;
        int result = -1;
        for (int pos = this.scrollPos; pos < 0; pos += slot) {
            ++result;
        }
        return result;
    }
    
    /**
     * Moves the scroll position toward the target; returns true once it has arrived.
     */
    private boolean advanceTowardTarget(final int elapsed) {
        // dy is rowY rather than a vertical gap, so distance is zero only when both the horizontal
        // gap and rowY are zero; otherwise arrival is decided by the per-direction tests further
        // down.
        final int dx = this.targetPos - this.scrollPos;
        final int dy = this.rowY;
        final int absX = Math.abs(dx);
        final int absY = Math.abs(dy);
        // For a gap of 100 and rowY 50, min 50 adds 50*104/256 = 20, giving 120.
        final int min = Math.min(absX, absY);
        // approximate distance: max + about 0.4 * min
        final int distance = Math.max(absX, absY) + ((min << 7) - (min << 4) - (min << 3) >> 8);
        if (distance > 0) {
            int velocity = 0;
            // The sign of velocity follows direction; with direction 0 it stays 0 and the method
            // reports arrival.
            if (this.direction == 1) {
                velocity = this.speed;
            }
            else if (this.direction == 2) {
                velocity = -this.speed;
            }
            // slow down over the last animFrames steps of 3 pixels
            final int remaining = Math.abs(this.targetPos - this.scrollPos);
            // When the remaining gap falls in the band above 3*(step-1) and up to 3*step, speed
            // drops to about step/animFrames of full: with animFrames 15 and speed 240, a gap of 5
            // is band 2 and gives 240 - 13*16 = 32. Gaps above 3*(animFrames-1) keep full speed.
            for (int step = 1; step < this.animFrames; ++step) {
                if (remaining <= step * 3 && remaining > (step - 1) * 3) {
                    velocity = velocity - (this.animFrames - step) * (velocity / this.animFrames);
                    break;
                }
            }
            if (velocity != 0) {
                // Rounding can make the step zero at low speed or on short frames, so it is forced
                // to at least 1 pixel, or 3 pixels in the scripted state 3, in the direction of
                // travel.
                int delta = velocity * elapsed / 1000;
                if (this.state == 3) {
                    if (Math.abs(delta) < 3) {
                        if (this.direction == 1) {
                            delta = 3;
                        }
                        else if (this.direction == 2) {
                            delta = -3;
                        }
                    }
                }
                else if (delta == 0) {
                    if (this.direction == 1) {
                        delta = 1;
                    }
                    else if (this.direction == 2) {
                        delta = -1;
                    }
                }
                if (this.direction == 1) {
                    // Wrapping left from item 1 to the last item: once scrollPos is half an item
                    // past 0 it jumps back by wrapLength. Arrival is not tested in this branch
                    // until index reaches the last item, because the target lies beyond the jump.
                    if (this.targetPos == this.lastItemPos && (this.lastIndex == 2 || this.lastIndex == 1 || this.lastIndex == this.itemCount) && this.index != this.itemCount) {
                        if (this.scrollPos >= this.itemSize >> 1) {
                            this.scrollPos -= this.wrapLength;
                        }
                        this.scrollPos += delta;
                        return false;
                    }
                    // A leg from item 1 toward itemCount-1 also moves untested while scrollPos is
                    // still positive, before update's crossing handling has wrapped it; after that
                    // the normal test applies.
                    if (this.targetPos == this.positionOf(this.itemCount - 1) && this.lastIndex == 1) {
                        if (this.scrollPos > 0) {
                            this.scrollPos += delta;
                            return false;
                        }
                        if (this.scrollPos + delta < this.targetPos) {
                            this.scrollPos += delta;
                            return false;
                        }
                    }
                    else if (this.scrollPos + delta < this.targetPos) {
                        this.scrollPos += delta;
                        return false;
                    }
                }
                else {
                    if (this.direction != 2) {
                        return false;
                    }
                    // Mirror wrap from the last item to item 1: once scrollPos is half an item
                    // beyond lastItemPos it jumps forward by wrapLength, and arrival is not tested
                    // until index reaches 1.
                    if (this.targetPos == 0 && (this.lastIndex == this.itemCount - 1 || this.lastIndex == this.itemCount || this.lastIndex == 1) && this.index != 1) {
                        this.scrollPos += delta;
                        if (this.scrollPos <= this.lastItemPos - (this.itemSize >> 1)) {
                            this.scrollPos += this.wrapLength;
                        }
                        return false;
                    }
                    // A leg from the last item toward item 2 moves untested while scrollPos is
                    // still below lastItemPos.
                    if (this.targetPos == this.positionOf(2) && this.lastIndex == this.itemCount) {
                        if (this.scrollPos < this.lastItemPos) {
                            this.scrollPos += delta;
                            return false;
                        }
                        if (this.scrollPos + delta > this.targetPos) {
                            this.scrollPos += delta;
                            return false;
                        }
                    }
                    else if (this.scrollPos + delta > this.targetPos) {
                        this.scrollPos += delta;
                        return false;
                    }
                }
            }
            return true;
        }
        return true;
    }
    
    /**
     * Maps a 1-based index to the scrollPos that centres it: n 1 gives 0, and n 3 with slot 60
     * gives -120. Values of n outside 1..itemCount give positions beyond the ends.
     */
    private int positionOf(final int n) {
        return -(n - 1) * (this.itemSize + this.gap);
    }
    
    /**
     * Begins a one-item leg in the current direction, which must already be set. With fromScroll,
     * index is recomputed from scrollPos without the half-slot shift that update uses. The leg's
     * start becomes anchorPos and lastIndex. The target is the neighbour, wrapping to the last
     * item from item 1 or to position 0 from the last. animFrames 15 eases over the final 42
     * pixels.
     */
    private void startSnap(final boolean fromScroll) {
        if (fromScroll) {
            this.index = -(this.scrollPos / (this.itemSize + this.gap)) + 1;
        }
        this.animFrames = 15;
        this.lastIndex = this.index;
        this.prevIndex = this.index;
        this.anchorPos = this.scrollPos;
        this.snapping = true;
        switch (this.direction) {
            case 1: {
                if (this.index == 1) {
                    this.targetPos = this.lastItemPos;
                    break;
                }
                this.targetPos = this.positionOf(this.index - 1);
                break;
            }
            case 2: {
                if (this.index == this.itemCount) {
                    this.targetPos = 0;
                    break;
                }
                this.targetPos = this.positionOf(this.index + 1);
                break;
            }
        }
        this.rowY = 160 - this.itemHeight / 2 + this.centerOffset;
    }
    
    /**
     * Retargets a scroll that is already running; returns true if the target changed.
     */
    private boolean navigate(final int dir) {
        // Called only while a move is running; the branches are tried in order and the first match
        // sets the new target and speed, and leaves retargeted false when none match.
        boolean retargeted = false;
        this.animFrames = 15;
        switch (dir) {
            case 1: {
                // Going left while a wrap from item 1 to the last item is under way extends it one
                // more item, to itemCount-1, at slow speed.
                if ((this.lastIndex == 1 || this.lastIndex == this.itemCount) && this.targetPos == this.lastItemPos) {
                    retargeted = true;
                    this.speed = this.slowSpeed;
                    this.targetPos = this.positionOf(this.itemCount - 1);
                    break;
                }
                // A leg that started on the last item but has left the 0..lastItemPos range is
                // sent back to the last item at fast speed.
                if (this.lastIndex == this.itemCount && (this.scrollPos < this.lastItemPos || this.scrollPos > 0)) {
                    retargeted = true;
                    this.speed = this.fastSpeed;
                    this.targetPos = this.lastItemPos;
                    break;
                }
                // Target still ahead within one slot: the move is extended at slow speed. While
                // snapping the target becomes two items from index; after the half-way crossing a
                // new leg starts here toward index-1, re-anchored as in startSnap. From item 2,
                // before reaching item 2's position, the extension wraps to the last item.
                if (this.targetPos > this.scrollPos && this.scrollPos > this.targetPos - (this.itemSize + this.gap)) {
                    retargeted = true;
                    this.speed = this.slowSpeed;
                    if (this.lastIndex == 2 && this.scrollPos > this.positionOf(2)) {
                        this.targetPos = this.lastItemPos;
                        break;
                    }
                    if (this.snapping) {
                        this.targetPos = this.positionOf(this.index - 2);
                        break;
                    }
                    this.targetPos = this.positionOf(this.index - 1);
                    this.lastIndex = this.index;
                    this.prevIndex = this.index;
                    this.anchorPos = this.scrollPos;
                    this.snapping = true;
                    break;
                }
                // Target behind within one slot, as when the running leg goes the other way: the
                // move turns at fast speed, back to the current item while snapping, otherwise on
                // to index-1 as a new leg.
                if (this.targetPos < this.scrollPos && this.scrollPos < this.targetPos + (this.itemSize + this.gap)) {
                    retargeted = true;
                    this.speed = this.fastSpeed;
                    if (this.snapping) {
                        this.targetPos = this.positionOf(this.index);
                        break;
                    }
                    this.targetPos = this.positionOf(this.index - 1);
                    this.lastIndex = this.index;
                    this.prevIndex = this.index;
                    this.anchorPos = this.scrollPos;
                    this.snapping = true;
                }
                break;
            }
            case 2: {
                // Mirror of the left branches, with item 1 and item 2 in the roles of the last
                // item and the one before it, and targets 0 and positionOf(2).
                if ((this.lastIndex == this.itemCount || this.lastIndex == 1) && this.targetPos == 0) {
                    retargeted = true;
                    this.speed = this.slowSpeed;
                    this.targetPos = this.positionOf(2);
                    break;
                }
                if (this.lastIndex == 1 && (this.scrollPos < this.lastItemPos || this.scrollPos > 0)) {
                    retargeted = true;
                    this.speed = this.fastSpeed;
                    this.targetPos = 0;
                    break;
                }
                if (this.targetPos < this.scrollPos && this.scrollPos < this.targetPos + (this.itemSize + this.gap)) {
                    retargeted = true;
                    this.speed = this.slowSpeed;
                    if (this.lastIndex == this.itemCount - 1 && this.scrollPos < this.positionOf(this.itemCount - 1)) {
                        this.targetPos = 0;
                        break;
                    }
                    if (this.snapping) {
                        this.targetPos = this.positionOf(this.index + 2);
                        break;
                    }
                    this.targetPos = this.positionOf(this.index + 1);
                    this.lastIndex = this.index;
                    this.prevIndex = this.index;
                    this.anchorPos = this.scrollPos;
                    this.snapping = true;
                    break;
                }
                if (this.targetPos > this.scrollPos && this.scrollPos > this.targetPos - (this.itemSize + this.gap)) {
                    retargeted = true;
                    this.speed = this.fastSpeed;
                    if (this.snapping) {
                        this.targetPos = this.positionOf(this.index);
                        break;
                    }
                    this.targetPos = this.positionOf(this.index + 1);
                    this.lastIndex = this.index;
                    this.prevIndex = this.index;
                    this.anchorPos = this.scrollPos;
                    this.snapping = true;
                }
                break;
            }
        }
        return retargeted;
    }
    
    /**
     * Picks where a released auto-scroll stops, in its direction of travel: the current item if
     * scrollPos has not yet passed it, otherwise the next one. With slot 60 moving left at index
     * 3, scrollPos -130 targets -120, while -100 targets -60. Past the last item while index is 1,
     * the target is the last item. animFrames 16 eases over the last 45 pixels.
     */
    private void settleToNearest() {
        this.animFrames = 16;
        switch (this.direction) {
            case 1: {
                if (this.index == 1 && this.scrollPos < this.lastItemPos) {
                    this.targetPos = this.positionOf(this.itemCount);
                    break;
                }
                final int currentPos = this.positionOf(this.index);
                if (this.scrollPos <= currentPos) {
                    this.targetPos = currentPos;
                    break;
                }
                this.targetPos = this.positionOf(this.index - 1);
                break;
            }
            case 2: {
                final int currentPos = this.positionOf(this.index);
                if (this.scrollPos >= currentPos) {
                    this.targetPos = currentPos;
                    break;
                }
                this.targetPos = this.positionOf(this.index + 1);
                break;
            }
        }
        this.rowY = 160 - this.itemHeight / 2 + this.centerOffset;
    }
    
    /**
     * Starts a scripted slow scroll (state 3) from index to targetIndex, always moving right. A
     * target above index is reached directly. A lower target is reached by running past the last
     * item: with 5 items, start 4 and target 2, targetPos is -7 slots and wrapIndex 1, and after
     * update wraps by 5 slots it retargets to -1 slot, item 2. Target 1 uses -itemCount slots,
     * which update turns into 0.
     */
    public final void setStartIndex(final int index, final int targetIndex) {
        this.direction = 2;
        this.index = index;
        this.lastIndex = this.index;
        this.prevIndex = this.index;
        this.scrollPos = this.positionOf(index);
        this.anchorPos = this.scrollPos;
        this.initialPos = this.scrollPos;
        CarouselMenu.wrapIndex = -1;
        this.targetPos = this.positionOf(targetIndex);
        if (this.direction == 1) {
            if (targetIndex > index) {
                CarouselMenu.wrapIndex = targetIndex - 1;
                this.targetPos = -this.targetPos;
            }
        }
        else if (this.direction == 2) {
            if (targetIndex == 1) {
                this.targetPos = -(this.itemCount * (this.itemSize + this.gap));
            }
            else if (targetIndex < index) {
                CarouselMenu.wrapIndex = targetIndex - 1;
                this.targetPos = -((this.itemCount - 1 + (index - 1)) * (this.itemSize + this.gap));
            }
        }
        this.rowY = 160 - this.itemHeight / 2 + this.centerOffset;
        this.speed = this.slowSpeed;
        this.spareTimer = 0;
        // 30 easing bands stretch the slowdown over the last 87 pixels; advanceTowardTarget's
        // 3-pixel minimum step in state 3 keeps the run from crawling.
        this.animFrames = 30;
        this.state = 3;
        this.inMotion = true;
        this.snapping = true;
    }
    
    /**
     * Jumps without animation: n is zero-based, so n 2 shows item 3 at -2 slots. State, target and
     * anchor are left unchanged.
     */
    public final void setCurrentIndex(final int n) {
        this.index = n + 1;
        this.lastIndex = this.index;
        this.prevIndex = this.index;
        this.scrollPos = -n * (this.itemSize + this.gap);
    }
    
    /**
     * Item i is laid out i slots right of the centre x 120, shifted by scrollPos, and drawn only
     * if it lies within a margin of the 240 by 320 screen.
     */
    public final void drawItems(final Graphics graphics) {
        if (this.items == null) {
            return;
        }
        // offset is reassigned in the loop; its value after the final iteration, the last item's,
        // is reused for the neighbour copy below.
        int offset = this.scrollPos;
        for (int i = 0; i < this.itemCount; ++i) {
            int baseX;
            // First and last items are centred using their own widths, the rest using item 1's
            // width.
            if (i == 0) {
                baseX = 120 - (this.firstWidth >> 1);
            }
            else if (i == this.itemCount - 1) {
                baseX = i * this.itemSize + 120 - (this.lastWidth >> 1);
            }
            else {
                baseX = i * this.itemSize + 120 - (this.middleWidth >> 1);
            }
            final int itemY = 160 - (this.itemHeight >> 1) + this.centerOffset;
            int itemX;
            // the first and last items wrap around to the other end
            if (i == 0 && this.scrollPos < this.lastItemPos) {
                offset = this.scrollPos + this.wrapLength;
                itemX = baseX + offset;
            }
            else if (i == this.itemCount - 1 && this.scrollPos > 0) {
                offset = this.wrapLength - this.scrollPos;
                itemX = baseX - offset;
            }
            else {
                offset = this.scrollPos;
                itemX = baseX + offset;
            }
            // Culling leaves drawX and drawY holding the previous position of an item now off
            // screen.
            if (itemX > -this.middleWidth && itemX < 240 + this.middleWidth && itemY > -this.itemHeight && itemY < 320 + this.itemHeight) {
                this.items[i].draw(graphics, itemX, itemY);
                this.drawX[i] = itemX;
                this.drawY[i] = itemY;
            }
        }
        // In circular mode a neighbour copy is drawn one slot outside the row: the last item left
        // of item 1 when index is 1, and item 1 right of the last item when index is itemCount.
        if (this.circular) {
            if (this.index == 1) {
                final int baseX = -1 * this.itemSize + 120 - this.middleWidth / 2;
                final int itemY = 160 - this.itemHeight / 2 + this.centerOffset;
                final int itemX = baseX + offset;
                if (itemX > -this.middleWidth && itemX < 240 + this.middleWidth && itemY > -this.itemHeight && itemY < 320 + this.itemHeight) {
                    this.items[this.itemCount - 1].draw(graphics, itemX, itemY);
                }
            }
            else if (this.index == this.itemCount) {
                final int baseX = this.itemCount * this.itemSize + 120 - this.middleWidth / 2;
                final int itemY = 160 - this.itemHeight / 2 + this.centerOffset;
                final int itemX = baseX + offset;
                if (itemX > -this.middleWidth && itemX < 240 + this.middleWidth && itemY > -this.itemHeight && itemY < 320 + this.itemHeight) {
                    this.items[0].draw(graphics, itemX, itemY);
                }
            }
        }
    }
    
    /**
     * Draws nothing without sprites or during the scripted state 3. Without wrap, an arrow shows
     * only when there is an item on its side.
     */
    public final void drawArrows(final Graphics graphics, final boolean active) {
        if (!this.hasSprites) {
            return;
        }
        if (this.state == 3) {
            return;
        }
        Rect bounds = null;
        // Only styles 0 and 1 read frameLayout; style 2, the one configure sets, places the arrows
        // from offsetX and offsetY alone.
        switch (this.layoutStyle) {
            case 0: {
                bounds = CarouselMenu.frameLayout.getBounds();
                break;
            }
            case 1: {
                bounds = CarouselMenu.frameLayout.getBounds();
                break;
            }
        }
        boolean showLeft = false;
        boolean showRight = false;
        if (this.circular) {
            showLeft = true;
            showRight = true;
        }
        else {
            if (this.index > 1) {
                showLeft = true;
            }
            if (this.index < this.itemCount) {
                showRight = true;
            }
        }
        if (showLeft) {
            switch (this.layoutStyle) {
                case 0: {
                    this.leftSprite.draw(graphics, bounds.x, bounds.y);
                    break;
                }
                case 1: {
                    this.leftSprite.draw(graphics, bounds.x, bounds.y + bounds.height - this.leftSprite.getHeight());
                    break;
                }
                case 2: {
                    final int arrowX = this.offsetX;
                    // The pressed sprite replaces the normal one while the key is held, centred
                    // using the normal sprite's height.
                    if (this.leftDown) {
                        final int arrowY = 160 - (this.leftSprite.getHeight() >> 1) + this.offsetY;
                        this.leftPressedSprite.draw(graphics, arrowX, arrowY);
                        break;
                    }
                    final int arrowY = 160 - (this.leftSprite.getHeight() >> 1) + this.offsetY;
                    this.leftSprite.draw(graphics, arrowX, arrowY);
                    break;
                }
            }
        }
        if (showRight) {
            switch (this.layoutStyle) {
                case 0: {
                    this.rightSprite.draw(graphics, bounds.x + bounds.width - this.rightSprite.getWidth(), bounds.y);
                    return;
                }
                case 1: {
                    this.rightSprite.draw(graphics, bounds.x + bounds.width - this.rightSprite.getWidth(), bounds.y + bounds.height - this.rightSprite.getHeight());
                    return;
                }
                case 2: {
                    // The right arrow mirrors the left, inset offsetX from the right edge at x
                    // 240.
                    final int arrowX = 240 - this.rightSprite.getWidth() - this.offsetX;
                    if (this.rightDown) {
                        final int arrowY = 160 - (this.rightSprite.getHeight() >> 1) + this.offsetY;
                        this.rightPressedSprite.draw(graphics, arrowX, arrowY);
                        return;
                    }
                    final int arrowY = 160 - (this.rightSprite.getHeight() >> 1) + this.offsetY;
                    this.rightSprite.draw(graphics, arrowX, arrowY);
                    break;
                }
            }
        }
    }
}
