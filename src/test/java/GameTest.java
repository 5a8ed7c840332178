/*
 * Plays the game end to end by sending key codes through the emulator host and then reading
 * GameCanvas's static fields and the board's fields directly. press() queues keys, then waits in
 * onHost() until the event thread has handled them, so each assertion sees their effect. All tests
 * share one MIDlet and GameCanvas's static state, so most start with freshBoard() to replace the
 * board. assertSolvableStart checks a shuffled start, and shownAt renders the canvas off screen to
 * read single pixels.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Plays the game in MicroEmulator's headless host, which runs one MIDlet per JVM: started once,
 * keys pressed through the host, tests in name order so that the first sees the start and the
 * last may exit.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {

    /**
     * FIVE is the character code of '5'. The arrow and fire codes match the cases in the pause
     * menu's switch in GameCanvas.keyPressed. Other digits are passed as raw codes further down:
     * 50 for '2', 56 for '8' and 35 for '#'.
     */
    static final int FIVE = 53, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7;

    static GameMidlet midlet;
    static DisplayAccess host;

    @BeforeClass
    public static void startHost() throws Exception {
        Headless.main(new String[] {"--appclassloader", "system", "--logCallLocation", "false", "GameMidlet"});
        // The cast only works because the MIDlet's classes are the ones this test loaded, as the
        // system class loader option asks for. So GameCanvas's statics read here are the game's
        // own.
        midlet = (GameMidlet) MIDletBridge.getCurrentMIDlet();
        host = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    /** Runs r on the host's event thread, after every key already pressed. */
    static void onHost(Runnable r) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // callSerially queues r behind every event already waiting. When the latch opens, the keys
        // pressed before have all been handled.
        midlet.display.callSerially(() -> {
            r.run();
            done.countDown();
        });
        // Fails the test rather than hanging when the event thread does not get to r within 5
        // seconds.
        assertTrue("host event thread stalled", done.await(5, TimeUnit.SECONDS));
    }

    static void press(int... keys) throws InterruptedException {
        for (int key : keys) {
            // The host only queues each key here; the empty onHost call below waits until all of
            // them have been handled.
            host.keyPressed(key);
        }
        onHost(() -> { });
    }

    static void waitFor(String what, java.util.function.BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        // Polls every 10 ms until the condition holds, and fails once the 5000 ms deadline has
        // passed.
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    /** A new 4 x 4 board in state 0 on the board screen, as after start. */
    static PuzzleBoard freshBoard() throws InterruptedException {
        onHost(() -> {
            GameCanvas.board = new PuzzleBoard(midlet, 4, 4, 30, 30);
            // Done on the event thread so no queued key reaches the old board. showScreen(2) sets
            // paused and resets menuIndex to 0.
            GameCanvas.showScreen(2);
        });
        return GameCanvas.board;
    }

    /** Starts a game, then lays the board out solved but for tile 14 and the blank swapped. */
    static PuzzleBoard oneMoveFromSolved() throws InterruptedException {
        PuzzleBoard board = freshBoard();
        press(FIVE);
        onHost(() -> {
            // The grid is indexed [column][row]. Every tile is put in its home cell, with the
            // tile's own position kept in step with the grid.
            for (Tile tile : board.tiles) {
                board.grid[tile.homeColumn][tile.homeRow] = tile;
                tile.setPosition(tile.homeColumn, tile.homeRow);
            }
            // Tile 14 and the blank then trade the last two cells of the bottom row, so one LEFT
            // press moves tile 14 into the blank and solves the board, as job04 relies on.
            board.grid[2][3] = board.blank;
            board.blank.setPosition(2, 3);
            board.grid[3][3] = board.tiles[14];
            board.tiles[14].setPosition(3, 3);
        });
        return board;
    }

    static void assertSolvableStart(PuzzleBoard board) {
        assertEquals(1, board.state);
        assertEquals(0, board.moves);
        assertFalse(board.paused);
        // A fresh shuffle must leave the blank in the bottom-right cell.
        assertSame(board.blank, board.grid[board.columns - 1][board.rows - 1]);
        List<Integer> order = new ArrayList<>();
        for (int row = 0; row < board.rows; row++) {
            for (int col = 0; col < board.columns; col++) {
                Tile tile = board.grid[col][row];
                // Each tile's own column and row must agree with the cell that holds it.
                assertEquals(col, tile.column);
                assertEquals(row, tile.row);
                if (tile != board.blank) {
                    order.add(tile.number);
                }
            }
        }
        // Exactly n*n-1 distinct numbers, so no tile is missing or doubled.
        assertEquals(board.columns * board.rows - 1, order.stream().distinct().count());
        int inversions = 0;
        for (int i = 0; i < order.size(); i++) {
            for (int j = i + 1; j < order.size(); j++) {
                inversions += order.get(i) > order.get(j) ? 1 : 0;
            }
        }
        // With the blank in the bottom-right cell, a layout is solvable exactly when the count of
        // inversions is even. For example, the solved order with only 14 and 15 swapped has 1
        // inversion and can't be solved.
        assertEquals("inversions must be even to be solvable", 0, inversions % 2);
    }

    /** The colour the canvas shows at (x, y), painted as the game loop paints it. */
    static int shownAt(int x, int y) throws InterruptedException {
        // The image is the canvas's size, so any point on the screen can be read back.
        Image screen = Image.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight);
        int[] pixel = new int[1];
        onHost(() -> {
            // Painting runs on the event thread, in order with the keys pressed before.
            midlet.canvas.paint(screen.getGraphics());
            screen.getRGB(pixel, 0, 1, x, y, 1, 1);
        });
        // Drops the alpha byte, leaving 0xRRGGBB to compare.
        return pixel[0] & 0xFFFFFF;
    }

    static int pictureColour(PuzzleBoard board) {
        int[] pixel = new int[1];
        // The picture's top-left pixel is the reference colour for the board checks.
        board.sourceImage.getRGB(pixel, 0, 1, 0, 0, 1, 1);
        return pixel[0] & 0xFFFFFF;
    }

    @Test
    public void job01StartShowsWholePictureWithBlinkingPrompt() throws Exception {
        // The MIDlet may still be starting, so this waits until the canvas is current.
        waitFor("the canvas to be shown", () -> midlet.display.getCurrent() == midlet.canvas);
        PuzzleBoard board = GameCanvas.board;
        assertEquals(0, board.state);
        assertTrue(board.paused);
        // The paused board shows every slice at home, the blank's corner included.
        assertEquals(pictureColour(board), shownAt(10, 10));
        assertEquals(pictureColour(board), shownAt(110, 110));
        boolean prompt = board.pressPrompt;
        // run() flips pressPrompt every 5 ticks of 100 ms, about every half second, well inside
        // the 5 s wait.
        waitFor("the game loop to blink the prompt", () -> board.pressPrompt != prompt);
    }

    @Test
    public void job02FiveOrFireStartsSolvableShuffledGames() throws Exception {
        // The shuffle differs from game to game, so 30 starts, alternating 5 and fire, cover many
        // layouts.
        for (int game = 0; game < 30; game++) {
            PuzzleBoard board = freshBoard();
            press(game % 2 == 0 ? FIVE : FIRE);
            assertSolvableStart(board);
        }
    }

    @Test
    public void job03ArrowsSlideIntoBlankAndOffBoardPressesChangeNothing() throws Exception {
        PuzzleBoard board = freshBoard();
        press(FIVE);
        // The blank is in the bottom-right corner, so LEFT and UP would need a tile from off the
        // board. Neither counts as a move.
        press(LEFT, UP);
        assertEquals(0, board.moves);
        assertSame(board.blank, board.grid[3][3]);
        Tile left = board.grid[2][3];
        // RIGHT slides the tile to the left of the blank rightwards into it.
        press(RIGHT);
        assertEquals(1, board.moves);
        assertSame(left, board.grid[3][3]);
        assertEquals(3, left.column);
        assertSame(board.blank, board.grid[2][3]);
        Tile above = board.grid[2][2];
        // 56 is '8', which slides the tile above the blank down into it.
        press(56);
        assertEquals(2, board.moves);
        assertSame(above, board.grid[2][3]);
        assertSame(board.blank, board.grid[2][2]);
    }

    @Test
    public void job04WinningMoveShowsOverlayThenOkShowsPictureAndFiveStartsAgain() throws Exception {
        PuzzleBoard board = oneMoveFromSolved();
        press(LEFT);
        assertEquals(2, board.state);
        // 0xE7DF87 is the colour set by setColor(231, 223, 135) in GameCanvas, expected at this
        // point once the game is won.
        assertEquals(0xE7DF87, shownAt(64, 90));
        assertNotNull(board.winImage);
        // 5 on the win screen only replays the select key: it neither loops nor starts a game.
        press(FIVE);
        assertEquals(2, board.state);
        // The left soft key on the win screen moves the board to state 3, paused on the whole
        // picture.
        press(LEFT_SOFT);
        assertEquals(3, board.state);
        assertTrue(board.paused);
        assertEquals(pictureColour(board), shownAt(110, 110));
        press(FIVE);
        assertSolvableStart(board);
    }

    @Test
    public void job05PreviewPausesOnlyFiveResumesAndPausedTimeIsNotCounted() throws Exception {
        PuzzleBoard board = freshBoard();
        // The left soft key during play pauses the board on the picture.
        press(FIVE, LEFT_SOFT);
        assertTrue(board.paused);
        assertEquals(pictureColour(board), shownAt(110, 110));
        press(RIGHT);
        assertEquals(0, board.moves);
        long tickStart = GameCanvas.tickStart;
        Thread.sleep(500);
        press(FIVE);
        assertFalse(board.paused);
        // tickStart moves ahead by the time spent paused. 300 of the 500 ms slept leaves slack for
        // timing.
        assertTrue(GameCanvas.tickStart - tickStart >= 300);
        press(RIGHT);
        assertEquals(1, board.moves);
    }

    @Test
    public void job06ClockCountsEachWholeSecondAndRollsSixtyIntoAMinute() throws Exception {
        freshBoard();
        press(FIVE);
        // One whole second gone: the loop's next paint, within 100 ms, counts it.
        onHost(() -> GameCanvas.tickStart = System.currentTimeMillis() - 1000);
        Thread.sleep(500);
        assertEquals(1, GameCanvas.seconds);
        onHost(() -> {
            // At 59 seconds, one more whole second rolls over into minute 1 and seconds back to 0.
            GameCanvas.seconds = 59;
            GameCanvas.tickStart = System.currentTimeMillis() - 1000;
        });
        Thread.sleep(500);
        assertEquals(1, GameCanvas.minutes);
        assertEquals(0, GameCanvas.seconds);
    }

    @Test
    public void job07NewGameStartsClockAndMovesAtZero() throws Exception {
        PuzzleBoard board = oneMoveFromSolved();
        onHost(() -> {
            // A clock that isn't zero makes the reset on the next new game visible.
            GameCanvas.hours = 1;
            GameCanvas.minutes = 3;
            GameCanvas.seconds = 20;
        });
        // LEFT solves the board and the left soft key moves it to state 3, as in job04.
        press(LEFT, LEFT_SOFT);
        assertEquals(3, board.state);
        assertEquals(1, board.moves);
        long now = System.currentTimeMillis();
        press(FIVE);
        assertEquals(0, board.moves);
        assertEquals(0, GameCanvas.hours + GameCanvas.minutes + GameCanvas.seconds);
        // The clock restarts from the moment 5 starts the new game.
        assertTrue(GameCanvas.tickStart >= now);
    }

    @Test
    public void job08PauseMenuMovesItsMarkAndContinueReturnsToPausedBoard() throws Exception {
        PuzzleBoard board = freshBoard();
        press(FIVE, RIGHT_SOFT);
        assertEquals(5, GameCanvas.screen);
        // DOWN and '8' each move the mark one item down, from 0 to 2.
        press(DOWN, 56);
        assertEquals(2, GameCanvas.menuIndex);
        // UP and '2' each move it back up, to 0. Fire then picks Continue, whose showScreen(2)
        // leaves the board paused until 5 is pressed.
        press(UP, 50, FIRE);
        assertEquals(2, GameCanvas.screen);
        assertEquals(1, board.state);
        assertTrue(board.paused);
        press(FIVE);
        assertFalse(board.paused);
    }

    @Test
    public void job09HelpShowsOverlayOnPausedBoardAndLeftSoftKeyDismissesIt() throws Exception {
        PuzzleBoard board = freshBoard();
        // DOWN marks Help at index 1 and 5 picks it.
        press(FIVE, RIGHT_SOFT, DOWN, FIVE);
        assertEquals(2, GameCanvas.screen);
        assertTrue(board.helpShown);
        assertTrue(board.paused);
        press(LEFT_SOFT);
        assertFalse(board.helpShown);
        assertTrue(board.paused);
    }

    /** Picks Size on the menu, enters text on the form and presses OK. */
    static void enterSize(String text) throws InterruptedException {
        // Picks whatever item is marked, so callers first move the mark to Size.
        press(FIVE);
        waitFor("the size form", () -> midlet.display.getCurrent() instanceof Form);
        Form form = (Form) midlet.display.getCurrent();
        assertSame(GameMidlet.inputField, form.get(0));
        // The form opens filled with the current column count.
        assertEquals(String.valueOf(GameCanvas.board.columns), GameMidlet.inputField.getString());
        GameMidlet.inputField.setString(text);
        // Sends OK to the MIDlet as the host would, so the text reaches applyInput.
        host.commandAction(midlet.submitCommand, form);
        waitFor("the canvas to come back", () -> midlet.display.getCurrent() == midlet.canvas);
    }

    @Test
    public void job10SizeFiveGivesNewFiveByFiveBoardAndEmptyEntryChangesNothing() throws Exception {
        PuzzleBoard board = freshBoard();
        // Two DOWNs mark Size at index 2.
        press(FIVE, RIGHT_SOFT, DOWN, DOWN);
        enterSize("");
        // An empty entry is neither "4" nor "5", so applyInput keeps the old board and the pause
        // menu stays up.
        assertSame(board, GameCanvas.board);
        assertEquals(5, GameCanvas.screen);
        enterSize("5");
        PuzzleBoard big = GameCanvas.board;
        assertEquals(5, big.columns);
        assertEquals(0, big.state);
        assertEquals(2, GameCanvas.screen);
        press(FIVE);
        assertSolvableStart(big);
        // A board of 4 columns and 5 rows, with tiles 30 by 24, has 19 tiles besides the blank.
        onHost(() -> GameCanvas.board = new PuzzleBoard(midlet, 4, 5, 30, 24));
        for (int i = 0; i < 19; i++) {
            // Each tile's slice at its own index must take the 24 px row height.
            assertEquals("slice height of tile " + i, 24, GameCanvas.board.tiles[i].slices[i].getHeight());
        }
        press(FIVE);
        assertSolvableStart(GameCanvas.board);
    }

    @Test
    public void job11HashStartsAndStopsMusicWithoutDisturbingPlay() throws Exception {
        PuzzleBoard board = freshBoard();
        press(FIVE, RIGHT);
        // 35 is '#', which switches the sound on, and pressing it again switches it off.
        press(35);
        assertEquals(Player.STARTED, GameCanvas.music.getState());
        press(35);
        assertTrue(GameCanvas.music.getState() != Player.STARTED);
        // The game is left as it was: still playing, unpaused, with the one move made before the
        // sound was toggled.
        assertEquals(1, board.state);
        assertFalse(board.paused);
        assertEquals(1, board.moves);
    }

    @Test
    public void job12ExitEndsGameLoopAndHostDestroysMidlet() throws Exception {
        freshBoard();
        // Three DOWNs mark Exit at index 3.
        press(FIVE, RIGHT_SOFT, DOWN, DOWN, DOWN);
        // The key goes straight to the host, with no onHost wait after it, since picking Exit ends
        // the MIDlet.
        host.keyPressed(FIVE);
        // run() loops only while running is set and exiting is not, so the thread should end soon
        // after Exit.
        GameCanvas.gameThread.join(5000);
        assertFalse(GameCanvas.gameThread.isAlive());
        waitFor("the host to destroy the MIDlet", () -> MIDletBridge.getCurrentMIDlet() != midlet);
    }
}
