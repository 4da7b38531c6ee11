/*
 * Reads MP3 or SBC audio files through a FileConnection, picks files from a PlaylistManager, and
 * cuts their data into packets for a caller-supplied buffer. Each packet starts with byte 0 = -128
 * and byte 1 = 96 for SBC or 97 for MP3, then a 16-bit sequence number and byte 11 = 1, with
 * payload from byte 13 for SBC or byte 16 for MP3. The caller chooses a file with selectFile,
 * findPlayableFile, nextFile or previousFile, then calls openFile to parse the header, then calls
 * readPacket repeatedly. openFile and readPacket share the parsed state: mediaType, audioParams,
 * mediaInfo, frameHeader and the frame counters. readPacket returns 1 instead of 0 at timing
 * points within each second of audio. writeSetConfiguration and writeReconfiguration build
 * configuration bytes from the same parsed state.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

// Reads MP3 and SBC files from the card.
final public class SbcMp3Reader {
	/**
	 * Holds the current file URL. hasCurrentFile treats this same literal as having no file.
	 */
	private String fileName = "NoMoreFile";

	/**
	 * 1 means .MP3 and 2 means .SBC; any other name gives 0. It is used as a bit against
	 * playableTypeMask, and it picks the parser in openFile and readPacket.
	 */
	public int mediaType;

	/**
	 * Opened in openFile. reopenStream opens fresh input streams from it to seek back to the start
	 * of the file.
	 */
	private FileConnection connection = null;

	// for content file input stream.
	private InputStream inputStream = null;

	/**
	 * Set only by readSbcStatistics, which counts the 3 header bytes it asked for.
	 */
	public int bytesRead = 0;

	/**
	 * Frames still to send before the current second of audio ends. SBC reloads it from
	 * audioParams.frameCount, and MP3 reloads it from the frames-per-second tables.
	 */
	public int framesLeft = 0;

	// BT_FRAME 的序号
	public int sequence = 0;

	/**
	 * Second byte of the SBC file. buildSbcByte1 and buildSbcByte2 decode its bit fields into
	 * audioParams.
	 */
	public byte configByte1;

	/**
	 * Third byte of the SBC file. It multiplies blocks in the frame-size formula and is copied
	 * unchanged into the configuration commands.
	 */
	public byte configByte2;

	/**
	 * Number of whole SBC frames that fit in 659 payload bytes. 659 plus the 13 header bytes makes
	 * the 672-byte minimum buffer.
	 */
	public int framesPerPacket;

	/**
	 * SBC payload bytes read so far. It is used only in the end-of-file log message.
	 */
	private int totalRead = 0;

	/**
	 * Filled by computeFrameSizes through buildSbcByte1 and buildSbcByte2.
	 */
	private AudioParams audioParams = new AudioParams();

	/**
	 * Fraction of frameCount at which readSbcPacket marks the next timing point. It steps 0.7,
	 * 0.45, 0.2, 0 and goes back to 0.7 at each second.
	 */
	private double timingFraction = 0.7;

	/**
	 * MP3 results from readMp3Header: file size, offset of the first audio frame, MPEG version,
	 * sample rate, frames per second and the VBR flag.
	 */
	private ParseState mediaInfo = new ParseState();

	/**
	 * The most recently parsed MP3 header. The write methods read it, so after playback starts it
	 * reflects the latest frame read.
	 */
	private FrameHeader frameHeader = new FrameHeader();

	/**
	 * Set from the first frame header that readMp3Packet accepts.
	 */
	private FrameHeader firstFrameHeader = new FrameHeader();

	/**
	 * Length in frames of the current second. The MP3 timing thresholds are computed from it.
	 */
	private int initialFrames = 0;

	/**
	 * File offset of the next MP3 frame header.
	 */
	private int readOffset = 0;

	/**
	 * Offset into audioBuffer of the first byte of the current frame not yet sent.
	 */
	private int pendingOffset = 0; // bigger than 0 if remain data is present

	/**
	 * Length of the frame held in audioBuffer. The continuation path of readMp3Packet needs it to
	 * know how much is left.
	 */
	private int frameLength = 0;

	/**
	 * A frame longer than 2000 bytes is rejected with result 9.
	 */
	private byte[] audioBuffer = new byte[2000];

	/**
	 * Caches the last 4 bytes read into audioBuffer. These are the header of the next frame,
	 * because each frame's own header is read separately first.
	 */
	private byte[] lastHeaderBytes = new byte[4];

	/**
	 * When true, the stream is already positioned just after the cached next header, so no reopen
	 * or skip is needed.
	 */
	private boolean hasCachedHeader = false;

	/**
	 * When the running total passes 1, one frame is taken off the next second's count.
	 */
	private double fractionalFrames;// accumulated fractional frame count

	/**
	 * Set when a packet crosses a timing threshold. It makes readPacket return 1.
	 */
	private boolean timingPoint = false;

	private PlaylistManager playlist = null;

	public SbcMp3Reader(PlaylistManager playlist) {
		this.playlist = playlist;
	}

	/**
	 * Select file.
	 * 
	 * @param selectedFileName
	 */
	final public void selectFile(String selectedFileName) {
		// Only replaces the name; any open streams stay as they are until closeStreams or
		// findPlayableFile runs.
		fileName = selectedFileName;
		Log.log("select file:" + fileName);
	}

	/**
	 * Closes the stream before its connection and nulls both, so repeated calls do nothing.
	 * Resetting mediaType to 0 makes readPacket return 7 until another file is opened.
	 */
	final public void closeStreams() {
		if (null != inputStream) {
			try {
				inputStream.close();
			} catch (IOException e) {
				Log.log("failed to close mediaFileIs");
			}
			inputStream = null;
		}
		if (null != connection) {
			try {
				connection.close();
			} catch (IOException e) {
				Log.log("failed to close mediaFileConn");
			}
			connection = null;
		}
		mediaType = 0;
	}

	/**
	 * Tests the current fileName first, then steps through the playlist in the given direction
	 * until a name's type bit is in the mask. For example, mask 3 accepts both types and mask 1
	 * accepts only MP3. It returns false once the playlist reports its end marker (result 10).
	 */
	final public boolean findPlayableFile(int playableTypeMask, boolean isForward) {
		closeStreams();
		do {
			// toUpperCase makes the extension test case-insensitive, so "a.mp3" and "A.MP3" both
			// give 1.
			mediaType = fileName.toUpperCase().endsWith(".MP3") ? 1
					: (fileName.toUpperCase().endsWith(".SBC") ? 2
							: 0);
			if (0 != (playableTypeMask & mediaType)) {
				return true;
			}
		} while (10 != (isForward ? fetchNextName()
				: fetchPrevName()));
		Log.log("No more file.");
		return false;
	}

	/**
	 * Advances one name and then lets findPlayableFile skip forward past unplayable names. At the
	 * end of the list it returns false without touching the streams.
	 */
	final public boolean nextFile(int playableTypeMask) {
		int result = fetchNextName();
		if (10 == result) {
			Log.log("No more file.");
			return false;
		}
		return findPlayableFile(playableTypeMask, true);
	}

	/**
	 * Steps back one name, then lets findPlayableFile keep moving backward past unplayable names.
	 */
	final public boolean previousFile(int playableTypeMask) { 
		int result = fetchPrevName();
		if (10 == result) {
			Log.log("No more file.");
			return false;
		}
		return findPlayableFile(playableTypeMask, false);
	}

	/**
	 * open file and prepare to play
	 * 
	 */
	final public int openFile() {
		Log.log("prepare to open file");
		try {
			connection = (FileConnection) Connector.open(fileName,
					Connector.READ, true);
		} catch (IOException e) {
			Log.log("Failed to open file(Connector)!");
			return 3;
		}
		Log.log("prepare to open stream");
		try {
			inputStream = connection.openInputStream();
		} catch (IOException e) {
			Log.log("Failed to open input stream!");
			return 3;
		}
		Log.log("Open stream OK");

		// mark(0) followed by reset only probes stream support, and the outcome is only logged.
		// The parsers seek by reopening the stream instead.
		if (inputStream.markSupported() == true) {
			Log.log("\n Can be mark.");
			inputStream.mark(0);
		} else {
			Log.log("\n mark not supported!.");
		}
		try {
			inputStream.reset();
			Log.log("\n Can be RESET.");
		} catch (IOException e) {
			Log.log("\n Not support RESET.");
		}

		int result = 8;
		switch (mediaType) {
		case 2:
			result = readSbcStatistics();
			break;
		case 1:
			result = readMp3Header();
			break;
		default:
			result = 8;
			break;
		}
		return result;
	}

	/**
	 * Reads the SBC header and computes the frame statistics.
	 * 
	 * @return result code.
	 */
	private int readSbcStatistics() {
		Log.log("sbcGetStatisticInfo");
		byte[] buff = new byte[8];
		int readCount = 0;
		bytesRead = 0;
		try {
			readCount = inputStream.read(buff, 0, 3);
			bytesRead += 3;
			if (readCount < 3) {
				return 4;
			}
			// the header starts the first frame: packets read from the file's start
			reopenStream();
		} catch (IOException e) {
			Log.log("exception on read or close file");
			return 4;
		}

		// The first byte must be -100, which is 0x9C as a signed byte. This check runs after the
		// stream has already been reopened.
		if (buff[0] != -100) {
			return 8;
		}

		configByte1 = (byte) (buff[1] & 0xFF);
		configByte2 = (byte) (buff[2] & 0xFF);

		computeFrameSizes();

		// Example: configByte1 0xBD and configByte2 53 give frameSize 119. 659/119 = 5 frames, or
		// 595 bytes per packet.
		framesPerPacket = (659 / audioParams.frameSize);

		// Starts the per-second countdown and the timing fractions fresh for this file.
		framesLeft = audioParams.frameCount;
		timingFraction = 0.7;
		totalRead = 0;
		return 0;
	}

	/**
	 * Maps the frequency bits (0xC0) and channel-mode bits (0x0C) of configByte1 to single bits of
	 * the returned byte. As a side effect it stores sampleRate, channels, joint and allocation.
	 * Example: 0xBD gives 44100 Hz and joint stereo, and returns 32|1 = 33.
	 */
	private byte buildSbcByte1() {
		byte byteValue = 0;
		// sample frequency
		switch (configByte1 & 0xC0) {

		case 0x0C0:
			byteValue |= 16;
			audioParams.sampleRate = 48000;
			break;

		case 0x080:
			byteValue |= 32;
			audioParams.sampleRate = 44100;
			break;

		case 0x040:
			byteValue |= 64;
			audioParams.sampleRate = 32000;
			break;

		case 0x000:
			byteValue |= -128;
			audioParams.sampleRate = 16000;
			break;
		default:
			break;
		}

		// channel mode
		switch (configByte1 & 0x0C) {
		case 0x00:
			byteValue |= 8;
			audioParams.channels = 1;
			audioParams.joint = 0;
			audioParams.allocation = 0;
			break;
		case 0x04:
			byteValue |= 4;
			audioParams.channels = 2;
			audioParams.joint = 0;
			audioParams.allocation = 0;
			break;
		case 0x08:
			byteValue |= 2;
			audioParams.channels = 2;
			audioParams.joint = 0;
			audioParams.allocation = 1;
			break;
		case 0x0C:
			byteValue |= 1;
			audioParams.channels = 2;
			audioParams.joint = 1;
			audioParams.allocation = 1;
			break;
		}

		return byteValue;
	}

	/**
	 * Maps the block bits (0x30), subband bit (0x01) and bit 0x02 of configByte1 to single bits of
	 * the result, and stores blocks and subbands. Example: 0xBD gives 16 blocks and 8 subbands,
	 * and returns 16|4|1 = 21.
	 */
	private byte buildSbcByte2() {
		byte byteValue2 = 0;
		// number of blocks
		switch (configByte1 & 0x30) {
		case 0x30:
			byteValue2 |= 16;
			audioParams.blocks = 16;
			break;

		case 0x20:
			byteValue2 |= 32;
			audioParams.blocks = 12;
			break;

		case 0x10:
			byteValue2 |= 64;
			audioParams.blocks = 8;
			break;

		case 0x00:
			byteValue2 |= -128;
			audioParams.blocks = 4;
			break;
		}

		// sub bands
		switch (configByte1 & 0x01) {
		case 0x01:
			byteValue2 |= 4;
			audioParams.subbands = 8;
			break;

		case 0x00:
			byteValue2 |= 8;
			audioParams.subbands = 4;
			break;
		}
		// Allocation Method,SNR,Loudness
		switch (configByte1 & 0x02) {
		case 0x02:
			byteValue2 |= 2;
			break;
		case 0x00:
			byteValue2 |= 1;
			break;
		default:
			break;
		}
		return byteValue2;
	}

	/**
	 * Resets audioParams and then runs both builders, because the formulas read the fields they
	 * set. The bit count is rounded up to whole bytes, and 4 + 4*subbands*channels/8 bytes are
	 * added. Example for 0xBD and 53: (1*8 + 16*53)/8 = 107 with no remainder, plus 4 + 8, gives
	 * frameSize 119. bitrate is 8*119*44100/16/8 = 327993. frameCount is 44100/128 = 344, rounded
	 * up to 345 frames per second.
	 */
	private void computeFrameSizes() {
		audioParams.reset();

		buildSbcByte1();
		buildSbcByte2();

		if (audioParams.allocation == 0) {
			audioParams.frameSize = (((audioParams.channels
					* audioParams.blocks * configByte2) / 8));
			if ((((audioParams.channels * audioParams.blocks * configByte2) % 8) != 0)) {
				audioParams.frameSize += 4 + ((4 * audioParams.subbands * audioParams.channels) / 8) + 1;
			} else {
				audioParams.frameSize += 4 + ((4 * audioParams.subbands * audioParams.channels) / 8);
			}
		} else {
			audioParams.frameSize = (((audioParams.joint * audioParams.subbands) + (audioParams.blocks * configByte2)) / 8);

			if ((((audioParams.joint * audioParams.subbands) + (audioParams.blocks * configByte2)) % 8) != 0) {
				audioParams.frameSize += 4 + ((4 * audioParams.subbands * audioParams.channels) / 8) + 1;
			} else {
				audioParams.frameSize += 4 + ((4 * audioParams.subbands * audioParams.channels) / 8);
			}
		} // End of Allocation

		audioParams.bitrate = (8 * audioParams.frameSize * audioParams.sampleRate)
				/ audioParams.blocks / audioParams.subbands;
		audioParams.frameCount = (audioParams.sampleRate)
				/ (audioParams.blocks) / (audioParams.subbands);
		if ((audioParams.sampleRate % (audioParams.blocks * audioParams.subbands)) != 0) {
			audioParams.frameCount++;
		}
	}

	/**
	 * pos is in and out: on entry it holds the start offset, and on success it holds the absolute
	 * offset of the first 0xFF byte followed by a byte with its top three bits set. The method
	 * reads 500-byte blocks through reopen-and-skip, for at most surveyRange/500 blocks (10 for
	 * 5000). On success it loads frameHeader from the four bytes and leaves the stream positioned
	 * at the header.
	 */
	private boolean findMp3FrameHeader(int[] pos, int surveyRange) {
		int pos1 = pos[0];
		int readCount = 0;
		int idxI = 0;
		int idxJ = 0;
		byte[] buff = new byte[500];
		boolean isFound = false;
		int searchCount = 0;

		do {
			try {
				reopenStream();
				inputStream.skip(pos1);
			} catch (IOException e) {
				Log.log("failed to reset/skip in mp3GetNextFrameHeader:1");
				return false;
			}

			try {
				readCount = inputStream.read(buff, 0, buff.length);
			} catch (IOException e) {
				Log.log("failed to read file in mp3GetNextFrameHeader");
				return false;
			}
			// A single read must return all 500 bytes. A short read, including near the end of a
			// file, makes the search fail.
			if (readCount != buff.length) {
				Log.log("read count do not match anticipant number");
				return false;
			}

			for (idxI = 0; idxI < (buff.length - 3); idxI++) {
				if (((buff[idxI] & 0xFF) == 0xFF)
						&& ((buff[idxI + 1] & 0xE0) == 0xE0)) {
					isFound = true;
					if (idxJ != 0) {
						Log.log("HERE!!!!!!");
						return false;
					}
					idxJ = idxI;
					break;
				}
			}
			// the last 3 bytes are searched again in the next block
			pos1 += idxI;
			searchCount++;
		} while (isFound == false && searchCount < (surveyRange / buff.length));
		if (isFound == true) {
			pos[0] = pos1;
			frameHeader.set(buff[idxI], buff[idxI + 1], buff[idxI + 2],
					buff[idxI + 3]);

			try {
				reopenStream();
				inputStream.skip(pos1);
			} catch (IOException e) {
				Log.log("failed to reset/skip in mp3GetNextFrameHeader:2");
				return false;
			}

			return true;
		} else {
			Log.log("!found");
			return false;
		}
	}

	/**
	 * Clears all MP3 state, rejects files under 4 bytes (9), finds a header in the first 5000
	 * bytes (9 if none is found), and accepts only version 3 and layer 1 headers with valid
	 * bitrate and rate indexes (8 otherwise). It fills mediaInfo from the tables, then checks for
	 * the "XING" tag. Finally it points readOffset at the first audio frame to send.
	 */
	private int readMp3Header() {

		mediaInfo.reset();
		firstFrameHeader.clear();
		lastHeaderBytes[3] = lastHeaderBytes[2] = lastHeaderBytes[1] = lastHeaderBytes[0] = 0;
		hasCachedHeader = false;

		int result = 0;
		int cmpResult = 0;
		long fsize = 0;
		frameHeader.clear();

		{// read file size
			try {
				fsize = connection.fileSize();
			} catch (IOException e) {
				Log.log("ex:mediaFileConn.fileSize!");
				return 4;
			}
			if (fsize < 4) {
				return 9;
			}
			mediaInfo.fileSize = (int) fsize;
		}

		result = 8;
		{

			int[] pos = new int[1];
			{
				pos[0] = 0;
				if (findMp3FrameHeader(pos, 5000)) {
					mediaInfo.dataOffset = pos[0];
					result = 0;
					fractionalFrames = 0;
				} else {
					result = 9;
				}
				if (0 != result) {
					return result;
				}
			}

			{// check the header!!!/////
				int xingPos = 0;
				if (frameHeader.getVersion() != 0x03
						|| frameHeader.getLayer() != 0x01
						|| frameHeader.getBitrateIndex() == 15
						|| frameHeader.getSampleRateIndex() == 3) {
					Log.log("Unknow Format!");
					return 8;
				} else {
					result = 0;
				}
				// A local variable, separate from the frameLength field that readMp3Packet sets.
				int frameLength = 0;
				{
					if (3 == frameHeader.getVersion()) {
						mediaInfo.mpegVersion = 1;
					} else if (2 == frameHeader.getVersion()) {
						mediaInfo.mpegVersion = 2;
					} else {
						result = 8;
						Log.log("unsupported mpeg version!");
						return result;
					}
					/***** Determine Frames/Time ***********************************/
					int bitrateCoeff = 0;
					if (mediaInfo.mpegVersion == 1) {
						switch (frameHeader.getSampleRateIndex()) {
						case 0:
							mediaInfo.sampleRate = 44100;
							break;
						case 1:
							mediaInfo.sampleRate = 48000;
							break;
						case 2:
							mediaInfo.sampleRate = 32000;
							break;
						}
						bitrateCoeff = Tables.bitrateTableMpeg1[frameHeader
								.getBitrateIndex()];

						if (frameHeader.getChannelMode() == 3) {
							xingPos = 21;
						} else {
							xingPos = 36;
						}
						mediaInfo.framesPerSecond = Tables.framesPerSecondMpeg1[frameHeader
								.getSampleRateIndex()];

					} else {
						switch (frameHeader.getSampleRateIndex()) {
						case 0:
							mediaInfo.sampleRate = 22050;
							break;
						case 1:
							mediaInfo.sampleRate = 24000;
							break;
						case 2:
							mediaInfo.sampleRate = 16000;
							break;
						}
						bitrateCoeff = Tables.bitrateTableMpeg2[frameHeader
								.getBitrateIndex()];
						if (frameHeader.getChannelMode() == 3) {
							xingPos = 21;
						} else {
							xingPos = 16;
						}
						mediaInfo.framesPerSecond = Tables.framesPerSecondMpeg2[frameHeader
								.getSampleRateIndex()];
					}
					// The first second's countdown and its timing thresholds both start from the
					// table's frames per second.
					initialFrames = mediaInfo.framesPerSecond;
					framesLeft = initialFrames;

					/***** Determine Frames/Time ***********************************/

					/***** Determine Frame Length ***********************************/

					frameLength = (144000 * bitrateCoeff) / mediaInfo.sampleRate
							+ frameHeader.isPadded();
				}
				{// Test if a VBR file
					// Reads 4 bytes at the header offset plus xingPos. A match with "XING", case
					// ignored, marks the file VBR and skips that whole first frame.
					byte key[] = new byte[4];
					String xing = null;
					try {
						reopenStream();
						inputStream.skip(pos[0] + xingPos);
						inputStream.read(key, 0, 4);
					} catch (IOException e) {
						Log.log("err seek and read at xing pos");
						return 4;
					}
					xing = new String(key);
					xing = xing.toUpperCase();
					if ("XING".equals(xing)) {
						Log.log("VBR");
						mediaInfo.dataOffset += frameLength;
						mediaInfo.vbr = true;
					}

				}
				{
					// Packet reading starts at the first audio frame, with no partial frame
					// pending.
					readOffset = mediaInfo.dataOffset;
					pendingOffset = 0;
				}

			}
		}

		if (0 != result) {
			return result;
		}
		return 0;
	}

	/**
	 * Read an available packet from file and fill it into the buffer located using IO Param. Remarks The
	 * file must be opened by the openFile method. The read pointer of the file is modified by this
	 * function.
	 * 
	 * @param buff
	 *            buff to fill the packet
	 * @param length
	 *            out param, the size of the packet filled
	 * @return
	 * 
	 */
	final public int readPacket(byte[] buff, int[] length) {
		int result = 7;
		switch (mediaType) {
		case 2:
			result = readSbcPacket(buff, length);
			break;
		case 1:
			result = readMp3Packet(buff, length);
			break;
		default:
			break;
		}
		return result;
	}

	/**
	 * read on a sbc frame
	 * 
	 * @param buff
	 * @param length
	 * @return
	 */
	private int readSbcPacket(byte[] buff, int[] length) {
		if (length.length < 1) {
			return 15;
		}
		if (buff.length < 672) {
			return 13;
		}
		int readCount = 0;

		int framesToRead = framesPerPacket;
		timingPoint = false;
		if (framesLeft <= framesPerPacket) {
			framesToRead = framesLeft;
		}

		int contentSize = framesToRead * audioParams.frameSize;
		// the packet can not accommodate all the data
		if ((contentSize + 13) > buff.length) {
			return 9;
		}

		try { // read data
			readCount = inputStream.read(buff,
					13, contentSize);
			totalRead += readCount;
		} catch (IOException e) {
			Log.log("Failed to Read sbc file. reach the end?");
			return 3;
		}
		// A short read counts as the end of the file and returns 3. The partial bytes are still
		// counted in totalRead.
		if (readCount != contentSize) {
			Log.log("reach the end of sbc file." + totalRead);
			return 3;
		}

		framesLeft -= framesToRead;

		// timing points at 30, 55, 80 and 100% of a second
		int timingFrames = (int) (audioParams.frameCount * timingFraction);
		// Example with frameCount 345 and 5 frames per packet: the thresholds are 241, 155 and 69.
		// Timing points fire when framesLeft reaches 240, 155 and 65, and again at the wrap to a
		// new second.
		if (framesLeft <= timingFrames) {
			timingPoint = true;
			if (timingFraction == 0.7) {
				timingFraction = 0.45;
			} else if (timingFraction == 0.45) {
				timingFraction = 0.2;
			} else if (timingFraction == 0.20) {
				timingFraction = 0;
			}
		}

		// framesToRead never exceeds framesLeft, so the count reaches exactly 0 and starts a new
		// second.
		if (framesLeft == 0) {
			framesLeft = audioParams.frameCount;
			timingPoint = true;
			timingFraction = 0.7;
		}
		buff[0] = -128;

		buff[1] = 96;

		// The sequence is written big-endian, keeping only its low 16 bits.
		buff[2] = (byte) ((sequence >> 8) & 0x0FF);
		buff[3] = (byte) (sequence & 0x0FF);
		sequence++;

		// fill header
		buff[11] = 1;
		buff[12] = (byte) framesToRead;

		length[0] = contentSize + 13;
		if (timingPoint) {
			return 1;
		}

		return 0;
	}

	/**
	 * read on a mp3 frame
	 * 
	 * @param buff
	 * @param length
	 * @return
	 */
	private int readMp3Packet(byte[] buff, int[] length) {

		if (672 > buff.length) {
			return 13;
		}
		if (length.length < 1) {
			return 15;
		}
		if (0 != pendingOffset) { // remained data, last time't frame is not
									// copied completely
			buff[0] = -128;

			buff[1] = 97;

			buff[2] = (byte) ((sequence >> 8) & 0x0FF);
			buff[3] = (byte) (sequence & 0x0FF);
			sequence++;

			// fill header
			buff[11] = 1;

			buff[14] = (byte) ((pendingOffset >> 8) & 0x0FF);
			buff[15] = (byte) (pendingOffset & 0x0FF);

			int dataSize = 0;
			// timingPoint is not cleared on this path. A timing point set when the frame was read
			// is therefore returned with the packet that finishes the frame.
			if ((dataSize = frameLength - pendingOffset) <= 656) {
				System.arraycopy(audioBuffer, pendingOffset, buff,
						16, dataSize);
				pendingOffset = 0;
				length[0] = 16 + dataSize;
			} else {
				System.arraycopy(audioBuffer, pendingOffset, buff,
						16,
						656);
				pendingOffset += 656;
				length[0] = 672;
			}
		} else { // no remained data, get the next frame

			int result = 0;
			timingPoint = false;
			// if index close to end...
			if ((readOffset + 1000) > mediaInfo.fileSize) {
				return 3;
			}
			byte[] headerBytes = new byte[4];
			int readCount = 0;
			{
				// use the last frame's last 4 bytes to compute the position of
				// next frame

				if (hasCachedHeader) {
					System.arraycopy(lastHeaderBytes, 0, headerBytes, 0, 4);
					lastHeaderBytes[3] = lastHeaderBytes[2] = lastHeaderBytes[1] = lastHeaderBytes[0] = 0;

					hasCachedHeader = false;
				} else { // read next frame header
					try {
						reopenStream();
						inputStream.skip(readOffset);
						readCount = inputStream.read(headerBytes, 0, 4);
					} catch (IOException e) {
						Log.log("Err:read mp3 header");
						return 11;
					}
					if (readCount != 4) {
						Log.log("Err:read mp3 header(!= 4 bytes)");
						return 11;
					}
				}
				// check the frame sync bits
				if (!(((headerBytes[0] & 0xFF) == 0xFF) && ((headerBytes[1] & 0xE0) == 0xE0))) {
					result = 3;
					return result;
				}
				frameHeader.set(headerBytes[0], headerBytes[1], headerBytes[2],
						headerBytes[3]);
				// The version is not checked again here. The version, sample rate and their tables
				// stay as readMp3Header set them.
				if (!((frameHeader.getLayer() == 0x01)
						&& (frameHeader.getBitrateIndex() != 15) && (frameHeader
						.getSampleRateIndex() != 3))) {
					result = 3;
					Log.log("Bad header! Mp3 file was damage?");
					return result;
				}
				// Filled only while its layer reads 0. Every accepted header has layer 1, so later
				// frames do not overwrite it.
				if (0 == firstFrameHeader.getLayer()) {
					firstFrameHeader.set(headerBytes[0], headerBytes[1],
							headerBytes[2], headerBytes[3]);
				}
				// get the current audio frame's length
				int bitrateCoeff = ((mediaInfo.mpegVersion == 1) ? Tables.bitrateTableMpeg1[frameHeader
						.getBitrateIndex()]
						: Tables.bitrateTableMpeg2[frameHeader.getBitrateIndex()]);
				// Computed for each frame from that frame's own bitrate index, so frame lengths
				// can vary in VBR files.
				int frameLength = (144000 * bitrateCoeff) / mediaInfo.sampleRate
						+ frameHeader.isPadded();
				// read the frame to audio buffer
				this.frameLength = frameLength;
				if (frameLength > audioBuffer.length) {
					Log.log("Not sufficient buffer for mp3 frame!");
					result = 9;
					return result;
				}
				try {
					inputStream.read(audioBuffer, 0, frameLength);
				} catch (IOException e) {
					Log.log("Err when read mp3 audio data");
					result = 11;
					return result;
				}
				{
					// The header was read before the body, so the last 4 bytes in audioBuffer are
					// the next frame's header. The stream now sits right after them.
					lastHeaderBytes[3] = audioBuffer[frameLength - 1];
					lastHeaderBytes[2] = audioBuffer[frameLength - 2];
					lastHeaderBytes[1] = audioBuffer[frameLength - 3];
					lastHeaderBytes[0] = audioBuffer[frameLength - 4];

					hasCachedHeader = true;
				}

				// readOffset now points at the next frame's header, which matches the cached
				// bytes.
				readOffset += frameLength;
			}
			{// timing points at 30, 55, 80 and 100% of a second

				// The count drops by one frame per call, so testing for equality is enough. For
				// example, initialFrames 38 gives thresholds 26, 17 and 7.
				framesLeft--;
				if ((framesLeft == (int) (initialFrames * .70))
						|| (framesLeft == (int) (initialFrames * .45))
						|| (framesLeft == (int) (initialFrames * .20))) {
					timingPoint = true;
				}

				// Reloads the next second's frame count from the tables and adds that rate's
				// fractional excess. For example, with an excess of 0.28, the fourth second brings
				// the total to 1.12, so that second is one frame shorter and 0.12 carries over.
				if (framesLeft == 0) {
					timingPoint = true;
					if (mediaInfo.mpegVersion == 1) {
						framesLeft = Tables.framesPerSecondMpeg1[frameHeader
								.getSampleRateIndex()];
						fractionalFrames += Tables.framesPerSecondExcessMpeg1[frameHeader
								.getSampleRateIndex()];
					} else {
						framesLeft = Tables.framesPerSecondMpeg2[frameHeader
								.getSampleRateIndex()];
						fractionalFrames += Tables.framesPerSecondExcessMpeg2[frameHeader
								.getSampleRateIndex()];
					}
					if (fractionalFrames > 1) {
						fractionalFrames -= 1;
						framesLeft--;
					}
					initialFrames = framesLeft;
				}
			}
			buff[0] = -128;

			buff[1] = 97;

			buff[2] = (byte) ((sequence >> 8) & 0x0FF);
			buff[3] = (byte) (sequence & 0x0FF);
			sequence++;

			// fill header
			buff[11] = 1;

			// frame length fit into buff.
			if (frameLength <= 656) {
				System.arraycopy(audioBuffer, 0, buff,
						16, frameLength);
				pendingOffset = 0;
				length[0] = 16 + frameLength;
			} else { // frame can not fit into buff, so break it.
				System.arraycopy(audioBuffer, 0, buff,
						16,
						656);
				pendingOffset = 656;
				length[0] = 16 + pendingOffset;
			}
		}

		if (timingPoint && (pendingOffset == 0)) {
			return 1;
		}
		return 0;
	}

	/**
	 * Returns 10 when the playlist gives the end marker, leaving fileName unchanged. Otherwise it
	 * adopts the new name and returns 0.
	 */
	private int fetchNextName() {
		String nextfileName = playlist.nextTrack();
		if (nextfileName == "NoMoreFile") {
			return 10;
		}
		fileName = nextfileName;
		return 0;
	}

	private int fetchPrevName() {
		String preFileName = playlist.previousTrack();
		if (preFileName == "NoMoreFile") {
			return 10;
		}
		fileName = preFileName;
		return 0;
	}

	/**
	 * 
	 * @return true if got any playable file.
	 */
	final public boolean hasCurrentFile() {
		if (fileName == "NoMoreFile") {
			return false;
		}
		return true;
	}

	/**
	 * Reopening resets the stream to the start of the file, so callers follow it with skip to
	 * reach an absolute offset. Close errors are ignored. On failure the stream is left null and
	 * the method returns false.
	 */
	private boolean reopenStream() {
		if (null != inputStream) {
			try {
				inputStream.close();
			} catch (IOException e2) {
			}
			inputStream = null;
		}
		try {
			inputStream = connection.openInputStream();
		} catch (IOException e) {
			Log.log("Failed to open input stream!");
			inputStream = null;
			return false;
		}
		return true;
	}

	/**
	 * Needs at least 14 bytes and fills bytes 9 to 13. For MP3, byte 10 is 0x20 combined with the
	 * CRC flag in bit 4 and the mode bits, and byte 12 carries the VBR flag in bit 7. For SBC, the
	 * builders run again, so configByte1 0xBD and 53 give 0, 33, 21, 53, 53. Call it only after
	 * openFile has parsed the file.
	 */
	final public boolean writeSetConfiguration(byte[] btSetConfigurationCmdCtx) {
		if (btSetConfigurationCmdCtx.length < 14) {
			Log.log("assembleSetConfigurationCmdCtx::buff.length < 14");
			return false;
		}
		switch (mediaType) {
		case 1:
			btSetConfigurationCmdCtx[9] = 1;
			// layerBits
			btSetConfigurationCmdCtx[10] = (byte) (0x20
					| ((frameHeader.isCrcProtected() ? 1 : 0) << 4) | Tables.modeBits[frameHeader
					.getChannelMode()]);

			if (mediaInfo.mpegVersion == 1) {
				btSetConfigurationCmdCtx[11] = Tables.sampleRateBitsMpeg1[frameHeader
						.getSampleRateIndex()];
			} else {
				btSetConfigurationCmdCtx[11] = Tables.sampleRateBitsMpeg2[frameHeader
						.getSampleRateIndex()];
			}
			btSetConfigurationCmdCtx[12] = (byte) (((mediaInfo.vbr ? 1
					: 0) << 7)
					| Tables.bitMaskHigh[frameHeader.getBitrateIndex()]);
			btSetConfigurationCmdCtx[13] = Tables.bitMaskLow[frameHeader
					.getBitrateIndex()];
			break;

		case 2:
			btSetConfigurationCmdCtx[9] = 0;
			btSetConfigurationCmdCtx[10] = buildSbcByte1();
			btSetConfigurationCmdCtx[11] = buildSbcByte2();
			btSetConfigurationCmdCtx[12] = configByte2;
			btSetConfigurationCmdCtx[13] = configByte2;
			break;
		default:
			Log.log("assembleSetConfigurationCmdCtx::unknown media type");
			return false;
		}
		return true;
	}

	/**
	 * Writes the same values as writeSetConfiguration, shifted to bytes 6 to 10, so the buffer
	 * needs at least 11 bytes.
	 */
	final public boolean writeReconfiguration(byte[] btReconfigurationCmdCtx) {
		if (btReconfigurationCmdCtx.length < 11) {
			Log.log("assembleReconfigurationCmdCtx::buff.length < 11");
			return false;
		}
		switch (mediaType) {
		case 1:
			btReconfigurationCmdCtx[6] = 1;
			// layerBits
			btReconfigurationCmdCtx[7] = (byte) (0x20
					| ((frameHeader.isCrcProtected() ? 1 : 0) << 4) | Tables.modeBits[frameHeader
					.getChannelMode()]);
			if (mediaInfo.mpegVersion == 1) {
				btReconfigurationCmdCtx[8] = Tables.sampleRateBitsMpeg1[frameHeader
						.getSampleRateIndex()];
			} else {
				btReconfigurationCmdCtx[8] = Tables.sampleRateBitsMpeg2[frameHeader
						.getSampleRateIndex()];
			}
			btReconfigurationCmdCtx[9] = (byte) (((mediaInfo.vbr ? 1
					: 0) << 7)
					| Tables.bitMaskHigh[frameHeader.getBitrateIndex()]);
			btReconfigurationCmdCtx[10] = Tables.bitMaskLow[frameHeader
					.getBitrateIndex()];
			break;

		case 2:
			btReconfigurationCmdCtx[6] = 0;
			btReconfigurationCmdCtx[7] = buildSbcByte1();
			btReconfigurationCmdCtx[8] = buildSbcByte2();
			btReconfigurationCmdCtx[9] = configByte2;
			btReconfigurationCmdCtx[10] = configByte2;
			break;
		default:
			Log.log("assembleReConfigurationCmdCtx::unknown media type");
			return false;
		}
		return true;
	}
}
