/*
 * STAND-IN for the dongle's native interface, selrivia.dg. The USB dongle is a device these
 * machines lack, so this class simulates plugged dongles in memory, with only the members that
 * DongleWrapper calls. It is not the device's driver.
 *
 * The system property dg.count gives the number of plugged dongles (1 when unset). Each one gets,
 * when the stand-in starts, its own info (its birthday the start time, its UID and HID random),
 * a user PIN and an admin PIN with their tries, a data zone of DATA_SIZE bytes, a memory of
 * MEM_SIZE bytes and a secret of its own for seed. Writing the data zone needs the admin PIN
 * verified on the handle; resetState forgets the PINs verified on it.
 *
 * The simulated dongles hold no files and no programs: readFile and runExeFile answer
 * DONGLE_FILE_NOT_FOUND, so the licence check in com.selrivia.dongle refuses them.
 */
package selrivia;

import static selrivia.DongleWrapper.*;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.MD5Digest;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.params.KeyParameter;

public class dg {
	public static final int DATA_SIZE = 8192;
	public static final int MEM_SIZE = 32;
	public static final String USER_PIN = "12345678";
	public static final String ADMIN_PIN = "1234567812345678";
	public static final int PIN_TRIES = 10;
	/**
	 * The list buffer holds the count (4 bytes), then one record a dongle: version and type (2 bytes
	 * each), birthday (8), agent id, PID, UID (4 each), HID (8), mother flag and device type (4
	 * each). Numbers are little-endian.
	 */
	private static final int RECORD = 40;

	private static class Dongle {
		final byte[] info = new byte[RECORD];
		final String[] pin = { USER_PIN, ADMIN_PIN };
		final int[] maxTries = { PIN_TRIES, PIN_TRIES };
		final int[] tries = { PIN_TRIES, PIN_TRIES };
		final byte[] data = new byte[DATA_SIZE];
		final byte[] mem = new byte[MEM_SIZE];
		final byte[] secret = new byte[16];
	}

	private static class Session {
		final Dongle dongle;
		final boolean[] verified = new boolean[2];

		Session(Dongle dongle) {
			this.dongle = dongle;
		}
	}

	private final SecureRandom random = new SecureRandom();
	private final Dongle[] dongles = new Dongle[Integer.getInteger("dg.count", 1)];
	private final Map<Integer, Session> sessions = new HashMap<Integer, Session>();
	private int nextHandle = 1;

	public dg() {
		LocalDateTime now = LocalDateTime.now();
		byte[] birthday = { bcd(now.getYear() % 100), bcd(now.getMonthValue()), bcd(now.getDayOfMonth()),
				bcd(now.getHour()), bcd(now.getMinute()), bcd(now.getSecond()), 0, 0 };
		for (int i = 0; i < dongles.length; i++) {
			Dongle d = new Dongle();
			byte[] hid = new byte[8];
			random.nextBytes(hid);
			random.nextBytes(d.secret);
			ByteBuffer.wrap(d.info).order(ByteOrder.LITTLE_ENDIAN).putShort((short) 0x0100).putShort((short) 0xFF)
					.put(birthday).putInt(0).putInt(0).putInt(random.nextInt()).put(hid).putInt(0).putInt(1);
			dongles[i] = d;
		}
	}

	// 0..99 as two decimal digits, one a nibble
	private static byte bcd(int v) {
		return (byte) ((v / 10) << 4 | v % 10);
	}

	public int list(byte[] pbyDev, int[] pdwDevCount) {
		pdwDevCount[0] = dongles.length;
		if (dongles.length == 0) return DONGLE_NOT_FOUND;
		if (pbyDev.length < 4 + dongles.length * RECORD) return DONGLE_INSUFFICIENT_BUFFER;
		ByteBuffer out = ByteBuffer.wrap(pbyDev).order(ByteOrder.LITTLE_ENDIAN).putInt(dongles.length);
		for (Dongle d : dongles) {
			out.put(d.info);
		}
		return DONGLE_SUCCESS;
	}

