import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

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

    /** Fed back into keyPressed by PuzzleBoard.redraw(), so it must be a code keyPressed ignores. */
    static int selectKey = 0;

    static long pauseNow;
    static long pauseStart;
    static long clockNow;
    static long tickStart;
    static long seconds;
    static long minutes;
    static long hours;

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

    public final void run() {
        int ticks = 0;
        while (running && !exiting) {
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
            drawText(g, "Moves " + board.moves, 4, 128, 20, 0);
            drawText(g, hours + (minutes < 10L ? ":0" : ":") + minutes
                    + (seconds < 10L ? ":0" : ":") + seconds, screenWidth - 4, 128, 24, 0);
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
        }
        repaint();
    }

    /** Shows a screen; showing the board pauses it, so it draws the whole picture. */
    static void showScreen(int newScreen) {
        screen = newScreen;
        if (screen == 2) {
            board.paused = true;
            pauseStart = System.currentTimeMillis();
        }
    }

    static void drawText(Graphics g, String text, int x, int y, int anchor, int style) {
        g.setFont(Font.getFont(0, style, 8));
        g.drawString(text, x, y, anchor);
    }

    static int stringWidth(String text) {
        return Font.getFont(0, 1, 8).stringWidth(text);
    }

    static void drawSoftKeys(Graphics g, String left, String right) {
        drawText(g, left, 4, screenHeight - 13, 20, 1);
        drawText(g, right, screenWidth - stringWidth(right), screenHeight - 13, 20, 1);
    }

    static void drawOverlay(Graphics g) {
    }

    static void applySound() {
    }

    final void applyInput(String text) {
    }
}
