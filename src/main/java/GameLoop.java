// SKELETON: to be written (issue 5).
public final class GameLoop extends Thread {
	public GameLoop(GameMain canvas) {
	}

	public GameLoop(GameCanvas canvas) {
	}
}
