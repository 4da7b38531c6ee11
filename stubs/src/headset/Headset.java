/*
 * A plain stand-in for a Bluetooth stereo headset (an A2DP sink), not a real
 * device. It hosts BlueCove's emulated Bluetooth radio, offers an AudioSink
 * service on PSM 0x19, answers AVDTP as a sink with one stream end point that
 * takes MPEG-1,2 Audio (Layer III) and SBC, checks the RTP media packets and
 * writes the audio that arrives to a file. Settings: stubs/headset.properties,
 * each one overridable with -Dkey=value.
 */
package headset;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.rmi.registry.LocateRegistry;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;

import javax.bluetooth.L2CAPConnection;
import javax.bluetooth.L2CAPConnectionNotifier;
import javax.microedition.io.Connector;

public final class Headset {
	private static final String SINK_URL = "btl2cap://localhost:0000110B00001000800000805F9B34FB;"
			+ "name=AudioSink;bluecovepsm=0019;TransmitMTU=672;ReceiveMTU=672";

	private static final String[] SIGNALS = {"?", "DISCOVER", "GET_CAPABILITIES", "SET_CONFIGURATION",
			"GET_CONFIGURATION", "RECONFIGURE", "OPEN", "START", "CLOSE", "SUSPEND", "ABORT"};

	private static boolean refuse;

	private static OutputStream out;

	private static volatile boolean mediaNext = false;

	// the configured codec: type (0 SBC, 1 MPEG-1,2 Audio) and its four settings bytes
	private static int codec = -1;

	private static String settings = "";

	private static int packets, bytes, errors;

	private static int connectionCount = 0;

	public static void main(String[] args) throws Exception {
		String file = System.getProperty("bluecove.emulator.properties", "stubs/headset.properties");
		System.setProperty("bluecove.emulator.properties", file);
		Properties p = new Properties();
		try (FileInputStream in = new FileInputStream(file)) {
			p.load(in);
		}
		String port = System.getProperty("headset.port", p.getProperty("headset.port"));
		String address = System.getProperty("headset.address", p.getProperty("headset.address"));
		refuse = Boolean.parseBoolean(System.getProperty("headset.refuse", p.getProperty("headset.refuse")));
		out = new FileOutputStream(System.getProperty("headset.out", p.getProperty("headset.out")));

		Thread radio = new Thread(() -> com.intel.bluetooth.rmi.Server.start(port));
		radio.setDaemon(true);
		radio.start();
		for (int i = 0; i < 100; i++) {
			try {
				LocateRegistry.getRegistry(Integer.parseInt(port)).list();
				break;
			} catch (IOException e) {
				Thread.sleep(100);
			}
		}
		System.setProperty("bluecove.stack", "emulator");
		System.setProperty("bluecove.emu.rmiRegistryHost", "localhost");
		System.setProperty("bluecove.emu.rmiRegistryPort", port);
		System.setProperty("bluecove.jsr82.psm_minimum_off", "true");
		System.setProperty("bluecove.deviceAddress", address);

		L2CAPConnectionNotifier sink = (L2CAPConnectionNotifier) Connector.open(SINK_URL);
		System.out.println("headset ready: " + address + " on radio port " + port);
		while (true) {
			L2CAPConnection c = sink.acceptAndOpen();
			boolean media = mediaNext;
			mediaNext = false;
			Thread t = new Thread(() -> {
				if (media) {
					receiveMedia(c);
				} else {
					answerSignals(c);
				}
			});
			t.setDaemon(true);
			t.start();
		}
	}

	private static void answerSignals(L2CAPConnection c) {
		System.out.println("signalling channel open");
		byte[] in = new byte[672];
		try {
			while (true) {
				int n = c.receive(in);
				int signal = in[1] & 0x3F;
				byte[] answer = new byte[2];
				int type = 2;
				switch (signal) {
				case 1: // DISCOVER: one free audio sink, SEID 1
					answer = new byte[] {0, 0, 1 << 2, 0x08};
					break;
				case 2: // GET_CAPABILITIES: media transport, MPEG-1,2 Audio Layer III, SBC
					answer = new byte[] {0, 0, 1, 0, 7, 6, 0, 1, 0x3F, 0x07, (byte) 0xFF, (byte) 0xFE,
							7, 6, 0, 0, (byte) 0xFF, (byte) 0xFF, 2, 53};
					break;
				case 3: // SET_CONFIGURATION
				case 5: // RECONFIGURE
					if (refuse) {
						answer = new byte[] {0, 0, 7, 0x29};
						type = 3;
					} else {
						takeCodec(in, signal == 3 ? 4 : 3, n);
					}
					break;
				case 6: // OPEN: the media channel comes next
					liftConnectionLimit();
					mediaNext = true;
					break;
				case 7: // START
				case 8: // CLOSE
				case 9: // SUSPEND
					break;
				default:
					type = 1;
				}
				answer[0] = (byte) ((in[0] & 0xF0) | type);
				answer[1] = (byte) signal;
				System.out.println("AVDTP " + (signal < SIGNALS.length ? SIGNALS[signal] : "" + signal)
						+ (type == 2 ? " accepted" : " rejected")
						+ (signal == 3 || signal == 5 ? ": " + codecName() + " " + settings : ""));
				if (signal == 8 || signal == 9) {
					summary();
				}
				c.send(answer);
			}
		} catch (Exception e) {
			System.out.println("signalling channel closed");
		}
	}

