import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * PuzzleBoard — manages the grid of Tile objects, handles input, and computes
 * solvability by counting inversions.
 */
public final class PuzzleBoard {

    static {
        byte[][] emptyCellPattern = {
            {6, 6}, {4, 6}, {6, 6}, {4, 6}, {6, 6}, {4, 6}
        };
    }

    GameMidlet midlet;

    /** One-character label per tile, in home order; tile index n uses character n. */
    String tileLabels = "123456789abcdefghijklmnop";

    Font font;
    Tile blank;
    Tile[] tiles;
    Tile[][] grid;
    Random random;

    int columns;
    int rows;
    int tileWidth;
    int tileHeight;
    int boardTop;
    int boardLeft;
    /**
     * 0 before the first game, 1 during play, 2 once solved, 3 after the win screen is confirmed.
     */
    int state;
    int moves;
    boolean helpShown;
    boolean pressPrompt;
    boolean paused = true;

    /** Text image ("/WinText.png") shown after solving. */
    Image winImage;
    int winAnimTicks;

    /** Bottom-right slice of the source image, drawn while paused. */
    Image blankTileImage;

    /** The source image chosen at startup from the "/game*.png" images. */
    public Image sourceImage;

    public PuzzleBoard(GameMidlet midlet, int columns, int rows,
                       int tileWidth, int tileHeight) {
        this.columns = columns;
        this.rows = rows;
        this.tileWidth = tileWidth;
        this.tileHeight = tileHeight;
        this.midlet = midlet;

        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        boardLeft = 4;
        boardTop = 12;

        if (random == null) {
            random = new Random();
        }

        // Create the grid of tile references (columns x rows).
        grid = new Tile[columns][];
        for (int col = 0; col < columns; col++) {
            grid[col] = new Tile[rows];
        }

        // Create tile objects for each position (except the blank space).
        tiles = new Tile[columns * rows];
        int index = 0;
        // Every cell but the last gets a numbered tile; index n sits at column n % columns, row n
        // / columns, so on a 4-wide board tile 6 is at (2, 1).
        while (index < columns * rows - 1) {
            int col = index % columns;
            int row = index / columns;
            // tileLabels holds 25 characters, so columns * rows - 1 must not exceed 25 or this
            // substring throws.
            String label = tileLabels.substring(index, index + 1);
            grid[col][row] = tiles[index] = new Tile(this, label,
                    index, col, row, index < columns * rows / 2,
                    columns, rows);
            index++;
        }

        // The last tile is the blank (empty) space.
        blank = new Tile(this, null, columns * rows - 1,
                columns - 1, rows - 1, false, columns, rows);
        // The blank's number, columns * rows - 1, is one past the last tile, and it starts in the
        // bottom-right corner.
        grid[columns - 1][rows - 1] = blank;
        tiles[columns * rows - 1] = blank;

        setState(0);
    }

    private void onWin() {
        /* stub — called after the win screen is confirmed */
    }

    /**
     * Places a tile at the given grid position and updates the tile's
     * internal column/row coordinates.
     */
    private void placeTile(Tile tile, int col, int row) {
        grid[col][row] = tile;
        tile.setPosition(col, row);
    }

    /**
     * Moves the tile at (col, row) into the blank space, then swaps the
     * blank into (col, row).  This is the fundamental tile-move action.
     */
    private void moveTile(int col, int row) {
        // Order matters: the tile takes the blank's current cell before the blank moves, otherwise
        // the blank's old coordinates would be lost.
        moves++;
        placeTile(grid[col][row], blank.column, blank.row);
        placeTile(blank, col, row);
    }

    /** Swaps the contents of two grid positions. */
    private void swapTiles(int col1, int row1, int col2, int row2) {
        // Kept aside because the first placeTile overwrites grid[col1][row1].
        Tile temp = grid[col1][row1];
        placeTile(grid[col2][row2], col1, row1);
        placeTile(temp, col2, row2);
    }

