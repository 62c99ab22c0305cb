/*
 * Tests DongleWrapper's singleton through the status codes it returns: listing dongles and reading
 * their info, opening and closing handles, PIN tries, hashing, random and seed output, the data
 * zone and memory, and the lack of files and programs. Two tests run DongleWrapper.main in a child
 * JVM and match its printed lines for a chosen dongle count. The other tests call the shared
 * instance in this JVM, mostly through open, which needs dongle 0 to open successfully.
 */
package selrivia;

import static org.junit.Assert.*;
import static selrivia.DongleWrapper.*;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

public class DongleWrapperTest {
	private final DongleWrapper dongle = DongleWrapper.getInstance();

	// runs DongleWrapper.main in a JVM of its own, with dg.count dongles plugged
	private static String runMain(int count) throws Exception {
		// The child uses this JVM's java binary and class path, and it merges stderr into stdout
		// so error lines are captured too. The dg class reads dg.count as the number of dongles it
		// builds.
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Ddg.count=" + count, "-cp",
				System.getProperty("java.class.path"), DongleWrapper.class.getName()).redirectErrorStream(true).start();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		InputStream in = p.getInputStream();
		byte[] buf = new byte[4096];
		// Reads until the stream ends, which happens once the child exits and closes its output.
		for (int n; (n = in.read(buf)) > 0;) {
			out.write(buf, 0, n);
		}
		// An exit code of 0 is required even when the listing fails, so main must report errors by
		// printing them.
		assertEquals(0, p.waitFor());
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	private int open() {
		int[] handle = new int[1];
		assertEquals(DONGLE_SUCCESS, dongle.open(handle, 0));
		return handle[0];
	}

	@Test
	public void mainPrintsCountAndEachDonglesInfo() throws Exception {
		String out = runMain(2);
		assertTrue(out, out.contains("Enum Dongle ARM count: [2] ."));
		// Each dongle needs its own birthday and HID line, which is why the loop matches each
		// pattern twice.
		Matcher birthday = Pattern.compile("Dongle birthday: 20\\d\\d-[01]\\d-[0-3]\\d [0-2]\\d:[0-5]\\d:[0-5]\\d\\.")
				.matcher(out);
		Matcher hid = Pattern.compile("Dongle hid: ([0-9A-F]{16}) \\.").matcher(out);
		Set<String> hids = new HashSet<String>();
		for (int i = 0; i < 2; i++) {
			assertTrue(out, birthday.find() && hid.find());
			hids.add(hid.group(1));
		}
		// dg gives each dongle a random HID, so two distinct values show that both records were
		// read.
		assertEquals(2, hids.size());
		assertTrue(out, out.contains("Dongle devType: 0x01."));
	}

	@Test
	public void mainStopsOnAFailingList() throws Exception {
		String out = runMain(0);
		assertTrue(out, out.contains("Dongle_Enum error. error code: 0xF0000001 ."));
		// Once the listing fails, main must print no count line.
		assertFalse(out, out.contains("Enum Dongle ARM count"));
	}

	@Test
	public void listThenGetInfoReadsEachDongleBack() {
		byte[] dev = new byte[1024];
		int[] count = new int[1];
		assertEquals(DONGLE_SUCCESS, dongle.list(dev, count));
		// This JVM leaves dg.count unset, so dg's default of one dongle applies.
		assertEquals(1, count[0]);
		short[] version = new short[1], type = new short[1];
		byte[] date = new byte[8], hid = new byte[8];
		int[] agent = new int[1], pid = new int[1], uid = new int[1], mother = new int[1], devType = new int[1];
		assertEquals(DONGLE_SUCCESS,
				dongle.getInfo(dev, 0, version, type, date, agent, pid, uid, hid, mother, devType));
		// dg writes type 0xFF and device type 1 into every record.
		assertEquals(0xFF, type[0]);
		assertEquals(1, devType[0]);
		// Index 1 is past the count of one, so it is refused.
		assertEquals(DONGLE_INVALID_PARAMETER,
				dongle.getInfo(dev, 1, version, type, date, agent, pid, uid, hid, mother, devType));
		// One record needs 4 + 40 = 44 bytes, and 8 bytes are too few.
		assertEquals(DONGLE_INSUFFICIENT_BUFFER, dongle.list(new byte[8], count));
	}

