/*
 * Runs an A2DP source on one daemon worker thread. The screen's play, pause, next and previous
 * calls post a single pending command, which the worker takes in run, stream and sendPackets. A
 * PLAY with an address set opens the AVDTP signalling channel, finds a free audio sink and its
 * codecs, and has the reader pick and open a playable file. It then configures, opens and starts
 * the stream on a second L2CAP channel for media. sendPackets paces packets against the wall clock
 * through sentMicros and clockStart, and calls changeFile when a new file's codec settings differ.
 * However streaming ends, stream closes both channels and returns to IDLE.
 */
package unnamed;

import java.io.IOException;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.L2CAPConnection;
import javax.bluetooth.LocalDevice;
import javax.microedition.io.Connector;

/**
 * A2DP source: streams the playlist's MP3 (or SBC) frames to the headset
 * over AVDTP, on two L2CAP channels to the headset's PSM 0x19.
 */
public final class PlaybackEngine implements Runnable {
	// engine states; the canvas reads STREAMING
	private static final int OFF = 0;
	private static final int IDLE = 0x10000;
	private static final int CONNECTING = 0x10010;
	private static final int SUSPENDED = 0x10020;
	static final int STREAMING = 0x10030;

	// commands handed from the screen to the worker
	private static final int NONE = 0;
	private static final int PLAY = 1;
	private static final int PAUSE = 2;
	private static final int NEXT = 3;
	private static final int PREVIOUS = 4;

	// AVDTP signals
	private static final int DISCOVER = 1;
	private static final int GET_CAPABILITIES = 2;
	private static final int SET_CONFIGURATION = 3;
	private static final int RECONFIGURE = 5;
	private static final int OPEN = 6;
	private static final int START = 7;
	private static final int CLOSE = 8;
	private static final int SUSPEND = 9;

	/**
	 * Milliseconds signal polls for an answer before failing the whole stream.
	 */
	private static final int RESPONSE_TIMEOUT = 5000;

	/**
	 * Static, so getFileUrl reports the last loaded track to any caller; OptionsTest checks it
	 * against the playlist's current file.
	 */
	private static String fileUrl = "";

	/**
	 * Written by the worker thread and read by the screen; stays OFF until run finds the local
	 * Bluetooth device.
	 */
	public int state = OFF;

	private final PlayerCanvas canvas;

	private final SbcMp3Reader reader;

	private String address = null;

	/**
	 * One slot guarded by this object's monitor: a newer post overwrites a command not yet taken.
	 */
	private int command = NONE;

	private L2CAPConnection signalling = null;

	private L2CAPConnection media = null;

	private int label = 0;

	/**
	 * Six-bit endpoint id of the sink picked by discover, sent shifted left by two in every signal
	 * that names it.
	 */
	private int remoteSeid = 0;

	/**
	 * Bit 1 when the sink takes MPEG-1,2 Audio and bit 2 when it takes SBC; the reader chooses
	 * files by it.
	 */
	private int codecMask = 0;

	/**
	 * SET_CONFIGURATION message: bytes 0-1 are set by signal, 2-3 hold endpoint ids, 4-8
	 * capability headers, and 9-13 the codec settings the reader writes and changeFile and
	 * setTiming read; byte 9 equal to 1 selects the MPEG timing.
	 */
	private final byte[] configuration = new byte[14];

	/**
	 * Answer buffer shared by every signal; discover and getCapabilities parse it before the next
	 * signal overwrites it.
	 */
	private final byte[] response = new byte[672];

	// audio time sent since START, and the wall clock it is played against
	private long sentMicros = 0;

	private long clockStart = 0;

	private long frameMicros = 0;

	/**
	 * Set only on the SBC path, where it scales RTP timestamps.
	 */
	private int sampleRate = 0;

	public PlaybackEngine(PlayerCanvas canvas, PlaylistManager playlist) {
		this.canvas = canvas;
		reader = new SbcMp3Reader(playlist);
		// A daemon worker, so the endless run loop does not keep the VM alive on its own.
		Thread worker = new Thread(this);
		worker.setDaemon(true);
		worker.start();
	}

	public static String getFileUrl() {
		return fileUrl;
	}

	public static void setFileUrl(String url) {
		fileUrl = url;
	}

	public final void setAddress(String address) {
		this.address = address;
	}

