/*
 * Base for grid sprites, holding position, animation state and a ring buffer of visited cells.
 * Animation data lives in static tables: frames[kind][animation] lists frame numbers and
 * attributes holds per-frame values, and setAnimation and advanceFrame copy the current frame's
 * fields 2 and 3 into frameX and frameY. update moves the sprite toward targetPos, records each
 * cell it reaches and calls Steering.steer to pick the next move. moveTo clamps to the Board
 * bounds, and canMove tests a Board cell ahead. The static tables must be loaded before any sprite
 * animates.
 */
import javax.microedition.lcdui.Image;

public class Sprite {
    public boolean active = false;
    public byte kind;
    public byte mode;
    public byte frame;
    public byte animation = 0;
    public short maxTicks;
    public short tick;
    public byte repeatCount;
    public byte stepSize;
    /**
     * Capacity of the trail ring buffer; the modulo in update keeps trailHead and trailTail in 0
     * to 49.
     */
    public byte trailLength = 50;
    /**
     * Holds cell indices from Board.cellIndex, with -1 for an empty slot; reset allocates it only
     * for mode 2 sprites.
     */
    public short[] trail;
    public byte trailHead;
    public byte trailTail;
    public static byte[][][] frames = null;
    /**
     * Six shorts per frame, starting at offsets[kind].
     */
    public static short[] attributes = null;
    public static short[] offsets = null;
    public int posX;
    public int posY;
    public int spawnX;
    public int spawnY;
    public int startX;
    public int startY;
    public short frameX;
    public short frameY;
    public short rate;
    public static short speed = 3;
    public int delay;
    public byte state = 0;
    public byte direction;
    byte frameIndex = 0;
    /**
     * Cycles through 0 to 19 in update and starts at 1 after reset.
     */
    short frameCounter;
    public boolean visible;
    public Image image;
    public byte effectIndex;
    /**
     * The coordinate, on the axis of the current move, at which states 1 to 4 stop.
     */
    int targetPos;

    public Sprite(byte kind, byte imageIndex, int x, int y, byte mode, short reservedShort, byte reservedByte, short rate, byte halfStep, short maxTicks) {
        this.reset(kind, imageIndex, x, y, mode, reservedShort, reservedByte, rate, halfStep, maxTicks);
    }

    public final void reset(byte kind, byte imageIndex, int x, int y, byte mode, short reservedShort, byte reservedByte, short rate, byte halfStep, short maxTicks) {
        // GameWorld.images must already be loaded, since the image is looked up here.
        this.image = GameWorld.images[imageIndex];
        this.kind = kind;
        this.posX = x;
        this.startX = x;
        this.posY = y;
        this.startY = y;
        this.mode = mode;
        this.maxTicks = maxTicks;
        this.tick = 0;
        // mode 2 sprites remember the cells they passed through
        if (this.mode == 2) {
            this.trail = new short[this.trailLength];

            for(short i = 0; i < this.trailLength; ++i) {
                this.trail[i] = -1;
            }

            this.trailHead = 0;
            this.trailTail = 0;
        }

        this.rate = rate;
        this.delay = 0;
        this.repeatCount = 0;
        this.frameCounter = 1;
        // For example, halfStep 8 gives a 16-pixel step. The result is cast to byte, so it only
        // fits while halfStep is at most 63.
        this.stepSize = (byte)(halfStep * 2);
        this.visible = false;
        this.active = true;
        this.state = 0;
    }

    /**
     * For example, offsets[kind] 12, frame 2 and field 3 read attributes[12 + 12 + 3], i.e.
     * attributes[27].
     */
    public static final short getAttribute(int kind, int frame, int field) {
        return attributes[offsets[kind] + 6 * frame + field];
    }

    /**
     * Without restart, the frame index is kept unless it lies past the new animation's end. Any
     * exception is ignored, so a bad kind or animation leaves the sprite partly updated.
     */
    public static void setAnimation(Sprite sprite, byte animation, boolean restart, byte repeatCount) {
        try {
            sprite.animation = animation;
            sprite.repeatCount = repeatCount;
            if (restart) {
                sprite.frameIndex = 0;
            }

            if (sprite.frameIndex >= frames[sprite.kind][sprite.animation].length) {
                sprite.frameIndex = 0;
            }

            sprite.frame = frames[sprite.kind][sprite.animation][sprite.frameIndex];
            sprite.frameX = getAttribute(sprite.kind, sprite.frame, 2);
            sprite.frameY = getAttribute(sprite.kind, sprite.frame, 3);
        } catch (Exception e) {
        }
    }

    /**
     * Shows the current frame, then advances the index. repeatCount -1 loops forever and returns
     * true at each wrap, a positive value counts down once per full cycle, and 0 holds the last
     * frame and returns true. For example, three frames with repeatCount 1 show frames 0, 1 and 2;
     * the wrap drops repeatCount to 0 and sets the index to 2, so every later call shows frame 2
     * and returns true.
     */
    public static boolean advanceFrame(Sprite sprite) {
        boolean finished = false;
        sprite.frame = frames[sprite.kind][sprite.animation][sprite.frameIndex];
        sprite.frameX = getAttribute(sprite.kind, sprite.frame, 2);
        sprite.frameY = getAttribute(sprite.kind, sprite.frame, 3);
        if (sprite.repeatCount != 0 && frames[sprite.kind][sprite.animation].length > 0) {
            sprite.frameIndex = (byte)(sprite.frameIndex + 1);
            if (sprite.frameIndex >= frames[sprite.kind][sprite.animation].length) {
                sprite.frameIndex = 0;
                if (sprite.repeatCount > 0) {
                    sprite.repeatCount = (byte)(sprite.repeatCount - 1);
                }

                if (sprite.repeatCount == -1) {
                    finished = true;
                }
            }
        }

        if (sprite.repeatCount == 0) {
            finished = true;
            sprite.frameIndex = (byte)(frames[sprite.kind][sprite.animation].length - 1);
        }

        return finished;
    }

