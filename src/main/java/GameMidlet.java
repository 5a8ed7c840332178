/*
 * Runs the game's MIDlet lifecycle: the first startApp builds the GameCanvas, shows it and starts
 * its static game thread, while exit and destroy raise GameCanvas flags and clear the display.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet implements CommandListener {
	static TextField inputField;
	Command submitCommand;
	static boolean started;
    public Display display =Display.getDisplay(this);
	 public GameCanvas canvas;
	
	
	
protected  final void  startApp() {
	    
       
	// started is static, so a later startApp call, such as on resume after a pause, does not build
	// a second canvas or start the thread twice.
	if (!GameMidlet.started) {
		canvas = new GameCanvas(this);
		GameCanvas.running = true;
		GameMidlet.started = true;
		this.display.setCurrent(this.canvas);
		GameCanvas.gameThread.start();
	}
	  
	
	}

	protected   final void pauseApp() { }

	protected   final void destroyApp(boolean unconditional) {
		GameCanvas.exiting = true;
	
		System.gc();
        this.display.setCurrent(null);
        
		
	}

	
	public final void exitGame() {
		GameCanvas.exiting = true;
		GameCanvas.running = false;
		this.destroyApp(true);
     notifyDestroyed();
	}

	
	public final void commandAction(Command c, Displayable d) {
		if (c == this.submitCommand) {
			this.canvas.applyInput(GameMidlet.inputField.getString());
		}
		this.display.setCurrent(this.canvas);
		System.gc();
	}

}
