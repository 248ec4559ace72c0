import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game: loads the level into Board, moves the player and the ghosts a frame at a time, starts
 * the meetings with ghosts and draws the board.
 */
final class GameWorld {
    /** One image a kind: 0 the effect, 1 the player, 2 and 3 ghosts, 4 pellet, 5 power pellet. */
    public static Image[] images;
    /** Effect sprites; sprites[0] is the one that a meeting with a ghost moves. */
    public static Sprite[] sprites;
    public static boolean paused;
    public static boolean powered;
    public static boolean playerDying;
    public static int savedStartX;
    public static int savedStartY;
    /**
     * Holds one pending sound a frame. tick plays it and clears it, and a later request in the
     * same frame replaces an earlier one.
     */
    public static byte pendingSound = GameCanvas.getNoneIndex();
    /** Sound 0 is the level's music and sound 9 the player caught; -1 plays nothing. */
    public static byte[] trackOfSound = {0, -1, -1, -1, -1, -1, -1, -1, -1, 1};
    public static byte[] trackPriority = {1, 2};
    /** 0 loops forever, 1 plays once. */
    public static byte[] trackLoop = {0, 1};
    public static int musicVolume = 100;
    PlayerSprite player;

    public GameWorld(Game game, GameCanvas canvas) {
        images = new Image[6];
        for(int kind = 0; kind < images.length; ++kind) {
            byte[] data = Resources.readBytes(kind + ".png");
            images[kind] = Image.createImage(data, 0, data.length);
        }

        // The placeholder art is one 40-pixel frame an image, so every animation of every kind
        // shows frame 0 at (0, 0).
        Sprite.frames = new byte[images.length][8][1];
        Sprite.attributes = new short[6];
        Sprite.offsets = new short[images.length];
        this.loadLevel(Resources.readBytes("level.txt"));
        sprites = new Sprite[] {new Sprite((byte)0, (byte)0, 0, 0, (byte)0, (short)0, (byte)0, (short)0, (byte)0, (short)0)};
        sprites[0].active = false;
        // The names are in track order, so track 0 is the music and track 1 the caught sound, as
        // trackOfSound expects.
        new MusicPlayer(new String[] {"music", "caught"});
    }

    /**
     * The level is a line of characters a row: # wall, P the player's start, g a ghost, G a ghost
     * that resets the board, o a pellet, O a power pellet, anything else floor.
     */
    private void loadLevel(byte[] level) {
        int columns = 0;
        // The first line's length sets the columns. A level with no line break runs off the end
        // and throws ArrayIndexOutOfBoundsException.
        while(level[columns] != '\n') {
            ++columns;
        }

        Board.width = columns * 40;
        // Every row, the last one too, must end with a line break. The test level's 5 rows of 4
        // are 25 bytes, and 25 / 5 gives 5 rows, 200 pixels. A missing last break drops that row.
        Board.height = level.length / (columns + 1) * 40;
        Board.cells = new byte[columns * Board.height / 40];
        Board.sprites = new Sprite[Board.cells.length];
        Board.spriteCount = 0;
        Board.remaining = 0;
        int ghostCount = 0;

        for(short i = 0; i < Board.cells.length; ++i) {
            // i / columns line breaks come before this cell
            Board.cells[i] = level[i + i / columns];
            // the kind is the character's place in this list, counted from 1
            byte kind = (byte)("PgGoO".indexOf(Board.cells[i]) + 1);
            int x = Board.xOf(i);
            // Sprites stand on the bottom edge of their cell, so the player in row 0 gets posY 40.
            int y = Board.yOf(i) + 40;
            if (kind == 1) {
                this.player = new PlayerSprite(kind);
                this.player.respawn(x, y);
                Board.playerIndex = Board.spriteCount;
                Board.sprites[Board.spriteCount++] = this.player;
            } else if (kind != 0) {
                // Ghosts are mode 2 sprites stepping 4 pixels a tick and waiting 40 ticks once
                // eaten; pellets stand still.
                Sprite sprite = new Sprite(kind, kind, x, y, (byte)(kind < 4 ? 2 : 0), (short)0, (byte)0, (short)0, (byte)2, (short)40);
                sprite.visible = true;
                if (kind == 4) {
                    ++Board.remaining;
                } else if (kind < 4) {
                    ++ghostCount;
                }

                Board.sprites[Board.spriteCount++] = sprite;
            }
        }

        Board.ghosts = new Sprite[ghostCount];
        ghostCount = 0;
        for(int i = 0; i < Board.spriteCount; ++i) {
            if (Board.sprites[i].kind == 2 || Board.sprites[i].kind == 3) {
                Board.ghosts[ghostCount++] = Board.sprites[i];
            }
        }
    }

    public void tick() {
        GameCanvas.sleep(40);
        if (paused) {
            return;
        }

        PlayerSprite player = this.player;
        if (player.waiting) {
            --player.timer;
            if (player.timer == 0) {
                player.respawn(player.startX, player.startY);
            }
        } else {
            player.update();
        }

        // the ghosts stand still while the player meets one
        if (player.state < 6 || player.state > 9) {
            for(int i = 0; i < Board.ghosts.length; ++i) {
                Board.ghosts[i].update();
            }
        }

        for(int i = 0; i < Board.spriteCount; ++i) {
            Sprite pellet = Board.sprites[i];
            // Only an exact position match eats, so a pellet goes once the player has finished a
            // step onto its cell. A hidden player eats nothing.
            if (pellet.kind >= 4 && pellet.visible && player.visible && pellet.posX == player.posX && pellet.posY == player.posY) {
                pellet.visible = false;
                if (pellet.kind == 4) {
                    ++player.pelletCount;
                    --Board.remaining;
                } else {
                    powered = true;
                }
            }
        }

        // No meeting starts while the player is waiting or in state 5 or above.
        if (player.state <= 4 && !player.waiting) {
            this.meetGhosts(player);
        }

        if (pendingSound != GameCanvas.getNoneIndex()) {
            MusicPlayer.play(pendingSound);
            pendingSound = GameCanvas.getNoneIndex();
        }
    }

