/**
 * Moves the player one 40-pixel cell at a time and runs its timed sequences. update first turns a
 * pending key request into a step when the player is in state 0, then advances the current state.
 * States 1 to 4 slide the player. States 5 and 10 count a timer down on an effect sprite and cost
 * a life when it ends. States 6 to 9 shuttle sprite 0 out and back before resumeRoute picks the
 * outcome. Much of the state read and written here is static in GameWorld and Board and is shared
 * with other sprites.
 */
public final class PlayerSprite extends Sprite {
    /**
     * requestedDirection holds the direction requested by the keys (0 right, 1 left, 2 up, 3 down);
     * 10 means no request.
     */
    public byte requestedDirection = 10;
    public short pelletCount;
    /**
     * Starts at 3. One is lost each time the state 5 or 10 countdown ends, and it is held at 0
     * once it reaches zero.
     */
    public short lives;
    /**
     * In states 6 to 9, this is false while sprite 0 moves away and true once it turns back toward
     * its start.
     */
    public boolean flipped;
    public boolean dying;
    /**
     * Scratch reference reused for whichever sprite the current state or resumeRoute is working
     * on.
     */
    Sprite target;
    /**
     * Countdown for states 5 and 10; resumeRoute sets it to 30, and it becomes 60 after a life is
     * lost.
     */
    public short timer;
    public boolean waiting;
    /**
     * Index into Board.ghosts used by resumeRoute.
     */
    public short ghostIndex;

    public PlayerSprite(byte kind) {
        // The kind doubles as the image index. Mode -1 means no trail is allocated. halfStep 8
        // gives stepSize 16, though update below moves the player 8 pixels per call.
        super(kind, kind, 0, 0, (byte)-1, (short)-1, (byte)0, (short)0, (byte)8, (short)40);
        this.state = 0;
        this.lives = 3;
        this.pelletCount = 0;
        this.dying = false;
        this.waiting = false;
    }

    /**
     * The previous start position is copied to GameWorld before it is overwritten. The global
     * powered flag is cleared, and the player faces direction 3, which is right in canMove's
     * numbering.
     */
    public final void respawn(int x, int y) {
        GameWorld.savedStartX = this.startX;
        GameWorld.savedStartY = this.startY;
        this.moveTo(x, y);
        this.startX = x;
        this.startY = y;
        this.visible = true;
        Sprite.setAnimation(this, (byte)0, true, (byte)-1);
        this.direction = 3;
        this.state = 0;
        GameWorld.powered = false;
        this.dying = false;
        this.waiting = false;
    }