	@Test
	public void openCloseAndResetStateKeepTheirSession() {
		int[] handle = new int[1];
		// Index 1 names no dongle, because only one is plugged.
		assertEquals(DONGLE_NOT_FOUND, dongle.open(handle, 1));
		int h = open();
		int[] tries = new int[1];
		byte[] data = { 1, 2, 3 };
		assertEquals(DONGLE_SUCCESS, dongle.verifyPIN(h, FLAG_ADMINPIN, dg.ADMIN_PIN, tries));
		assertEquals(DONGLE_SUCCESS, dongle.writeData(h, 0, data, 3));
		// resetState drops the verified admin PIN, so the same write fails afterwards.
		assertEquals(DONGLE_SUCCESS, dongle.resetState(h));
		assertEquals(DONGLE_ADMINPIN_NOT_CHECK, dongle.writeData(h, 0, data, 3));
		assertEquals(DONGLE_SUCCESS, dongle.close(h));
		// A closed handle stays invalid for close and for every later call.
		assertEquals(DONGLE_INVALID_HANDLE, dongle.close(h));
		assertEquals(DONGLE_INVALID_HANDLE, dongle.readData(h, 0, data, 3));
	}

	@Test
	public void callsFromManyThreadsGetHandlesOfTheirOwn() throws Exception {
		final List<Integer> handles = new ArrayList<Integer>();
		List<Thread> threads = new ArrayList<Thread>();
		// Four threads open 20000 handles each. The list and the set are the same size only if
		// none of the 80000 handles repeats.
		for (int t = 0; t < 4; t++) {
			threads.add(new Thread() {
				public void run() {
					for (int i = 0; i < 20000; i++) {
						int[] handle = new int[1];
						dongle.open(handle, 0);
						synchronized (handles) {
							handles.add(handle[0]);
						}
					}
				}
			});
		}
		for (Thread t : threads) t.start();
		for (Thread t : threads) t.join();
		assertEquals(handles.size(), new HashSet<Integer>(handles).size());
		for (int h : handles) {
			assertEquals(DONGLE_SUCCESS, dongle.close(h));
		}
	}

	@Test
	public void wrongPinsCostTriesUntilBlocked() {
		int h = open();
		int[] tries = new int[1];
		// PIN_TRIES is 10. A wrong PIN leaves 9 tries, and the right one restores all 10.
		// changePIN with a retry count of 1 sets the limit to 1, so the old PIN now costs the last
		// try. After that, even the new PIN is blocked.
		assertEquals(DONGLE_INCORRECT_PIN, dongle.verifyPIN(h, FLAG_USERPIN, "wrong", tries));
		assertEquals(dg.PIN_TRIES - 1, tries[0]);
		assertEquals(DONGLE_SUCCESS, dongle.verifyPIN(h, FLAG_USERPIN, dg.USER_PIN, tries));
		assertEquals(dg.PIN_TRIES, tries[0]);
		assertEquals(DONGLE_SUCCESS, dongle.changePIN(h, FLAG_USERPIN, dg.USER_PIN, "new-pin", 1));
		assertEquals(DONGLE_INCORRECT_PIN, dongle.verifyPIN(h, FLAG_USERPIN, dg.USER_PIN, tries));
		assertEquals(0, tries[0]);
		assertEquals(DONGLE_PIN_BLOCKED, dongle.verifyPIN(h, FLAG_USERPIN, "new-pin", tries));
		dongle.close(h);
	}

