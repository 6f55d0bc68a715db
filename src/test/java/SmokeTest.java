import org.junit.Test;

public class SmokeTest {
	@Test
	public void programAStarts() throws Exception {
		Phone.start("AppMidlet");
		Phone.waitUntil("loading", () -> GameMain.gameState >= 1);
		Thread.sleep(3000);
		System.err.println("state " + GameMain.gameState + " menuState " + GameMain.menuState);
	}
}