	public final void loadTrack(String url) {
		setFileUrl(url);
		reader.selectFile(url);
	}

	public final boolean isReady() {
		return state != OFF;
	}

	public final void play() {
		if (state == STREAMING) {
			// the screen only showed paused while it was hidden
			canvas.setState("playing");
			return;
		}
		post(PLAY);
	}

	public final void pause() {
		post(PAUSE);
	}

	public final void next() {
		post(NEXT);
	}

	public final void previous() {
		post(PREVIOUS);
	}

	/**
	 * Also wakes the pacing wait inside sendPackets, so a key press is seen without waiting for
	 * the next timing point.
	 */
	private synchronized void post(int c) {
		command = c;
		notifyAll();
	}

	private synchronized int take() {
		int c = command;
		command = NONE;
		return c;
	}

	// waits up to ms for a command; 0 waits for ever
	private synchronized int waitCommand(long ms) {
		// A wake with no command returns NONE, which every caller treats as nothing to do.
		if (command == NONE) {
			try {
				wait(ms);
			} catch (InterruptedException e) {
				// look again
			}
		}
		return take();
	}

	public final void run() {
		try {
			// Throws when Bluetooth is off; the worker then ends with state left OFF, so isReady
			// stays false.
			LocalDevice.getLocalDevice();
		} catch (BluetoothStateException e) {
			DebugLog.log("Bluetooth off: " + e.getMessage());
			return;
		}
		state = IDLE;
		while (true) {
			// Only PLAY starts a stream, and only once setAddress has been called; other commands
			// are taken and dropped.
			if (waitCommand(0) == PLAY && address != null) {
				stream();
			}
		}
	}

	private void stream() {
		state = CONNECTING;
		canvas.setState("connecting");
		// failure tracks progress: connectFailedMessage until the signalling channel opens, then
		// refusedMessage or noPlayableMessage during negotiation, linkLostMessage once packets
		// flow, and null after CLOSE, so only a failed stream shows an alert.
		String failure = Strings.connectFailedMessage;
		try {
			signalling = (L2CAPConnection) Connector.open("btl2cap://" + address + ":0019");
			failure = Strings.refusedMessage;
			if (!discover() || !getCapabilities()) {
				throw new IOException("no audio sink");
			}
			if (!reader.findPlayableFile(codecMask, true)) {
				failure = Strings.noPlayableMessage;
				throw new IOException("no playable file");
			}
			if (reader.openFile() != 0 || !reader.writeSetConfiguration(configuration)) {
				failure = Strings.noPlayableMessage;
				throw new IOException("can't read " + fileUrl);
			}
			// The sink's SEID as acceptor and 1 as this side's; then a media transport capability
			// with no content and a media codec capability whose six bytes are 9-13.
			configuration[2] = (byte) (remoteSeid << 2);
			configuration[3] = (byte) (1 << 2);
			configuration[4] = 1;
			configuration[5] = 0;
			configuration[6] = 7;
			configuration[7] = 6;
			configuration[8] = 0;
			setTiming();
			signal(SET_CONFIGURATION, configuration);
			signal(OPEN, seid());
			// Opened only after OPEN is accepted, as AVDTP expects the transport channel to follow
			// that signal.
			media = (L2CAPConnection) Connector.open("btl2cap://" + address + ":0019");
			signal(START, seid());
			failure = Strings.linkLostMessage;
			sendPackets();
			signal(CLOSE, seid());
			failure = null;
		} catch (IOException e) {
			DebugLog.log("stream: " + e.getMessage());
		}
		reader.closeStreams();
		close(media);
		close(signalling);
		media = null;
		signalling = null;
		state = IDLE;
		// Drops any command posted during the stream, so a PLAY pressed meanwhile does not start a
		// new stream at once.
		take();
		canvas.setState("idle");
		if (failure != null) {
			DebugLog.showAlert(failure, 3000);
		}
	}