    public final void update() {
        try {
            // a new step is only started while standing still
            if (this.requestedDirection != 10 && this.state != 5 && !GameWorld.paused && this.state == 0) {
                // The animations chosen are 3 for right, 1 for left, 0 for up and 2 for down.
                switch(this.requestedDirection) {
                    case 0:
                        // canMove and direction use 1 for left, 2 for up, 3 for right and 4 for
                        // down, which is not the order of requestedDirection.
                        if (this.canMove((byte)3)) {
                            this.direction = 3;
                            Sprite.setAnimation(this, (byte)3, true, (byte)-1);
                            // The step target is one 40-pixel cell away. When canMove fails, the
                            // state stays 0 and requestedDirection is left as is, so the same
                            // request is tried again on the next call.
                            this.targetPos = this.posX + 40;
                            this.state = 2;
                        } else {
                            this.state = 0;
                        }
                        break;
                    case 1:
                        if (this.canMove((byte)1)) {
                            this.direction = 1;
                            Sprite.setAnimation(this, (byte)1, true, (byte)-1);
                            this.targetPos = this.posX - 40;
                            this.state = 1;
                        } else {
                            this.state = 0;
                        }
                        break;
                    case 2:
                        if (this.canMove((byte)2)) {
                            this.direction = 2;
                            Sprite.setAnimation(this, (byte)0, true, (byte)-1);
                            this.targetPos = this.posY - 40;
                            this.state = 3;
                        } else {
                            this.state = 0;
                        }
                        break;
                    case 3:
                        if (this.canMove((byte)4)) {
                            this.direction = 4;
                            Sprite.setAnimation(this, (byte)2, true, (byte)-1);
                            this.targetPos = this.posY + 40;
                            this.state = 4;
                        } else {
                            this.state = 0;
                        }
                }
            }

            // States 1 to 4 move left, right, up and down 8 pixels per call and snap to targetPos
            // on the last call. For example, posX 120 with targetPos 80 goes 112, 104, 96, 88,
            // then 80, and returns to state 0 after five calls.
            switch(this.state) {
                case 1:
                    Sprite.advanceFrame(this);
                    if (this.posX - 8 > this.targetPos) {
                        this.moveTo(this.posX - 8, this.posY);
                    } else {
                        this.moveTo(this.targetPos, this.posY);
                        this.state = 0;
                    }
                    break;
                case 2:
                    Sprite.advanceFrame(this);
                    if (this.posX + 8 < this.targetPos) {
                        this.moveTo(this.posX + 8, this.posY);
                    } else {
                        this.moveTo(this.targetPos, this.posY);
                        this.state = 0;
                    }
                    break;
                case 3:
                    Sprite.advanceFrame(this);
                    if (this.posY - 8 > this.targetPos) {
                        this.moveTo(this.posX, this.posY - 8);
                    } else {
                        this.moveTo(this.posX, this.targetPos);
                        this.state = 0;
                    }
                    break;
                case 4:
                    Sprite.advanceFrame(this);
                    if (this.posY + 8 < this.targetPos) {
                        this.moveTo(this.posX, this.posY + 8);
                    } else {
                        this.moveTo(this.posX, this.targetPos);
                        this.state = 0;
                    }
                    break;
                // States 5 and 10 count down timer while the sprite at effectIndex animates; only
                // state 5 with playerDying queues sound 9.
                case 5:
                case 10:
                    --this.timer;
                    this.target = GameWorld.sprites[this.effectIndex];
                    Sprite.advanceFrame(this.target);
                    if (this.state == 5 && GameWorld.playerDying) {
                        GameWorld.pendingSound = 9;
                        this.dying = true;
                    }

                    // When the countdown reaches 0, a life is removed and the effect sprite is
                    // deactivated. With lives left, the player returns to state 0 with waiting set
                    // and timer 60. Otherwise lives is held at 0, the state stays 5, and clearing
                    // playerDying stops sound 9 from being queued again.
                    if (this.timer == 0) {
                        --this.lives;
                        GameWorld.sprites[this.effectIndex].active = false;
                        if (this.lives <= 0) {
                            this.state = 5;
                            this.lives = 0;
                            GameWorld.playerDying = false;
                        } else {
                            this.dying = false;
                            this.state = 0;
                            this.waiting = true;
                            this.timer = 60;
                        }
                    }
                    break;
                // States 6 to 9 move sprite 0, not this player, 2 pixels per call in one direction
                // (6 left, 7 up, 8 right, 9 down) and then back 40 pixels. They write posX or posY
                // directly, so moveTo clamping is skipped. For example, from 200 with targetPos
                // 160, state 6 reaches 162, snaps to 160, flips with targetPos 200, returns to
                // 198, snaps to 200 and calls resumeRoute, 40 calls in all.
                case 6:
                    this.target = GameWorld.sprites[0];
                    Sprite.advanceFrame(this.target);
                    if (this.target.posX - 2 > this.targetPos && !this.flipped) {
                        this.target.posX -= 2;
                    } else if (this.flipped) {
                        if (this.target.posX + 2 < this.targetPos) {
                            this.target.posX += 2;
                        } else {
                            this.target.posX = this.targetPos;
                            this.resumeRoute();
                        }
                    } else {
                        this.target.posX = this.targetPos;
                        this.flipped = true;
                        this.targetPos += 40;
                    }
                    break;
                case 7:
                    this.target = GameWorld.sprites[0];
                    Sprite.advanceFrame(this.target);
                    if (this.target.posY - 2 > this.targetPos && !this.flipped) {
                        this.target.posY -= 2;
                    } else if (this.flipped) {
                        if (this.target.posY + 2 < this.targetPos) {
                            this.target.posY += 2;
                        } else {
                            this.target.posY = this.targetPos;
                            this.resumeRoute();
                        }
                    } else {
                        this.target.posY = this.targetPos;
                        this.flipped = true;
                        this.targetPos += 40;
                    }
                    break;
                case 8:
                    this.target = GameWorld.sprites[0];
                    Sprite.advanceFrame(this.target);
                    if (this.target.posX + 2 < this.targetPos && !this.flipped) {
                        this.target.posX += 2;
                    } else if (this.flipped) {
                        if (this.target.posX - 2 > this.targetPos) {
                            this.target.posX -= 2;
                        } else {
                            this.target.posX = this.targetPos;
                            this.resumeRoute();
                        }
                    } else {
                        this.target.posX = this.targetPos;
                        this.flipped = true;
                        this.targetPos -= 40;
                    }
                    break;
                case 9:
                    this.target = GameWorld.sprites[0];
                    Sprite.advanceFrame(this.target);
                    if (this.target.posY + 2 < this.targetPos && !this.flipped) {
                        this.target.posY += 2;
                    } else if (this.flipped) {
                        if (this.target.posY - 2 > this.targetPos) {
                            this.target.posY -= 2;
                        } else {
                            this.target.posY = this.targetPos;
                            this.resumeRoute();
                        }
                    } else {
                        this.target.posY = this.targetPos;
                        this.flipped = true;
                        this.targetPos -= 40;
                    }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Picks the outcome of states 6 to 9 from GameWorld.powered. When powered, the ghost at
     * ghostIndex is shown with an animation chosen from its direction (1 to 5, 2 to 4, 3 to 7, 4
     * to 6), the player returns to state 0 and the ghost is put in state 10. Otherwise the player
     * takes the state 10 countdown itself with timer 30, the effect at its position starts
     * animating, and the ghost is steered.
     */
    private void resumeRoute() {
        this.visible = true;
        if (GameWorld.powered) {
            this.target = Board.ghosts[this.ghostIndex];
            this.target.visible = true;
            switch(this.target.direction) {
                case 1:
                    Sprite.setAnimation(this.target, (byte)5, true, (byte)-1);
                    break;
                case 2:
                    Sprite.setAnimation(this.target, (byte)4, true, (byte)-1);
                    break;
                case 3:
                    Sprite.setAnimation(this.target, (byte)7, true, (byte)-1);
                    break;
                case 4:
                    Sprite.setAnimation(this.target, (byte)6, true, (byte)-1);
            }

            this.state = 0;
            this.target.state = 10;
        } else {
            // effectIndex must be set before the sprite lookup that follows it, and update later
            // uses it in states 5 and 10.
            this.effectIndex = GameWorld.effectAt(this.posX, this.posY);
            this.dying = true;
            this.target = GameWorld.sprites[this.effectIndex];
            this.timer = 30;
            Sprite.setAnimation(this.target, (byte)0, true, (byte)-1);
            this.target = Board.ghosts[this.ghostIndex];
            Steering.steer(this.target);
            // The player's own animation is chosen from its direction, using the same mapping as
            // for the ghost above.
            switch(this.direction) {
                case 1:
                    Sprite.setAnimation(this, (byte)5, true, (byte)-1);
                    break;
                case 2:
                    Sprite.setAnimation(this, (byte)4, true, (byte)-1);
                    break;
                case 3:
                    Sprite.setAnimation(this, (byte)7, true, (byte)-1);
                    break;
                case 4:
                    Sprite.setAnimation(this, (byte)6, true, (byte)-1);
            }

            this.target.tick = 0;
            this.target.visible = true;
            this.state = 10;
            // For a kind 3 ghost, the sprite at Board.playerIndex is hidden and the pellet counts
            // restart. Board.remaining is then rebuilt by the loop, e.g. three kind 4 sprites give
            // 3.
            if (this.target.kind == 3) {
                Board.sprites[Board.playerIndex].visible = false;
                this.pelletCount = 0;
                Board.remaining = 0;

                // re-show every kind 4 sprite and count them
                for(short i = 0; i < Board.spriteCount; ++i) {
                    if (Board.sprites[i].kind == 4) {
                        Board.sprites[i].visible = true;
                        ++Board.remaining;
                    }
                }
            }

        }
    }
}
