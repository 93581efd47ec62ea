package project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assume.assumeTrue;
import static project.GameHarness.*;

import javax.microedition.media.Player;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Synthesizer;

import org.junit.After;
import org.junit.Test;

/**
 * Sound where Java has a MIDI device. The pom runs this class with HOME at src/test/alsa, whose
 * .asoundrc gives ALSA's null output, so the host's players really play their tracks; the host
 * closes a player once its track has played to the end.
 */
public class MidiDeviceTest {
	@After
	public void close() {
		stop();
	}

	/**
	 * True only if a synthesizer both opens and closes. Any exception means no device, and
	 * assumeTrue then skips the test.
	 */
	private static boolean midiDevice() {
		try {
			Synthesizer synthesizer = MidiSystem.getSynthesizer();
			synthesizer.open();
			synthesizer.close();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	@Test
	public void aTrackThatHasEndedLetsTheMusicGoOn() throws Exception {
		assumeTrue("Java opens a MIDI synthesizer (ALSA's null output)", midiDevice());
		GameScreen2 game = start();
		awaitState(1002);
		press(FIRE);
		// The host closes the jingle's player at its end. Track 3 must still start after that.
		await("the logo jingle played to its end", () -> {
			Player p = (Player) get(game, "musicPlayer");
			return p != null && p.getState() == Player.CLOSED;
		});
		awaitState(1003);
		SoundTest.awaitTrack(3, true);
		pressUntil(FIRE, () -> game.state == 8);
		awaitState(8);
		SoundTest.awaitTrack(3, true);
		pause();
		// A host pause leaves nothing playing, and resume starts track 3 again.
		assertEquals(0, SoundTest.playing());
		resume();
		SoundTest.awaitTrack(3, true);
	}
}
