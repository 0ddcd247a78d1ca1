/**
 * Screen contract: entry, pause, update and frame calls, key press and release codes, and drawing
 * onto a Canvas2D.
 */
public abstract interface GameState {
	public abstract void update();
	
	public abstract void onPause();
	
	public abstract void onEnter();
	
	public abstract void runFrame();
	
	public abstract void onKeyRelease(int keyCode);
	
	public abstract void onKeyPress(int keyCode);
	
	public abstract void drawTo(Canvas2D g);
}