	private static void takeCodec(byte[] in, int from, int n) {
		for (int i = from; i + 1 < n; i += 2 + (in[i + 1] & 0xFF)) {
			if (in[i] == 7 && i + 7 < n) {
				codec = in[i + 3];
				settings = "";
				for (int k = i + 4; k < i + 8; k++) {
					settings += Integer.toHexString(0x100 | (in[k] & 0xFF)).substring(1);
				}
			}
		}
	}

	private static String codecName() {
		return codec == 1 ? "MPEG-1,2 Audio" : (codec == 0 ? "SBC" : "no codec");
	}

	private static void receiveMedia(L2CAPConnection c) {
		System.out.println("media channel open");
		byte[] in = new byte[672];
		int payloadType = -1;
		int sequence = -1;
		try {
			while (true) {
				int n = c.receive(in);
				int seq = ((in[2] & 0xFF) << 8) | (in[3] & 0xFF);
				int pt = in[1] & 0x7F;
				String fault = null;
				if ((in[0] & 0xC0) != 0x80) {
					fault = "RTP version is not 2";
				} else if (pt < 96 || (payloadType != -1 && pt != payloadType)) {
					fault = "payload type " + pt;
				} else if (sequence != -1 && seq != ((sequence + 1) & 0xFFFF)) {
					fault = "sequence " + seq + " after " + sequence;
				}
				payloadType = pt;
				sequence = seq;
				int skip = codec == 1 ? 16 : 13;
				synchronized (Headset.class) {
					if (fault != null) {
						System.out.println("RTP error: " + fault);
						errors++;
					}
					packets++;
					bytes += n - skip;
					out.write(in, skip, n - skip);
					out.flush();
				}
			}
		} catch (IOException e) {
			System.out.println("media channel closed");
			summary();
		}
	}

	private static synchronized void summary() {
		if (packets > 0) {
			System.out.println("stream: " + packets + " packets, " + bytes + " bytes, " + codecName() + " "
					+ settings + ", " + errors + " RTP errors");
		}
		packets = 0;
		bytes = 0;
		errors = 0;
	}

	/*
	 * bluecove-emu 2.1.0 holds one outgoing connection a device: a second one to
	 * the same port is refused, one to another port clears the table. AVDTP needs
	 * two channels to PSM 0x19, so each open one gets a port name of its own and
	 * the tables are never cleared.
	 */
	@SuppressWarnings("unchecked")
	private static void liftConnectionLimit() throws Exception {
		Class<?> manager = Class.forName("com.intel.bluetooth.emu.DeviceManagerServiceImpl");
		Class<?> device = Class.forName("com.intel.bluetooth.emu.Device");
		Class<?> buffer = Class.forName("com.intel.bluetooth.emu.ConnectionBuffer");
		Field devices = manager.getDeclaredField("devices");
		Field connections = device.getDeclaredField("connections");
		Field portId = buffer.getDeclaredField("portID");
		devices.setAccessible(true);
		connections.setAccessible(true);
		portId.setAccessible(true);
		for (Object d : ((Map<Object, Object>) devices.get(null)).values()) {
			Hashtable<Object, Object> table = (Hashtable<Object, Object>) connections.get(d);
			if (!(table instanceof KeptTable)) {
				table = new KeptTable(table);
				connections.set(d, table);
			}
			for (Object b : table.values()) {
				if ("l2cap-19".equals(portId.get(b))) {
					portId.set(b, "l2cap-19#" + (++connectionCount));
				}
			}
		}
	}

	private static final class KeptTable extends Hashtable<Object, Object> {
		KeptTable(Hashtable<Object, Object> entries) {
			super(entries);
		}

		public synchronized void clear() {
			// connections stay open until each one closes
		}
	}
}
