import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * The game's full-screen canvas: owns the board, runs the game loop, routes keys to the current
 * screen and holds the shared clock and drawing helpers.
 */
public final class GameCanvas extends Canvas implements Runnable {

    static GameMidlet midlet;
    static PuzzleBoard board;
    static Thread gameThread;

    static boolean running;
    static boolean exiting;
    static boolean soundOn;

    static int screenWidth = 128;
    static int screenHeight = 160;

    /** 2 is the board screen, 5 the pause menu. */
    static int screen;

    /** The pause menu's items; menuIndex is the marked one. */
    static String[] menuItems = {"Continue", "Help", "Size", "Exit"};
    static int menuIndex;

    static String[] helpLines = {
        "2 4 6 8, arrows: slide", "5: start, continue", "Left key: picture",
        "Right key: pause", "#: sound on / off"
    };

    /**
     * Fed back into keyPressed by PuzzleBoard.replaySelectKey(), so it must be a code keyPressed
     * ignores.
     */
    static int selectKey = 0;

    static long pauseNow;
    static long pauseStart;
    static long clockNow;
    static long tickStart;
    static long seconds;
    static long minutes;
    static long hours;

    /** The game's music, created the first time it is needed. */
    static Player music;

    /** The bar drawn along the bottom of the screen at y 144. */
    static Image bottomBar;

    GameCanvas(GameMidlet midlet) {
        setFullScreenMode(true);
        GameCanvas.midlet = midlet;
        try {
            bottomBar = Image.createImage("/bottomBar.png");
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        board = new PuzzleBoard(midlet, 4, 4, 30, 30);
        gameThread = new Thread(this);
        showScreen(2);
    }

    /**
     * The loop runs only while running is set and exiting is not. Nothing here starts gameThread,
     * so running must be set before it starts, or run() returns at once.
     */
    public final void run() {
        int ticks = 0;
        while (running && !exiting) {
            // With the 100 ms sleep below, the prompt flips every fifth pass, so about every 500
            // ms.
            if (++ticks % 5 == 0) {
                board.pressPrompt = !board.pressPrompt;
            }
            repaint();
            serviceRepaints();
            try {
                Thread.sleep(100L);
            } catch (InterruptedException ex) {
            }
        }
    }

    protected final void paint(Graphics g) {
        if (screen == 2) {
            board.paint(g);
            // Status line between the board and the bottom bar: moves and play time.
            g.setColor(231, 223, 135);
            drawText(g, "Moves " + board.moves, 4, 128, Graphics.TOP | Graphics.LEFT,
                    Font.STYLE_PLAIN);
            // Minutes and seconds are zero-padded and hours are not: 1 h, 3 min, 7 s shows as
            // "1:03:07".
            drawText(g, hours + (minutes < 10L ? ":0" : ":") + minutes
                    + (seconds < 10L ? ":0" : ":") + seconds, screenWidth - 4, 128,
                    Graphics.TOP | Graphics.RIGHT, Font.STYLE_PLAIN);
        } else if (screen == 5) {
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.setColor(231, 223, 135);
            drawText(g, "Paused", screenWidth / 2, 16, Graphics.TOP | Graphics.HCENTER,
                    Font.STYLE_BOLD);
            for (int i = 0; i < menuItems.length; i++) {
                drawText(g, menuItems[i], screenWidth / 2, 46 + i * 22,
                        Graphics.TOP | Graphics.HCENTER, Font.STYLE_PLAIN);
            }
            // The mark sits 3 px above each item's text. It is 80 px wide from x 24, which centres
            // it on the 128 px screen.
            g.drawRect(24, 43 + menuIndex * 22, 80, 18);
        }
    }

    protected final void keyPressed(int keycode) {
        if (screen == 2) {
            int before = board.state;
            board.keyPressed(keycode);
            // A new game starts its clock at zero.
            if (before != 1 && board.state == 1) {
                hours = 0L;
                minutes = 0L;
                seconds = 0L;
                tickStart = System.currentTimeMillis();
            }
        } else if (screen == 5) {
            switch (keycode) {
                case -1:
                case KEY_NUM2:
                    // Adding length before the modulo keeps the result non-negative, so Up from
                    // item 0 wraps to (0 + 4 - 1) % 4 = 3.
                    menuIndex = (menuIndex + menuItems.length - 1) % menuItems.length;
                    break;
                case -2:
                case KEY_NUM8:
                    menuIndex = (menuIndex + 1) % menuItems.length;
                    break;
                case -5:
                case KEY_NUM5:
                    pickMenuItem();
                    break;
                default:
                    break;
            }
        }
        repaint();
    }

    private void pickMenuItem() {
        if (menuIndex == 0) {
            showScreen(2);
        } else if (menuIndex == 1) {
            board.helpShown = true;
            showScreen(2);
        } else if (menuIndex == 2) {
            // GameMidlet.commandAction hands the text to applyInput on OK, and comes back here.
            GameMidlet.inputField = new TextField("Size (4 or 5)", String.valueOf(board.columns),
                    1, TextField.NUMERIC);
            midlet.submitCommand = new Command("OK", Command.OK, 1);
            Form form = new Form("Board size");
            form.append(GameMidlet.inputField);
            form.addCommand(midlet.submitCommand);
            form.addCommand(new Command("Back", Command.BACK, 1));
            form.setCommandListener(midlet);
            midlet.display.setCurrent(form);
        } else {
            midlet.exitGame();
        }
    }

    /**
     * Shows a screen; showing the board pauses it, so it draws the whole picture, and the menu
     * opens on its first item.
     */
    static void showScreen(int newScreen) {
        screen = newScreen;
        // Every screen change resets the mark, so reopening the menu always starts on Continue.
        menuIndex = 0;
        if (screen == 2) {
            board.paused = true;
            pauseStart = System.currentTimeMillis();
        }
    }

    static void drawText(Graphics g, String text, int x, int y, int anchor, int style) {
        g.setFont(Font.getFont(Font.FACE_SYSTEM, style, Font.SIZE_SMALL));
        g.drawString(text, x, y, anchor);
    }

    static int stringWidth(String text) {
        return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL).stringWidth(text);
    }

