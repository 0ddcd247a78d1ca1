/**
 * A screen driven by MissionGame, which calls update whenever its mode is set.
 */
public abstract interface GameState {
	public abstract void update();
	
	public abstract void render();
	
	public abstract void onEnter();
	
	public abstract void onExit();
	
	public abstract void onKeyPress(int keyCode);
	
	public abstract void onKeyRelease(int keyCode);
	
	public abstract void drawTo(Canvas2D g);
}