	@Test
	public void cryptoServices() {
		int h = open();
		byte[] abc = "abc".getBytes(StandardCharsets.US_ASCII);
		String[] expected = { "900150983cd24fb0d6963f7d28e17f72", "a9993e364706816aba3e25717850c26c9cd0d89d",
				"66c7f0f462eeedd9d1f2d46bdc10e4e24167c4875cf2f7a2297da02b8f4ba8e0" };
		int[] flags = { FLAG_HASH_MD5, FLAG_HASH_SHA1, FLAG_HASH_SM3 };
		for (int i = 0; i < flags.length; i++) {
			// The output buffer is sized from the hex length: 16, 20 and 32 bytes.
			byte[] out = new byte[expected[i].length() / 2];
			assertEquals(DONGLE_SUCCESS, dongle.hash(h, flags[i], abc, abc.length, out));
			// The positive BigInteger and zero-padded width keep leading zero bytes in the hex
			// string.
			assertEquals(expected[i], String.format("%0" + expected[i].length() + "x", new BigInteger(1, out)));
		}
		// SM3 writes 32 bytes, so a buffer of 20 is too small.
		assertEquals(DONGLE_INSUFFICIENT_BUFFER, dongle.hash(h, FLAG_HASH_SM3, abc, abc.length, new byte[20]));
		assertEquals(DONGLE_INVALID_PARAMETER, dongle.hash(h, 3, abc, abc.length, new byte[32]));

		byte[] r1 = new byte[16], r2 = new byte[16], s1 = new byte[16], s2 = new byte[16], s3 = new byte[16];
		assertEquals(DONGLE_SUCCESS, dongle.genRandom(h, 16, r1));
		assertEquals(DONGLE_SUCCESS, dongle.genRandom(h, 16, r2));
		// Two 16-byte draws should differ.
		assertFalse(Arrays.equals(r1, r2));
		assertEquals(DONGLE_SUCCESS, dongle.seed(h, abc, 3, s1));
		assertEquals(DONGLE_SUCCESS, dongle.seed(h, abc, 3, s2));
		assertEquals(DONGLE_SUCCESS, dongle.seed(h, abc, 2, s3));
		// The seed output depends only on the dongle and the input bytes, so the same 3 bytes
		// repeat the output and the first 2 bytes alone change it.
		assertArrayEquals(s1, s2);
		assertFalse(Arrays.equals(s1, s3));
		dongle.close(h);
	}

	@Test
	public void dataZoneAndMemoryKeepWhatIsWritten() {
		int h = open();
		int[] tries = new int[1];
		byte[] hello = "hello".getBytes(StandardCharsets.US_ASCII), back = new byte[5];
		assertEquals(DONGLE_SUCCESS, dongle.verifyPIN(h, FLAG_ADMINPIN, dg.ADMIN_PIN, tries));
		assertEquals(DONGLE_SUCCESS, dongle.writeData(h, 100, hello, 5));
		dongle.close(h);
		// Reading through a new handle shows that the data belongs to the dongle, not to the
		// handle.
		h = open();
		assertEquals(DONGLE_SUCCESS, dongle.readData(h, 100, back, 5));
		assertArrayEquals(hello, back);
		// An offset of DATA_SIZE - 4 plus 5 bytes ends one byte past the zone.
		assertEquals(DONGLE_INVALID_PARAMETER, dongle.readData(h, dg.DATA_SIZE - 4, back, 5));
		assertEquals(DONGLE_SUCCESS, dongle.writeMem(h, hello, 5));
		assertEquals(DONGLE_SUCCESS, dongle.readMem(h, back));
		assertArrayEquals(hello, back);
		// The memory holds MEM_SIZE bytes, so a buffer one byte longer is refused.
		assertEquals(DONGLE_INVALID_PARAMETER, dongle.readMem(h, new byte[dg.MEM_SIZE + 1]));
		dongle.close(h);
	}

	@Test
	public void theDonglesHoldNoFilesOrPrograms() {
		int h = open();
		byte[] buf = new byte[16];
		assertEquals(DONGLE_FILE_NOT_FOUND, dongle.readFile(h, FILE_DATA, 0, buf, 16));
		assertEquals(DONGLE_FILE_NOT_FOUND, dongle.runExeFile(h, 0xABCD, buf, 16, new int[1]));
		dongle.close(h);
		// After close, the handle check comes before the file lookup.
		assertEquals(DONGLE_INVALID_HANDLE, dongle.runExeFile(h, 0xABCD, buf, 16, new int[1]));
	}
}