	public int getInfo(byte[] pbyDev, int dwIndex, short[] pusVersion, short[] pusType, byte[] pbyIssueDate,
			int[] pdwAgentID, int[] pdwPID, int[] pdwUID, byte[] pbyHID, int[] pdwIsMother, int[] pdwDevType) {
		ByteBuffer in = ByteBuffer.wrap(pbyDev).order(ByteOrder.LITTLE_ENDIAN);
		if (dwIndex < 0 || dwIndex >= in.getInt(0) || 4 + (dwIndex + 1) * RECORD > pbyDev.length)
			return DONGLE_INVALID_PARAMETER;
		in.position(4 + dwIndex * RECORD);
		pusVersion[0] = in.getShort();
		pusType[0] = in.getShort();
		in.get(pbyIssueDate, 0, 8);
		pdwAgentID[0] = in.getInt();
		pdwPID[0] = in.getInt();
		pdwUID[0] = in.getInt();
		in.get(pbyHID, 0, 8);
		pdwIsMother[0] = in.getInt();
		pdwDevType[0] = in.getInt();
		return DONGLE_SUCCESS;
	}

	public int open(int[] pnHandle, int index) {
		if (index < 0 || index >= dongles.length) return DONGLE_NOT_FOUND;
		pnHandle[0] = nextHandle++;
		sessions.put(pnHandle[0], new Session(dongles[index]));
		return DONGLE_SUCCESS;
	}

	public int close(int pnHandle) {
		return sessions.remove(pnHandle) == null ? DONGLE_INVALID_HANDLE : DONGLE_SUCCESS;
	}

	public int resetState(int pnHandle) {
		Session s = sessions.get(pnHandle);
		if (s == null) return DONGLE_INVALID_HANDLE;
		Arrays.fill(s.verified, false);
		return DONGLE_SUCCESS;
	}

	public int verifyPIN(int pnHandle, int pnFlag, String pbyPIN, int[] pnRetryCount) {
		Session s = sessions.get(pnHandle);
		if (s == null) return DONGLE_INVALID_HANDLE;
		return checkPIN(s, pnFlag, pbyPIN, pnRetryCount);
	}

	public int changePIN(int pnHandle, int pnFlag, String pbyOldPIN, String pbyNewPIN, int pbyRetryCount) {
		Session s = sessions.get(pnHandle);
		if (s == null) return DONGLE_INVALID_HANDLE;
		if (pbyNewPIN == null || pbyNewPIN.isEmpty() || pbyRetryCount < 1) return DONGLE_INVALID_PARAMETER;
		int nRet = checkPIN(s, pnFlag, pbyOldPIN, new int[1]);
		if (nRet != DONGLE_SUCCESS) return nRet;
		s.dongle.pin[pnFlag] = pbyNewPIN;
		s.dongle.maxTries[pnFlag] = pbyRetryCount;
		s.dongle.tries[pnFlag] = pbyRetryCount;
		return DONGLE_SUCCESS;
	}

	// a wrong PIN costs a try; the right one, while tries are left, restores them
	private int checkPIN(Session s, int flag, String pin, int[] retry) {
		if (flag != FLAG_USERPIN && flag != FLAG_ADMINPIN) return DONGLE_INVALID_PARAMETER;
		Dongle d = s.dongle;
		int nRet = DONGLE_PIN_BLOCKED;
		if (d.tries[flag] > 0 && !d.pin[flag].equals(pin)) {
			d.tries[flag]--;
			nRet = DONGLE_INCORRECT_PIN;
		} else if (d.tries[flag] > 0) {
			d.tries[flag] = d.maxTries[flag];
			s.verified[flag] = true;
			nRet = DONGLE_SUCCESS;
		}
		retry[0] = d.tries[flag];
		return nRet;
	}

	public int genRandom(int pnHandle, int pbyLen, byte[] pbyRandom) {
		if (!sessions.containsKey(pnHandle)) return DONGLE_INVALID_HANDLE;
		if (pbyLen < 0 || pbyLen > pbyRandom.length) return DONGLE_INVALID_PARAMETER;
		byte[] r = new byte[pbyLen];
		random.nextBytes(r);
		System.arraycopy(r, 0, pbyRandom, 0, pbyLen);
		return DONGLE_SUCCESS;
	}

