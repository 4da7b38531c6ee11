package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
	@Test
	public void listsTheCardsMp3sOnThePlayerScreen() throws Exception {
		Phone.card("one.mp3", "two.mp3", "more/three.mp3");
		Phone.startHeadset();
		Phone.start();
		Phone.paint();
		Phone.command(Strings.tracksLabel);
		String[] tracks = Phone.items();
		java.util.Arrays.sort(tracks);
		assertEquals("[one.mp3, three.mp3, two.mp3]", java.util.Arrays.toString(tracks));
	}
}