    static void drawSoftKeys(Graphics g, String left, String right) {
        drawText(g, left, 4, screenHeight - 13, Graphics.TOP | Graphics.LEFT, Font.STYLE_BOLD);
        // The text is anchored left at screenWidth minus its bold width, so it ends flush with the
        // right edge. stringWidth must use the same font as drawText here.
        drawText(g, right, screenWidth - stringWidth(right), screenHeight - 13,
                Graphics.TOP | Graphics.LEFT, Font.STYLE_BOLD);
    }

    /** The help box over the board, with the keys. */
    static void drawOverlay(Graphics g) {
        g.setColor(0);
        // drawRect covers width + 1 pixels, so 115 x 115 outlines exactly the 116 x 116 fill.
        g.fillRect(6, 4, 116, 116);
        g.setColor(231, 223, 135);
        g.drawRect(6, 4, 115, 115);
        drawText(g, "Help", screenWidth / 2, 8, Graphics.TOP | Graphics.HCENTER, Font.STYLE_BOLD);
        for (int i = 0; i < helpLines.length; i++) {
            drawText(g, helpLines[i], 10, 28 + i * 17, Graphics.TOP | Graphics.LEFT,
                    Font.STYLE_PLAIN);
        }
    }

    /** Starts the music, looping, when soundOn is set, and stops it when not. */
    static void applySound() {
        try {
            // The Player is built once and reused. If creating it throws, music stays null and the
            // next call tries again.
            if (music == null) {
                music = Manager.createPlayer(midlet.getClass().getResourceAsStream("/music.mid"),
                        "audio/midi");
                // A loop count of -1 repeats the music until it is stopped.
                music.setLoopCount(-1);
            }
            if (soundOn) {
                music.start();
            } else {
                music.stop();
            }
        } catch (MediaException ex) {
            ex.printStackTrace();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /** Takes the size entered on the form: 4 or 5 gives a new n x n board, anything else is ignored. */
    final void applyInput(String text) {
        // Only 4 and 5: tileLabels and Tile's slicing stop at 5 x 5, and a 3 x 3 start can't
        // always be solved.
        if (text.equals("4") || text.equals("5")) {
            int size = Integer.parseInt(text);
            // The board keeps a 120 px square: 4 gives 30 px tiles and 5 gives 24 px. The new
            // board replaces the old one, game and all.
            board = new PuzzleBoard(midlet, size, size, 120 / size, 120 / size);
            showScreen(2);
        }
    }
}
