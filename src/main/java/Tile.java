/*
 * Represents one picture piece of the sliding puzzle: each Tile keeps its home cell and its
 * current cell and cuts its own slice out of the board's shared source image. The first Tile
 * constructed loads that image into board.sourceImage and stores the bottom-right slice in
 * board.blankTileImage, and later tiles reuse both. PuzzleBoard moves tiles with setPosition,
 * tests for a win with isInPlace and calls paint on every grid cell. Paint draws the slice at the
 * current cell during play and at the home cell while the board is paused.
 */
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class Tile {

    private final PuzzleBoard board;

    String label;
    /**
     * PuzzleBoard sets this for tile numbers below half the cell count; paint uses it only to pick
     * a branch that also sets the board font.
     */
    boolean inFirstHalf;
    /**
     * Zero-based home index in reading order, which is also the index of this tile's own entry in
     * slices and the value countInversions compares.
     */
    int number;
    int homeColumn;
    int homeRow;
    int column;
    int row;
    /**
     * Holds columns*rows-1 entries indexed by tile number, but each Tile fills only its own entry.
     */
    Image[] slices;

    Random random;
    int digit;

    Tile(PuzzleBoard board, String label, int number,
         int homeColumn, int homeRow, boolean inFirstHalf,
         int startColumn, int startRow) {
        this.board = board;
        // startColumn and startRow receive the board's columns and rows, so a 3 by 4 board gives
        // 11 slots.
        this.slices = new Image[startColumn * startRow - 1];
        this.label = label;
        this.number = number;
        this.homeColumn = homeColumn;
        this.column = homeColumn;
        this.homeRow = homeRow;
        this.row = homeRow;
        this.inFirstHalf = inFirstHalf;

        // Load the source image the first time a tile is created.
        // The number in "/game<n>.png" is taken from the current time.
        if (board.sourceImage == null) {
            try {
                this.random = new Random();
                // Picks 0..4 from the clock, and 2 is then replaced by 4, so only /game0, /game1,
                // /game3 and /game4 can load; for example, a time ending in 7 gives 7 % 5 = 2 and
                // then 4.
                int pick = (int) (System.currentTimeMillis() % 5L);
                if (pick < 0) {
                    pick *= -1;
                }
                if (pick > 4) {
                    pick = 4;
                }
                System.out.println(" xxxx tt " + pick + "  " + this.random.nextInt());
                if (pick == 2) {
                    pick = 4;
                }
                board.sourceImage = Image.createImage("/game" + pick + ".png");
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        // Integer division drops leftover pixels, so a 130-pixel-wide image split into 3 columns
        // gives 43-pixel slices and ignores the last pixel column.
        int sliceWidth = board.sourceImage.getWidth() / startColumn;
        int sliceHeight = board.sourceImage.getHeight() / startRow;
        int[] pixels = new int[sliceWidth * sliceHeight];

        // Determine which sub-image (column/row slice) to extract for this tile.
        int sliceRow = 0;
        int sliceCol = 0;
        // Finds the slice's row and column from the tile number for up to five rows; with 3
        // columns, tile 4 takes the second branch, giving row 1 and column 1, while larger numbers
        // keep row 0 and column 0.
        if (number <= startColumn - 1) {
            sliceRow = 0;
            sliceCol = number;
        } else if (number <= startColumn * 2 - 1) {
            sliceRow = 1;
            sliceCol = number - startColumn;
        } else if (number <= startColumn * 3 - 1) {
            sliceRow = 2;
            sliceCol = number - startColumn * 2;
        } else if (number <= startColumn * 4 - 1) {
            sliceRow = 3;
            sliceCol = number - startColumn * 3;
        } else if (number <= startColumn * 5 - 1) {
            sliceRow = 4;
            sliceCol = number - startColumn * 4;
        }

        try {
            // Copies the slice into pixels with scanlength sliceWidth, then builds an image that
            // keeps the source alpha; any failure is printed and leaves slices[number] null, so
            // paint skips it.
            board.sourceImage.getRGB(pixels, 0, sliceWidth,
                    sliceCol * sliceWidth, sliceRow * sliceHeight,
                    sliceWidth, sliceHeight);
            System.out.println(" xxxx ssssss");
            slices[number] = Image.createRGBImage(pixels, sliceWidth, sliceHeight, true);
        } catch (Exception ex) {
            System.out.println(" exxxx " + ex.getMessage());
            ex.printStackTrace();
        }

        // Grab the bottom-right slice once, for drawing while paused.
        try {
            if (board.blankTileImage != null) {
                // Only the first tile to get here captures the bottom-right slice; later tiles
                // return, which also ends their constructor.
                return;
            }
            int blankRow = startRow - 1;
            int blankCol = startColumn - 1;
            try {
                board.sourceImage.getRGB(pixels, 0, sliceWidth,
                        blankCol * sliceWidth, blankRow * sliceHeight,
                        sliceWidth, sliceHeight);
                board.blankTileImage = Image.createRGBImage(pixels, sliceWidth, sliceHeight, true);
            } catch (Exception ex) {
                System.out.println(" xxxx " + ex.getMessage());
                ex.printStackTrace();
            }
        } catch (Exception ignore) {
        }
    }

    final void setPosition(int column, int row) {
        this.column = column;
        this.row = row;
    }

    final boolean isInPlace() {
        if (this.column == this.homeColumn && this.row == this.homeRow) {
            return true;
        }
        return false;
    }

    /**
     * Converts the string label (e.g. "a", "b", ...) to a numeric digit (10, 11, ...).
     */
    private void parseLabel(String s) {
        // Strings not listed leave digit unchanged; for example, tile 9 carries label a, which
        // gives 10 and slices[9] in paint.
        if (s.equals("1")) digit = 1;
        if (s.equals("2")) digit = 2;
        if (s.equals("3")) digit = 3;
        if (s.equals("4")) digit = 4;
        if (s.equals("5")) digit = 5;
        if (s.equals("6")) digit = 6;
        if (s.equals("7")) digit = 7;
        if (s.equals("8")) digit = 8;
        if (s.equals("9")) digit = 9;
        if (s.equals("a")) digit = 10;
        if (s.equals("b")) digit = 11;
        if (s.equals("c")) digit = 12;
        if (s.equals("d")) digit = 13;
        if (s.equals("e")) digit = 14;
        if (s.equals("f")) digit = 15;
        if (s.equals("g")) digit = 16;
        if (s.equals("h")) digit = 17;
        if (s.equals("i")) digit = 18;
        if (s.equals("j")) digit = 19;
        if (s.equals("k")) digit = 20;
        if (s.equals("l")) digit = 21;
        if (s.equals("m")) digit = 22;
        if (s.equals("n")) digit = 23;
        if (s.equals("o")) digit = 24;
        if (s.equals("p")) digit = 25;
    }

    final void paint(Graphics g) {
        // Pixel origin of the current cell; the slice is drawn offset by boardLeft and boardTop
        // minus 10, so column 2 with 40-pixel tiles lands at x 80 + boardLeft.
        int x = column * board.tileWidth;
        int y = row * board.tileHeight;

        // label is null only for the blank, so the blank draws nothing, not even the bottom bar
        // that each labelled tile repaints at y 144 after its slice.
        if (label != null) {
            parseLabel(label);

            if (inFirstHalf) {
                g.setColor(255, 255, 255);
                g.setFont(board.font);

                if (board.paused) {
                    // While paused, draw the slices at their home positions.
                    for (int i = 0; i < board.columns * board.rows - 1; i++) {
                        // Only this tile's own entry is non-null, so each tile draws itself at its
                        // home cell and every labelled tile redraws the bottom-right slice,
                        // together showing the whole picture.
                        if (slices[i] != null) {
                            g.drawImage(slices[i],
                                    i % board.columns * board.tileWidth + board.boardLeft,
                                    i / board.columns * board.tileHeight + board.boardTop - 10,
                                    Graphics.TOP | Graphics.LEFT);
                        }
                    }
                    // ... then the bottom-right slice on the last slot.
                    if (board.blankTileImage != null) {
                        g.drawImage(board.blankTileImage,
                                (board.columns - 1) * board.tileWidth + board.boardLeft,
                                (board.rows - 1) * board.tileHeight + board.boardTop - 10,
                                Graphics.TOP | Graphics.LEFT);
                    }
                } else {
                    // Normal play: draw the tile at its grid position.
                    if (slices[digit - 1] != null) {
                        g.drawImage(slices[digit - 1],
                                x + board.boardLeft, y + board.boardTop - 10,
                                Graphics.TOP | Graphics.LEFT);
                    }
                }
            } else {
                g.setColor(255, 255, 255);

                if (board.paused) {
                    for (int i = 0; i < board.columns * board.rows - 1; i++) {
                        if (slices[i] != null) {
                            g.drawImage(slices[i],
                                    i % board.columns * board.tileWidth + board.boardLeft,
                                    i / board.columns * board.tileHeight + board.boardTop - 10,
                                    Graphics.TOP | Graphics.LEFT);
                        }
                    }
                    if (board.blankTileImage != null) {
                        g.drawImage(board.blankTileImage,
                                (board.columns - 1) * board.tileWidth + board.boardLeft,
                                (board.rows - 1) * board.tileHeight + board.boardTop - 10,
                                Graphics.TOP | Graphics.LEFT);
                    }
                } else if (slices[digit - 1] != null) {
                    g.drawImage(slices[digit - 1],
                            x + board.boardLeft, y + board.boardTop - 10,
                            Graphics.TOP | Graphics.LEFT);
                }
            }

            // Bottom status bar always drawn.
            g.drawImage(GameCanvas.bottomBar, 0, 144, Graphics.TOP | Graphics.LEFT);
        }
    }
}
