import javax.microedition.lcdui.Canvas;

/**
 * The frame loop that both canvases create and start in their constructors (program A's GameMain,
 * program B's GameCanvas). While the state is -1 it only repaints; state 0 steps the splash frames
 * by time, each frame's id being its display time in milliseconds; state 1 runs one loader step a
 * frame while the progress value climbs to 10; states 2 and 3 dispatch a latched press, run the
 * per-frame step and then handle a latched release once a frame step after the press's own has
 * run, since lists move on the second frame of a hold: a short tap still moves a list.
 * When running turns false the loop ends and the MIDlet opens the chosen link and closes.
 */
public final class GameLoop extends Thread {
	/**
	 * Frame period in milliseconds: the 12-frame multi-tap window is 0.6 s.
	 */
	private static final long FRAME_MILLIS = 50;

	private final GameMain gameMain;
	private final GameCanvas gameCanvas;
	/**
	 * Frame steps run since the last press was dispatched.
	 */
	private int stepsSincePress = 2;

	public GameLoop(GameMain canvas) {
		gameMain = canvas;
		gameCanvas = null;
	}

	public GameLoop(GameCanvas canvas) {
		gameMain = null;
		gameCanvas = canvas;
	}

	public void run() {
		Canvas canvas = gameMain != null ? (Canvas) gameMain : gameCanvas;
		while (gameMain != null ? GameMain.running : GameCanvas.running) {
			long frameStart = System.currentTimeMillis();
			if (gameMain != null) stepProgramA();
			else stepProgramB();
			canvas.repaint();
			canvas.serviceRepaints();
			try {
				Thread.sleep(Math.max(1, FRAME_MILLIS - (System.currentTimeMillis() - frameStart)));
			} catch (InterruptedException e) {
			}
		}
		if (gameMain != null) GameMain.midlet.finish();
		else GameCanvas.midlet.finish();
	}

	/**
	 * Index of the splash frame shown after elapsed milliseconds, or count once all are over.
	 */
	private static int splashFrame(short[] displayTimes, int count, long elapsed) {
		int frame = 0;
		while (frame < count && elapsed >= displayTimes[frame]) elapsed -= displayTimes[frame++];
		return frame;
	}

	private void stepProgramA() {
		switch (GameMain.gameState) {
		case 0:
			int frame = splashFrame(GameMain.splashIds, GameMain.splashCount, System.currentTimeMillis() - GameMain.startTime);
			if (frame < GameMain.splashCount) {
				GameMain.frameIndex = frame;
			} else {
				GameMain.releaseSplash();
				GameMain.setState((byte) 1);
			}
			break;
		case 1:
			if (GameMain.loadProgress < 10) GameMain.runLoadStep(GameMain.loadProgress++);
			else GameMain.resumeFromPause();
			break;
		case 2:
		case 3:
			if (GameMain.keyPressedFlag) {
				gameMain.updateGame();
				GameMain.keyPressedFlag = false;
				stepsSincePress = 0;
			}
			gameMain.advanceFrame();
			stepsSincePress++;
			if (GameMain.keyReleasedFlag && stepsSincePress >= 2) {
				GameMain.handleKeyRelease();
				GameMain.keyReleasedFlag = false;
			}
			break;
		}
	}

	private void stepProgramB() {
		switch (GameCanvas.screenState) {
		case 0:
			int frame = splashFrame(GameCanvas.splashIds, GameCanvas.splashCount, System.currentTimeMillis() - GameCanvas.lastTickTime);
			if (frame < GameCanvas.splashCount) {
				GameCanvas.currentFrame = frame;
			} else {
				GameCanvas.releaseSplash();
				GameCanvas.setState((byte) 1);
			}
			break;
		case 1:
			if (GameCanvas.loadProgress < 10) GameCanvas.runAction(GameCanvas.loadProgress++);
			else GameCanvas.restartGame();
			break;
		case 2:
		case 3:
			if (GameCanvas.keyDownLatch) {
				gameCanvas.update();
				GameCanvas.keyDownLatch = false;
				stepsSincePress = 0;
			}
			gameCanvas.updateGame();
			stepsSincePress++;
			if (GameCanvas.keyUpLatch && stepsSincePress >= 2) {
				GameCanvas.handleRelease();
				GameCanvas.keyUpLatch = false;
			}
			break;
		}
	}
}
