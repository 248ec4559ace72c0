/*
 * Runs the game on the headless emulator as the phone would: each test builds a GameCanvas for a
 * new Game, calls showNotify, then advances the loop with frames, one canvas.run call a frame, and
 * hideGame calls hideNotify afterwards. Tests read and set the static state of Board and GameWorld
 * directly and read MusicPlayer's private static fields by reflection. Positions follow the
 * board's convention: posX is a cell's left edge and posY its bottom edge.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The game as the phone runs it: a GameCanvas made for a Game, shown, its frame loop run a frame
 * at a time. The level (level.txt):
 * <pre>
 * ooOP
 * o##o
 * oooG
 * o##o
 * ooog
 * </pre>
 * The test classpath holds an s.pk2 pack with its own music.mid.
 */
public class GameTest {
    GameCanvas canvas;
    PlayerSprite player;

    @BeforeClass
    public static void startHost() {
        // the emulator with no MIDlet of its own sets up the phone's screen and media
        org.microemu.app.Headless.main(new String[0]);
    }

    @Before
    public void startGame() {
        this.canvas = new GameCanvas(new Game());
        this.canvas.showNotify();
        this.player = this.canvas.world.player;
    }

    @After
    public void hideGame() {
        this.canvas.hideNotify();
    }

    void frames(int count) {
        for(int i = 0; i < count; ++i) {
            this.canvas.run();
        }
    }

    /**
     * Fails the calling test by throwing AssertionError when the level holds no ghost of that
     * kind; kind 2 is a g and kind 3 a G.
     */
    static Sprite ghostOfKind(int kind) {
        for(int i = 0; i < Board.ghosts.length; ++i) {
            if (Board.ghosts[i].kind == kind) {
                return Board.ghosts[i];
            }
        }
        throw new AssertionError("no ghost of kind " + kind);
    }

    /** Puts the ghost at rest in the cell, so that it chooses a route on the next frame. */
    static void place(Sprite ghost, int column, int row) {
        ghost.posX = column * 40;
        // Row 0 gives posY 40, as loadLevel sets its sprites.
        ghost.posY = row * 40 + 40;
        // State 0 is outside 1 to 4, so meetGhosts ignores the ghost until its own update starts a
        // step.
        ghost.state = 0;
    }

    static Object musicPlayer(String name) throws Exception {
        Field field = MusicPlayer.class.getDeclaredField(name);
        field.setAccessible(true);
        // The fields are static, so get takes null for the instance.
        return field.get(null);
    }