	public int hash(int pnHandle, int pnFlag, byte[] pbyData, int pnDataLen, byte[] pbyOut) {
		if (!sessions.containsKey(pnHandle)) return DONGLE_INVALID_HANDLE;
		Digest digest = pnFlag == FLAG_HASH_MD5 ? new MD5Digest()
				: pnFlag == FLAG_HASH_SHA1 ? new SHA1Digest() : pnFlag == FLAG_HASH_SM3 ? new SM3Digest() : null;
		if (digest == null || !inBounds(0, pnDataLen, pbyData.length, pbyData.length))
			return DONGLE_INVALID_PARAMETER;
		if (pbyOut.length < digest.getDigestSize()) return DONGLE_INSUFFICIENT_BUFFER;
		digest.update(pbyData, 0, pnDataLen);
		digest.doFinal(pbyOut, 0);
		return DONGLE_SUCCESS;
	}

	// 16 bytes from the dongle's secret and the seed
	public int seed(int pnHandle, byte[] pbyIV, int pbyIVLen, byte[] pbyOut) {
		Session s = sessions.get(pnHandle);
		if (s == null) return DONGLE_INVALID_HANDLE;
		if (!inBounds(0, pbyIVLen, pbyIV.length, pbyIV.length)) return DONGLE_INVALID_PARAMETER;
		if (pbyOut.length < 16) return DONGLE_INSUFFICIENT_BUFFER;
		HMac mac = new HMac(new MD5Digest());
		mac.init(new KeyParameter(s.dongle.secret));
		mac.update(pbyIV, 0, pbyIVLen);
		mac.doFinal(pbyOut, 0);
		return DONGLE_SUCCESS;
	}

	public int readData(int pnHandle, int pbyOffset, byte[] pbyData, int pbyLen) {
		Session s = sessions.get(pnHandle);
		if (s == null) return DONGLE_INVALID_HANDLE;
		if (!inBounds(pbyOffset, pbyLen, DATA_SIZE, pbyData.length)) return DONGLE_INVALID_PARAMETER;
		System.arraycopy(s.dongle.data, pbyOffset, pbyData, 0, pbyLen);
		return DONGLE_SUCCESS;
	}

	public int writeData(int pnHandle, int pbyOffset, byte[] pbyData, int pbyLen) {
		Session s = sessions.get(pnHandle);
		if (s == null) return DONGLE_INVALID_HANDLE;
		if (!s.verified[FLAG_ADMINPIN]) return DONGLE_ADMINPIN_NOT_CHECK;
		if (!inBounds(pbyOffset, pbyLen, DATA_SIZE, pbyData.length)) return DONGLE_INVALID_PARAMETER;
		System.arraycopy(pbyData, 0, s.dongle.data, pbyOffset, pbyLen);
		return DONGLE_SUCCESS;
	}

	public int readMem(int pnHandle, byte[] pbyData) {
		Session s = sessions.get(pnHandle);
		if (s == null) return DONGLE_INVALID_HANDLE;
		if (pbyData.length > MEM_SIZE) return DONGLE_INVALID_PARAMETER;
		System.arraycopy(s.dongle.mem, 0, pbyData, 0, pbyData.length);
		return DONGLE_SUCCESS;
	}

	public int writeMem(int pnHandle, byte[] pbyData, int pbyLen) {
		Session s = sessions.get(pnHandle);
		if (s == null) return DONGLE_INVALID_HANDLE;
		if (!inBounds(0, pbyLen, MEM_SIZE, pbyData.length)) return DONGLE_INVALID_PARAMETER;
		System.arraycopy(pbyData, 0, s.dongle.mem, 0, pbyLen);
		return DONGLE_SUCCESS;
	}

	// [offset, offset + len) lies in an area of areaSize bytes, and len bytes fit the caller's buffer
	private static boolean inBounds(int offset, int len, int areaSize, int bufLen) {
		return offset >= 0 && len >= 0 && len <= bufLen && offset <= areaSize - len;
	}

	public int readFile(int pnHandle, int pnFileID, int pbyOffset, byte[] pbyBuf, int pbyLen) {
		return sessions.containsKey(pnHandle) ? DONGLE_FILE_NOT_FOUND : DONGLE_INVALID_HANDLE;
	}

	public int runExeFile(int pnHandle, int pnFileID, byte[] pbIn, int pnInLen, int[] pbnOut) {
		return sessions.containsKey(pnHandle) ? DONGLE_FILE_NOT_FOUND : DONGLE_INVALID_HANDLE;
	}
}