	private void sendPackets() throws IOException {
		byte[] packet = new byte[672];
		int[] length = new int[1];
		// Sends no START here, since state is still CONNECTING and stream already sent one; it
		// only starts the play clock.
		resume();
		int tick = 0;
		while (true) {
			int c = take();
			if (c == PAUSE) {
				signal(SUSPEND, seid());
				state = SUSPENDED;
				canvas.setState("paused");
				do {
					c = waitCommand(0);
				} while (c != PLAY && c != NEXT && c != PREVIOUS);
				// NEXT or PREVIOUS from a pause falls through, and the resume in changeFile then
				// STARTs the suspended sink.
				if (c == PLAY) {
					resume();
				}
			}
			if (c == NEXT || c == PREVIOUS) {
				boolean found = c == NEXT ? reader.nextFile(codecMask) : reader.previousFile(codecMask);
				if (!found || !changeFile()) {
					return;
				}
			}
			// Clears the timestamp and the bytes after it up to 15, so fields the reader leaves
			// alone start at zero.
			for (int i = 4; i < 16; i++) {
				packet[i] = 0;
			}
			int result = reader.readPacket(packet, length);
			// 0 is a plain packet and 1 one after which the loop waits for the clock.
			if (result != 0 && result != 1) {
				// end of the file: on to the next one
				if (!reader.nextFile(codecMask) || !changeFile()) {
					return;
				}
				continue;
			}
			// MPEG timestamps count a 90 kHz clock, so 26122 µs sent gives 26122 * 9 / 100 = 2350;
			// SBC ones count samples, so 1 s sent at 44100 Hz gives 44100.
			long timestamp = configuration[9] == 1 ? sentMicros * 9 / 100 : sentMicros * sampleRate / 1000000;
			packet[4] = (byte) (timestamp >> 24);
			packet[5] = (byte) (timestamp >> 16);
			packet[6] = (byte) (timestamp >> 8);
			packet[7] = (byte) timestamp;
			// For SBC, byte 12 holds the packet's frame count, so 5 frames of 2902 µs add 14510
			// µs.
			if (reader.mediaType == 2) {
				sentMicros += frameMicros * packet[12];
			} else if (packet[14] == 0 && packet[15] == 0) {
				// a packet that starts a new MP3 frame
				sentMicros += frameMicros;
			}
			// send transmits the whole array, so a short packet goes as a copy of its first
			// length[0] bytes.
			media.send(length[0] == packet.length ? packet : copy(packet, length[0]));
			if (result == 1) {
				// a timing point: wait until the wall clock has played what was sent
				canvas.logTick(tick++);
				// Example: clockStart 1000, 3 s sent and now 3800 give due 200 ms; a command that
				// ends the wait early is posted back for the take at the loop's top.
				long due = clockStart + sentMicros / 1000 - System.currentTimeMillis();
				if (due > 0) {
					int c2 = waitCommand(due);
					if (c2 != NONE) {
						post(c2);
					}
				}
			}
		}
	}

	// opens the file that the reader moved to, reconfiguring the sink if its codec settings differ
	private boolean changeFile() throws IOException {
		// Codec settings land at the same offsets 9-13 as in configuration, so the two compare
		// byte by byte.
		byte[] next = new byte[14];
		if (reader.openFile() != 0 || !reader.writeSetConfiguration(next)) {
			return false;
		}
		boolean same = true;
		for (int i = 9; i < 14; i++) {
			same = same && next[i] == configuration[i];
		}
		if (!same) {
			if (state == STREAMING) {
				signal(SUSPEND, seid());
				state = SUSPENDED;
			}
			// Holds the same codec capability as SET_CONFIGURATION but names only the sink, so its
			// six codec bytes sit at 5-10 and come from the reader.
			byte[] reconfiguration = new byte[11];
			reconfiguration[2] = (byte) (remoteSeid << 2);
			reconfiguration[3] = 7;
			reconfiguration[4] = 6;
			reader.writeReconfiguration(reconfiguration);
			signal(RECONFIGURE, reconfiguration);
			// configuration takes the new settings and timing only after the sink has accepted
			// them.
			System.arraycopy(next, 9, configuration, 9, 5);
			setTiming();
		}
		resume();
		return true;
	}

	// STARTs again after a pause; the play clock goes on from what was sent
	private void resume() throws IOException {
		if (state == STREAMING) {
			return;
		}
		if (state == SUSPENDED) {
			signal(START, seid());
		}
		// Backdates the clock by the audio already sent: 10 s sent and a resume at wall time T
		// give clockStart T - 10000, so due times go on as if play had never stopped.
		clockStart = System.currentTimeMillis() - sentMicros / 1000;
		state = STREAMING;
		canvas.setState("playing");
	}

