/*
 * On an empty card, play without a headset and a later key press each raise their own alert.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class EmptyCardTest {
	@Test
	public void playWithNoHeadsetAndNextWithNoTracksAreTold() throws Exception {
		Phone.card();
		Phone.startHeadset();
		Phone.start();
		Phone.key(-5);
		Phone.dismiss(Strings.noPathMessage);
		Phone.key(-4);
		Phone.key(-5);
		Phone.dismiss(Strings.emptyListMessage);
	}
}