    /**
     * A roaming ghost that comes next to the resting player starts a meeting (state 6 left, 7 up,
     * 8 right, 9 down); one that reaches the player otherwise catches it.
     */
    private void meetGhosts(PlayerSprite player) {
        for(short i = 0; i < Board.ghosts.length; ++i) {
            Sprite ghost = Board.ghosts[i];
            int dx = ghost.posX - player.posX;
            int dy = ghost.posY - player.posY;
            if (ghost.state >= 1 && ghost.state <= 4) {
                // A meeting needs the player at rest and the ghost exactly one cell away along a
                // row or a column.
                if (player.state == 0 && Math.abs(dx) + Math.abs(dy) == 40) {
                    player.ghostIndex = i;
                    player.flipped = false;
                    if (dx != 0) {
                        // The state names the side the ghost is on, and targetPos is the ghost's
                        // coordinate on that axis.
                        player.state = (byte)(dx < 0 ? 6 : 8);
                        player.targetPos = ghost.posX;
                    } else {
                        player.state = (byte)(dy < 0 ? 7 : 9);
                        player.targetPos = ghost.posY;
                    }
                } else if (Math.abs(dx) < 40 && Math.abs(dy) < 40) {
                    player.state = 5;
                    playerDying = true;
                    player.timer = 30;
                } else {
                    continue;
                }

                // Both outcomes put the effect on the player. Returning here means only the first
                // ghost in ghosts order acts each frame.
                sprites[0].posX = player.posX;
                sprites[0].posY = player.posY;
                sprites[0].active = true;
                player.effectIndex = effectAt(player.posX, player.posY);
                return;
            }
        }
    }

    /**
     * The index in sprites of the effect sprite standing at (x, y); 0 when no other stands there.
     */
    public static byte effectAt(int x, int y) {
        // Scans down from the last effect and stops at 1, so index 0 is the answer when no other
        // matches. With one effect it is always 0.
        byte i = (byte)(sprites.length - 1);
        while(i > 0 && (sprites[i].posX != x || sprites[i].posY != y)) {
            --i;
        }

        return i;
    }

    public void render(Graphics graphics) {
        // the board stands at the bottom of the screen, with the status line above it
        int left = (GameCanvas.screenWidth - Board.width) / 2;
        int top = GameCanvas.screenHeight - Board.height;
        graphics.setColor(0);
        graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        graphics.setColor(0x2040C0);
        for(short i = 0; i < Board.cells.length; ++i) {
            if (Board.flagsOf(Board.cells[i]) == 0) {
                graphics.fillRect(left + Board.xOf(i), top + Board.yOf(i), 40, 40);
            }
        }

        // pellets first, then the ghosts and the player over them, then the effects
        for(byte kind = 5; kind > 0; --kind) {
            for(int i = 0; i < Board.spriteCount; ++i) {
                if (Board.sprites[i].visible && Board.sprites[i].kind == kind) {
                    this.draw(graphics, Board.sprites[i], left, top);
                }
            }
        }

        for(int i = 0; i < sprites.length; ++i) {
            if (sprites[i].active) {
                this.draw(graphics, sprites[i], left, top);
            }
        }

        graphics.setColor(0xFFFFFF);
        graphics.drawString("Lives " + this.player.lives + "  Pellets " + this.player.pelletCount, 2, 2, Graphics.TOP | Graphics.LEFT);
    }

    private void draw(Graphics graphics, Sprite sprite, int left, int top) {
        // transform 0 draws the frame as it is
        graphics.drawRegion(sprite.image, sprite.frameX, sprite.frameY, 40, 40, 0, left + sprite.posX, top + sprite.posY - 40, Graphics.TOP | Graphics.LEFT);
    }

    public void keyDown(int keyCode) {
        // The keys -1 to -4 share cases with the 2, 8, 4 and 6 keys, so they mean up, down, left
        // and right. The request counts 0 right, 1 left, 2 up, 3 down, not Steering's 1 to 4.
        // Other keys keep the request.
        switch(keyCode) {
            case -4:
            case Canvas.KEY_NUM6:
                this.player.requestedDirection = 0;
                break;
            case -3:
            case Canvas.KEY_NUM4:
                this.player.requestedDirection = 1;
                break;
            case -1:
            case Canvas.KEY_NUM2:
                this.player.requestedDirection = 2;
                break;
            case -2:
            case Canvas.KEY_NUM8:
                this.player.requestedDirection = 3;
        }
    }

    public void keyUp(int keyCode) {
        // Releasing any key clears the request, since 10 is none of the directions 0 to 3.
        this.player.requestedDirection = 10;
    }

    public void pause() {
        paused = true;
        MusicPlayer.stop(0);
    }

    /**
     * Also starts the level's music, so that it plays from the first showing of the game on.
     */
    public static void resume() {
        paused = false;
        pendingSound = 0;
    }
}