    /** Returns true when every tile is in its home position (puzzle solved). */
    private boolean isSolved() {
        for (int row = 0; row < this.rows; row++) {
            for (int col = 0; col < columns; col++) {
                if (!grid[col][row].isInPlace()) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Returns a random index in [0, bound-1] (handles negative modulo).
     */
    private int randomIndex(int bound) {
        // Java's % keeps the sign of the dividend, so a negative nextInt gives a negative
        // remainder; -7 % 5 = -2, which is shifted to 3.
        int index = random.nextInt() % bound;
        if (index < 0) {
            index += bound;
        }
        return index;
    }

    /** Shuffles the tile array randomly and places them on the grid. */
    private void shuffle() {
        // The blank is left out of the shuffle and put back in the bottom-right corner afterwards.
        int count = columns * rows - 1;
        Tile[] shuffled = new Tile[count];
        System.arraycopy(tiles, 0, shuffled, 0, count);

        for (int index = 0; index < count; index++) {
            int other = randomIndex(count);
            Tile temp = shuffled[other];
            shuffled[other] = shuffled[index];
            shuffled[index] = temp;
        }

        for (int index = 0; index < count; index++) {
            System.out.println(" xxxx ta[i] " + shuffled[index]);
            placeTile(shuffled[index], index % columns, index / columns);
        }

        placeTile(blank, columns - 1, this.rows - 1);
    }

    /**
     * Shuffles the board, then moves tile 7 and tile 0 into the top rows or
     * the bottom row (which one goes where depends on sevenOnTop).  If the
     * inversion count comes out odd, two bottom-row tiles are swapped.
     */
    private void placeStartTiles(boolean sevenOnTop) {
        shuffle();
        int topTile;
        int bottomTile;
        if (sevenOnTop) {
            topTile = 7;
            bottomTile = 0;
        } else {
            topTile = 0;
            bottomTile = 7;
        }
        int col = random.nextInt() & 1;
        int row = random.nextInt() & 1;
        if (col == 1 && row == 1) {
            col = 2;
            row = 0;
        }
        swapTiles(col, row, tiles[topTile].column, tiles[topTile].row);
        swapTiles((random.nextInt() & 1) + 1, this.rows - 1,
                tiles[bottomTile].column, tiles[bottomTile].row);
        // Swapping two tiles flips the inversion parity; with the blank in the bottom-right corner
        // only an even count can be solved.
        if ((countInversions() & 1) == 1) {
            swapTiles(1, this.rows - 1, 2, this.rows - 1);
        }
    }

    /**
     * Counts the number of inversions in the current arrangement.
     * An inversion is a pair of tiles (a, b) where a > b but a appears
     * before b in reading order (left-to-right, top-to-bottom).
     */
    private int countInversions() {
        // Indexed by tile number, so it has no slot for the blank, whose number is columns * rows
        // - 1.
        boolean[] seen = new boolean[columns * rows - 1];
        int count = 0;
        for (int row = 0; row < this.rows; row++) {
            for (int col = 0; col < columns; col++) {
                Tile tile = grid[col][row];
                if (tile == blank) {
                    continue;
                }
                seen[tile.number] = true;
                // Each smaller number not yet seen lies later in reading order, so it forms an
                // inversion with this tile; reading order 2, 0, 1 gives 2 + 0 + 0 = 2.
                for (int other = 0; other < tile.number; other++) {
                    if (!seen[other]) {
                        count++;
                    }
                }
            }
        }
        return count;
    }

    private void setState(int newState) {
        this.state = newState;
        switch (this.state) {
            case 0:
                return;
            case 1:
                return;
            case 2:
                return;
            case 3:
                GameCanvas.showScreen(2);
                onWin();
                break;
            default:
                break;
        }
    }

    /** Renders the full scene: tiles, overlays, status bar, etc. */
    public final void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

        // Draw all tiles.
        for (int col = 0; col < columns; col++) {
            for (int row = 0; row < this.rows; row++) {
                grid[col][row].paint(g);
            }
        }

        g.setColor(255, 0, 0);

        if (paused) {
            // Refreshed every paused frame; keyPressed adds the span from pauseStart to this value
            // onto tickStart when play resumes.
            GameCanvas.pauseNow = System.currentTimeMillis();
            g.setColor(231, 223, 135);
            if (pressPrompt) {
                GameCanvas.drawText(g, "Press 5 to Continue",
                        GameCanvas.screenWidth / 2,
                        GameCanvas.screenHeight - 13, Graphics.TOP | Graphics.HCENTER,
                        Font.STYLE_BOLD);
            }
        } else {
            g.setColor(117, 0, 58);
        }

        if (!paused) {
            // Update the clock display (hh:mm:ss tick logic).
            GameCanvas.clockNow = System.currentTimeMillis();

            // --- second rollover ---
            if ((GameCanvas.clockNow - GameCanvas.tickStart) / 1000L >= 1L) {
                GameCanvas.seconds++;
                GameCanvas.tickStart = System.currentTimeMillis();
            }

            // --- minute rollover ---
            if (GameCanvas.seconds > 59L) {
                GameCanvas.minutes++;
                GameCanvas.seconds = 0L;
                GameCanvas.tickStart = System.currentTimeMillis();
            }

            // --- hour rollover ---
            if (GameCanvas.minutes > 59L) {
                GameCanvas.minutes = 0L;
                GameCanvas.hours++;
            }

            g.setColor(231, 223, 135);
            GameCanvas.drawText(g, "Preview", 4,
                    GameCanvas.screenHeight - 13, Graphics.TOP | Graphics.LEFT, Font.STYLE_BOLD);
            GameCanvas.drawText(g, "Pause",
                    GameCanvas.screenWidth - GameCanvas.stringWidth("Pause"),
                    GameCanvas.screenHeight - 13, Graphics.TOP | Graphics.LEFT, Font.STYLE_BOLD);
        }

        // State 2 = puzzle solved — show the win overlay.
        if (state == 2) {
            try {
                // Loaded lazily once; if loading fails the field stays null and the load is
                // retried every frame.
                if (winImage == null) {
                    winImage = Image.createImage("/WinText.png");
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            winAnimTicks++;
            g.drawImage(sourceImage, 4, 0, Graphics.TOP | Graphics.LEFT);
            g.drawImage(GameCanvas.bottomBar, 0, 144, Graphics.TOP | Graphics.LEFT);
            g.drawImage(winImage, 64, 80, Graphics.TOP | Graphics.HCENTER);
            GameCanvas.drawSoftKeys(g, "Ok", "");
        }

        if (helpShown) {
            GameCanvas.drawOverlay(g);
            GameCanvas.drawSoftKeys(g, "Ok", "");
        }
    }

    /** Feeds GameCanvas.selectKey back into keyPressed. */
    private void replaySelectKey() {
        // Re-enters keyPressed with GameCanvas.selectKey, so any change to how that key is handled
        // also runs here.
        keyPressed(GameCanvas.selectKey);
    }

    /**
     * Handles key presses in every state; state 1 is active play.  Arrow
     * keys slide a neighbouring tile into the blank space.
     */
    public final void keyPressed(int keycode) {
        // '#' toggles sound.
        if (keycode == Canvas.KEY_POUND) {
            GameCanvas.soundOn = !GameCanvas.soundOn;
            GameCanvas.applySound();
        }

        // Soft key -6 confirms the win screen.
        if (keycode == -6 && state == 2) {
            setState(3);
        }

        // Dismiss help overlay with softkey.
        if (helpShown && keycode == -6) {
            helpShown = false;
        }

        // Outside active play, 5 or keycode -5 starts a new game, except on the win screen, where
        // only the select key is replayed.
        if (state != 1) {
            if (keycode == Canvas.KEY_NUM5 || keycode == -5) {
                if (state != 2) {
                    moves = 0;
                    placeStartTiles(true);
                    setState(1);
                    paused = false;
                }
                replaySelectKey();
            }
            return;
        }

        if (paused) {
            if (keycode != Canvas.KEY_NUM5 && keycode != -5) {
                return;
            }
            paused = false;
            // Shifts the clock's start forward by the paused span, so a 5000 ms pause adds 5000 to
            // tickStart and paused time is not counted.
            GameCanvas.tickStart += GameCanvas.pauseNow - GameCanvas.pauseStart;
            GameCanvas.pauseNow = 0L;
            GameCanvas.pauseStart = 0L;
        }

        if (keycode == -6) {
            GameCanvas.pauseStart = System.currentTimeMillis();
            paused = true;
            replaySelectKey();
        }

        // Soft key -7 switches to screen 5.
        if (keycode == -7) {
            GameCanvas.showScreen(5);
            midlet.display.setCurrent(midlet.canvas);
        }

        // Compute new blank position based on arrow direction.
        int newCol = blank.column;
        // newCol and newRow are the blank's target cell; the tile there slides the opposite way
        // into the blank.
        int newRow = blank.row;
        switch (keycode) {
            case -4:
            case Canvas.KEY_NUM6:
                newCol--;
                break;
            case -3:
            case Canvas.KEY_NUM4:
                newCol++;
                break;
            case -2:
            case Canvas.KEY_NUM8:
                newRow--;
                break;
            case -1:
            case Canvas.KEY_NUM2:
                newRow++;
                break;
            default:
                return;
        }

        // Presses that would take the blank off the board are ignored and not counted as moves.
        if (newCol >= 0 && newCol < columns && newRow >= 0 && newRow < this.rows) {
            moveTile(newCol, newRow);
            replaySelectKey();
            if (isSolved()) {
                setState(2);
            }
        }
    }
}