    @Test
    public void theLevelLoadsAndIsDrawn() {
        // Four columns of 40 pixels; five lines of five bytes, newline included, give 25 / 5 * 40
        // = 200.
        assertEquals(160, Board.width);
        assertEquals(200, Board.height);
        assertTrue(this.player.visible);
        // P stands in column 3 of row 0: x = 3 * 40, y = 0 + 40.
        assertEquals(120, this.player.posX);
        assertEquals(40, this.player.posY);
        assertEquals(this.player, Board.sprites[Board.playerIndex]);
        assertEquals(2, Board.ghosts.length);
        assertEquals(2, ghostOfKind(3).mode);
        int pellets = 0;
        for(int i = 0; i < Board.spriteCount; ++i) {
            if (Board.sprites[i].kind == 4 && Board.sprites[i].visible) {
                ++pellets;
            }
        }
        // Rows hold 2, 2, 3, 2 and 3 o characters; the O is kind 5 and not counted.
        assertEquals(12, pellets);
        assertEquals(pellets, Board.remaining);

        Image screen = Image.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight);
        this.canvas.world.render(screen.getGraphics());
        int[] pixel = new int[1];
        // the board stands 8 pixels from the left and 20 from the top
        screen.getRGB(pixel, 0, 1, 8 + 140, 20 + 20, 1, 1);
        // The player's image is drawn 40 pixels above its bottom edge, so this pixel falls inside
        // it at column 3 of row 0.
        assertEquals(0xFFFF00, pixel[0] & 0xFFFFFF);
        screen.getRGB(pixel, 0, 1, 8 + 60, 20 + 60, 1, 1);
        // Column 1 of row 1 is a wall, filled with the wall colour.
        assertEquals(0x2040C0, pixel[0] & 0xFFFFFF);
    }

    @Test
    public void aHeldKeyMovesThePlayerACellAndAWallStopsIt() {
        this.canvas.keyPressed(-3);
        // Five frames carry the player one 40-pixel cell, from x 120 to 80.
        this.frames(1);
        assertEquals(1, this.player.state);
        this.frames(4);
        assertEquals(80, this.player.posX);
        assertEquals(0, this.player.state);
        this.canvas.keyReleased(-3);
        // 56 is KEY_NUM8, down; below (2, 0) is a wall, so the player stays.
        this.canvas.keyPressed(56);
        this.frames(5);
        assertEquals(80, this.player.posX);
        assertEquals(40, this.player.posY);
    }

    @Test
    public void aPausedWorldStandsStill() {
        this.canvas.hideNotify();
        this.canvas.keyPressed(-2);
        this.frames(5);
        assertEquals(40, this.player.posY);
        this.canvas.showNotify();
        this.frames(5);
        assertEquals(80, this.player.posY);
    }

    @Test
    public void aGhostRoamsWithoutTurningBack() {
        // the player is away, so that no meeting stops the ghost
        this.player.waiting = true;
        // A waiting player is skipped by meetGhosts, and the timer cannot reach 0 within these
        // frames, so it never respawns.
        this.player.timer = 1000;
        Sprite ghost = ghostOfKind(2);
        short[] cells = new short[10];
        int arrivals = 0;
        for(int frame = 0; frame < 120 && arrivals < cells.length; ++frame) {
            this.frames(1);
            if (ghost.posX % 40 == 0 && ghost.posY % 40 == 0) {
                // The middle of the cell above the bottom-left corner, so the index names the cell
                // the ghost stands in.
                short cell = Board.cellIndex(ghost.posX + 20, ghost.posY - 20);
                if (arrivals == 0 || cell != cells[arrivals - 1]) {
                    assertTrue(Board.flagsOf(Board.cells[cell]) != 0);
                    cells[arrivals++] = cell;
                }
            }
        }
        assertEquals(cells.length, arrivals);
        for(int i = 2; i < arrivals; ++i) {
            // A ghost that turned back would repeat the cell from two arrivals before.
            assertNotEquals(cells[i - 2], cells[i]);
        }
    }

    @Test
    public void pelletsAreEatenAndThePowerPelletPowers() {
        this.canvas.keyPressed(-3);
        // The first cell left, (2, 0), holds the power pellet, which powers but leaves remaining
        // at 12.
        this.frames(5);
        assertTrue(GameWorld.powered);
        assertEquals(12, Board.remaining);
        this.frames(5);
        // The held key carries the player on to (1, 0), whose pellet is kind 4.
        assertEquals(1, this.player.pelletCount);
        assertEquals(11, Board.remaining);
        // the pellet at (1, 0)
        assertFalse(Board.sprites[1].visible);
    }

    @Test
    public void meetingsWithoutPowerCostLivesAndTheResettingGhostPutsThePelletsBack() {
        this.canvas.keyPressed(-2);
        // One step down lands on the pellet at (3, 1), leaving 11.
        this.frames(5);
        this.canvas.keyReleased(-2);
        assertEquals(11, Board.remaining);
        place(ghostOfKind(3), 3, 2);
        // The ghost starts a step and stands one cell below the resting player, dy 40, so the
        // meeting takes state 9.
        this.frames(1);
        assertEquals(9, this.player.state);
        assertTrue(GameWorld.sprites[0].active);
        this.frames(40);
        assertEquals(10, this.player.state);
        // The G ghost's meeting puts the eaten pellet back and clears the player's count.
        assertEquals(12, Board.remaining);
        assertEquals(0, this.player.pelletCount);
        assertFalse(this.player.visible);
        this.frames(30);
        assertEquals(2, this.player.lives);
        assertTrue(this.player.waiting);
        assertFalse(GameWorld.sprites[0].active);
        this.frames(60);
        assertTrue(this.player.visible);
        assertEquals(120, this.player.posX);
        assertEquals(40, this.player.posY);

        this.player.lives = 1;
        place(ghostOfKind(2), 2, 0);
        // The g ghost at (2, 0) is one cell left of the respawned player, dx -40, so a state 6
        // meeting follows and costs the last life.
        this.frames(71);
        assertEquals(0, this.player.lives);
        assertEquals(5, this.player.state);
        this.canvas.keyPressed(-3);
        // With no lives left the key no longer moves the player.
        this.frames(5);
        assertEquals(120, this.player.posX);
    }

    @Test
    public void aPoweredMeetingEatsTheGhostUntilItsWaitEnds() {
        this.canvas.keyPressed(-3);
        this.frames(5);
        this.canvas.keyReleased(-3);
        Sprite ghost = ghostOfKind(3);
        // After eating the power pellet the player rests at (2, 0); the ghost at (1, 0) gives dx
        // -40 and state 6.
        place(ghost, 1, 0);
        this.frames(1);
        assertEquals(6, this.player.state);
        this.frames(40);
        assertEquals(0, this.player.state);
        assertEquals(10, ghost.state);
        assertEquals(5, ghost.animation);
        assertEquals(3, this.player.lives);
        // The ghosts wait 40 ticks once eaten, then steer again, and the walking animation
        // replaces the eaten one.
        this.frames(40);
        assertTrue(ghost.state >= 1 && ghost.state <= 4);
        assertTrue(ghost.animation < 4);
    }

    @Test
    public void theMusicStartsAndACatchReplacesItWithSound9() throws Exception {
        this.frames(1);
        // showNotify's resume sets pending sound 0, which the first tick plays as track 0.
        assertEquals(0, musicPlayer("currentTrack"));
        assertEquals(Player.STARTED, ((Player)musicPlayer("player")).getState());

        // a ghost reaches the player while it steps
        this.canvas.keyPressed(-3);
        // The player is already stepping, so no meeting starts; the two close in until less than
        // 40 apart and the player is caught.
        place(ghostOfKind(2), 2, 0);
        this.frames(1);
        assertEquals(5, this.player.state);
        assertTrue(GameWorld.playerDying);
        this.frames(1);
        // Sound 9 maps to track 1, played one tick after the catch.
        assertEquals(1, musicPlayer("currentTrack"));
        assertEquals(Player.STARTED, ((Player)musicPlayer("player")).getState());

        // the music's lower priority does not replace the playing sound
        MusicPlayer.play(0);
        assertEquals(1, musicPlayer("currentTrack"));
    }

    @Test
    public void aTrackIsReadOutOfThePack() throws Exception {
        String track = new String(Resources.readBytes("music.mid"), "ISO-8859-1");
        // MThd is the MIDI file header; the text s.pk2 inside shows this is the pack's own track.
        assertTrue(track.startsWith("MThd"));
        assertTrue(track.indexOf("s.pk2") > 0);
    }
}