	// the length of a frame, from the configuration sent to the sink
	private void setTiming() {
		// MPEG: bits 0-5 of byte 11 flag the sample rates, and the last set bit wins; at 44100 Hz
		// a frame lasts 1152000000 / 44100 = 26122 µs.
		if (configuration[9] == 1) {
			int[] rates = {48000, 44100, 32000, 24000, 22050, 16000};
			for (int i = 0; i < rates.length; i++) {
				if ((configuration[11] & (1 << i)) != 0) {
					// MPEG-2 (24, 22.05, 16 kHz) frames hold 576 samples, MPEG-1 frames 1152
					frameMicros = (i < 3 ? 1152000000L : 576000000L) / rates[i];
				}
			}
		} else {
			// SBC: the high four bits of byte 10 flag the sample rate and those of byte 11 the
			// block count, with bit 2 of byte 11 choosing 8 subbands; 16 blocks of 8 subbands at
			// 44100 Hz give 128 * 1000000 / 44100 = 2902 µs.
			int[] rates = {16000, 32000, 44100, 48000};
			int[] blocks = {4, 8, 12, 16};
			int subbands = (configuration[11] & 4) != 0 ? 8 : 4;
			for (int i = 0; i < 4; i++) {
				if ((configuration[10] & (0x80 >> i)) != 0) {
					sampleRate = rates[i];
				}
				if ((configuration[11] & (0x80 >> i)) != 0) {
					frameMicros = blocks[i] * subbands;
				}
			}
			frameMicros = frameMicros * 1000000L / sampleRate;
		}
	}

	private boolean discover() throws IOException {
		int length = signal(DISCOVER, new byte[2]);
		// Two-byte entries from offset 2: an endpoint id in the top six bits with bit 1 for in
		// use, then media type and endpoint kind, where 0x08 under the mask is an audio sink.
		for (int i = 2; i + 1 < length; i += 2) {
			boolean inUse = (response[i] & 2) != 0;
			boolean audioSink = (response[i + 1] & 0xF8) == 0x08;
			if (!inUse && audioSink) {
				remoteSeid = (response[i] >> 2) & 0x3F;
				return true;
			}
		}
		return false;
	}

	private boolean getCapabilities() throws IOException {
		int length = signal(GET_CAPABILITIES, seid());
		codecMask = 0;
		// Walks category, length and content items, stepping over the two-byte head plus the
		// length; byte i+3 is the codec type, 1 giving mask bit 1 and 0 giving bit 2.
		for (int i = 2; i + 1 < length; i += 2 + (response[i + 1] & 0xFF)) {
			if (response[i] == 7 && i + 3 < length) {
				// media codec: MPEG-1,2 Audio or SBC
				codecMask |= response[i + 3] == 1 ? 1 : (response[i + 3] == 0 ? 2 : 0);
			}
		}
		return codecMask != 0;
	}

	private byte[] seid() {
		return new byte[] {0, 0, (byte) (remoteSeid << 2)};
	}

	// sends a command and reads its answer; anything but an accept is a failure
	private int signal(int signal, byte[] message) throws IOException {
		// The label cycles through 0-15 in the top four bits so the answer can be matched to its
		// command.
		label = (label + 1) & 0x0F;
		message[0] = (byte) (label << 4);
		message[1] = (byte) signal;
		signalling.send(message);
		long deadline = System.currentTimeMillis() + RESPONSE_TIMEOUT;
		// Polls every 10 ms rather than blocking in receive, so a silent sink fails after
		// RESPONSE_TIMEOUT instead of hanging the worker.
		while (!signalling.ready()) {
			if (System.currentTimeMillis() > deadline) {
				throw new IOException("no answer to signal " + signal);
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				// look again
			}
		}
		int length = signalling.receive(response);
		// An accept repeats the label with message type 2 in the low bits of byte 0, and the
		// signal id in the low six bits of byte 1.
		if (length < 2 || response[0] != (byte) ((label << 4) | 2) || (response[1] & 0x3F) != signal) {
			throw new IOException("signal " + signal + " rejected");
		}
		Log.log("signal " + signal + " accepted");
		return length;
	}

	private static byte[] copy(byte[] data, int length) {
		byte[] part = new byte[length];
		System.arraycopy(data, 0, part, 0, length);
		return part;
	}

	/**
	 * Ignores close failures so that stream's cleanup goes on to the other channel.
	 */
	private static void close(L2CAPConnection c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
				// already gone
			}
		}
	}
}