    public void update() {
        try {
            // States 1 to 4 move left, right, up and down by stepSize. On reaching targetPos, they
            // push the cell into the trail and steer again. State 10 waits until tick reaches
            // maxTicks, and any other state steers on every call.
            switch(this.state) {
                case 1:
                    advanceFrame(this);
                    if (this.posX - this.stepSize > this.targetPos) {
                        this.moveTo(this.posX - this.stepSize, this.posY);
                    } else {
                        this.moveTo(this.targetPos, this.posY);
                        // The head wraps, e.g. 49 + 1 becomes 50 % 50 = 0.
                        ++this.trailHead;
                        this.trailHead = (byte)(this.trailHead % this.trailLength);
                        this.trail[this.trailHead] = Board.cellIndex(this.posX, this.posY);
                        Steering.steer(this);
                    }
                    break;
                case 2:
                    advanceFrame(this);
                    if (this.posX + this.stepSize < this.targetPos) {
                        this.moveTo(this.posX + this.stepSize, this.posY);
                    } else {
                        this.moveTo(this.targetPos, this.posY);
                        ++this.trailHead;
                        this.trailHead = (byte)(this.trailHead % this.trailLength);
                        this.trail[this.trailHead] = Board.cellIndex(this.posX, this.posY);
                        Steering.steer(this);
                    }
                    break;
                case 3:
                    advanceFrame(this);
                    if (this.posY - this.stepSize > this.targetPos) {
                        this.moveTo(this.posX, this.posY - this.stepSize);
                    } else {
                        this.moveTo(this.posX, this.targetPos);
                        ++this.trailHead;
                        this.trailHead = (byte)(this.trailHead % this.trailLength);
                        this.trail[this.trailHead] = Board.cellIndex(this.posX, this.posY);
                        Steering.steer(this);
                    }
                    break;
                case 4:
                    advanceFrame(this);
                    if (this.posY + this.stepSize < this.targetPos) {
                        this.moveTo(this.posX, this.posY + this.stepSize);
                    } else {
                        this.moveTo(this.posX, this.targetPos);
                        ++this.trailHead;
                        this.trailHead = (byte)(this.trailHead % this.trailLength);
                        this.trail[this.trailHead] = Board.cellIndex(this.posX, this.posY);
                        Steering.steer(this);
                    }
                    break;
                case 10:
                    ++this.tick;
                    if (this.tick >= this.maxTicks) {
                        this.tick = 0;
                        this.visible = true;
                        // When the timeout expires, the sprite at effectIndex is hidden and this
                        // sprite asks for a new route.
                        GameWorld.sprites[this.effectIndex].active = false;
                        Steering.steer(this);
                        break;
                    }
                    break;
                default:
                    Steering.steer(this);
            }

            // every 20 ticks the oldest trail entry is dropped
            this.frameCounter = (short)((this.frameCounter + 1) % 20);
            // When head and tail coincide, the tail moves one slot on without clearing anything.
            // For example, both are 0 after reset, so the first update gives tail 1.
            if (this.trailHead == this.trailTail) {
                ++this.trailTail;
                this.trailTail = (byte)(this.trailTail % this.trailLength);
            } else {
                if (this.frameCounter == 0) {
                    this.trail[this.trailTail] = -1;
                    ++this.trailTail;
                    this.trailTail = (byte)(this.trailTail % this.trailLength);
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * x is capped at Board.width - 40, and a negative x keeps the old posX. A y from 1 to
     * Board.height - 1 is taken as is, a y at or past Board.height becomes Board.height, and a y
     * at or below 0 is ignored. For example, width 320 and x 300 give posX 280.
     */
    public final void moveTo(int x, int y) {
        if (x >= 0 && x < Board.width - 40) {
            this.posX = x;
        } else if (x >= Board.width - 40) {
            this.posX = Board.width - 40;
        }

        if (y > 0 && y < Board.height) {
            this.posY = y;
        } else {
            if (y < Board.height) {
                return;
            }

            this.posY = Board.height;
        }

    }

    /**
     * Jumps to the newest trail cell through Board.xOf and Board.yOf; it does nothing if that slot
     * is -1.
     */
    public final void rewindToTrail() {
        if (this.trail[this.trailHead] != -1) {
            this.posX = Board.xOf(this.trail[this.trailHead]);
            this.posY = Board.yOf(this.trail[this.trailHead]);
        }

    }

    /**
     * Probes one point 40 pixels from (posX + 20, posY - 20) in the given direction (1 left, 2 up,
     * 3 right, 4 down) and returns true when that cell's flags are nonzero. A probe past the board
     * edge returns false, and any other dir probes (0, 0).
     */
    public final boolean canMove(byte dir) {
        int checkX = 0;
        int checkY = 0;
        switch(dir) {
            case 1:
                checkX = this.posX - 20;
                checkY = this.posY - 20;
                if (checkX < 0 || checkY < 0) {
                    return false;
                }
                break;
            case 2:
                checkX = this.posX + 20;
                checkY = this.posY - 60;
                if (checkX > Board.width || checkY < 0) {
                    return false;
                }
                break;
            case 3:
                checkX = this.posX + 60;
                checkY = this.posY - 20;
                if (checkX > Board.width || checkY < 0) {
                    return false;
                }
                break;
            case 4:
                checkX = this.posX + 20;
                checkY = this.posY + 20;
                if (checkX > Board.width || checkY > Board.height) {
                    return false;
                }
        }

        return Board.flagsOf(Board.cells[Board.cellIndex(checkX, checkY)]) != 0;
    }
}
