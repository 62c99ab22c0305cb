/*
 * Authenticates a hardware dongle through the shared DongleWrapper, then uses programs running on
 * the device for challenge checks and for encoding or decoding data. getDongle must succeed first.
 * It scans the attached devices and leaves the first one that passes every check open in the
 * shared handle, which every later call passes to the device. Most exchanges build a byte buffer,
 * usually Triple DES encrypted with a DongleInfo key, and send it to a numbered device program.
 * The buffer the device writes back is accepted only if it matches a value computed locally.
 * closeDongle resets the handle, so the next getDongle scans again.
 */
package com.selrivia.dongle;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

import selrivia.DongleWrapper;

public class MyDongle9 {

	private static DongleWrapper dongle = DongleWrapper.getInstance();

	/**
	 * Single-element array so dongle.open can write the opened handle back; a value of 0 or less
	 * means no device is held, and closeDongle resets it to 0.
	 */
	protected static int[] handle = new int[1];

	protected static boolean getDongle() {
		// An already held handle is reused without checking the device again.
		if (handle[0] > 0) {
			return true;
		}
		boolean flag = false;
		byte[] dongleInfo = new byte[1024];
		int[] count = new int[1];
		int errcode = 0;

		errcode = dongle.list(dongleInfo, count);

		if (errcode == 0) {
			for (int i = 0; i < count[0]; i++) {
				// Opening overwrites handle[0], so each failed check below must close and reset it
				// before the next index is tried.
				errcode = dongle.open(handle, i);
				if (errcode == 0) {
					byte[] data001 = new byte[128];
					errcode = dongle
							.readFile(handle[0], 1, 0,
									data001, 128);

					if (errcode == 0) {
						// Trimming both strings drops zero bytes and whitespace at either end, so
						// only the text in the 128-byte file must match.
						if (new String(data001).trim().equals(
								new String(DongleInfo.DATA_0001).trim())) {
							String strPin = new String(DongleInfo.DATA_8A1D);
							int[] nRemain = new int[1];
							errcode = dongle.verifyPIN(handle[0], 0, strPin,
									nRemain);
							if (errcode == 0) {
								byte[] vData = new byte[128];
								// The challenge is DATA_0001 copied into a zero-filled 128-byte
								// buffer, then encrypted with KEY_F168.
								System.arraycopy(DongleInfo.DATA_0001, 0,
										vData, 0, DongleInfo.DATA_0001.length);
								vData = DES3Encrypt(vData, DongleInfo.KEY_F168);
								byte[] inputData = vData.clone();
								int inOutLen = vData.length;
								int[] maincode = new int[1];
								errcode = dongle.runExeFile(handle[0], 0xF168,
										vData, inOutLen, maincode);
								// The device writes its answer into vData. The device passes only
								// when the return code and main code are both zero and the answer
								// equals a fresh local encryption of the same input; timeInit must
								// then also succeed.
								if (errcode == 0
										&& maincode[0] == 0
										&& arraycmp(vData, DES3Encrypt(
												inputData, DongleInfo.KEY_F168))) {
									if (timeInit()) {
										flag = true;
										// Breaking here leaves the passing device's handle open in
										// handle[0].
										break;
									} else {
										closeDongle(handle[0]);
										continue;
									}
								} else {
									closeDongle(handle[0]);
									continue;
								}
							} else {
								closeDongle(handle[0]);
								continue;
							}
						} else {
							closeDongle(handle[0]);
							continue;
						}
					} else {
						closeDongle(handle[0]);
						continue;
					}
				} else {
					// Opening failed, so there is no handle to close.
					continue;
				}
			}
		}

		return flag;
	}

	private static boolean timeInit() {
		boolean flag = false;
		int errcode = 0;
		byte[] vData = new byte[16];

		// Bytes 0-7 hold START_TIME and bytes 8-15 the current time, each written least
		// significant byte first.
		longToByteArray(DongleInfo.START_TIME, vData, 0, 8);
		longToByteArray(System.currentTimeMillis(), vData, 8, 16);

		vData = DES3Encrypt(vData, DongleInfo.KEY_1FFF);
		// inputData is cloned after encryption, so the expected answer is the buffer encrypted
		// twice with KEY_1FFF.
		byte[] inputData = vData.clone();
		int inOutLen = vData.length;
		int[] maincode = new int[1];
		errcode = dongle.runExeFile(handle[0], 0x1FF0, vData, inOutLen,
				maincode);
		int i = maincode[0];

		if (errcode == 0 && maincode[0] == 0
				&& arraycmp(vData, DES3Encrypt(inputData, DongleInfo.KEY_1FFF))) {
			flag = true;
		}

		return flag;
	}

	protected static boolean timeCheck() {
		boolean flag = false;
		int errcode = 0;
		byte[] vData = new byte[16];

		longToByteArray(DongleInfo.START_TIME, vData, 0, 8);
		longToByteArray(System.currentTimeMillis(), vData, 8, 16);

		// Unlike timeInit, the plaintext is cloned before encrypting, and the expected answer is
		// that plaintext decrypted with KEY_1FFF. The call's return code is not stored, so only
		// maincode and the comparison decide the result.
		byte[] inputData = vData.clone();
		vData = DES3Encrypt(vData, DongleInfo.KEY_1FFF);
		int inOutLen = vData.length;
		int[] maincode = new int[1];
		dongle.runExeFile(handle[0], 0x1FFF, vData, inOutLen, maincode);
		int i = maincode[0];

		if (errcode == 0 && maincode[0] == 0
				&& arraycmp(vData, DES3Decrypt(inputData, DongleInfo.KEY_1FFF))) {
			flag = true;
		}

		return flag;
	}

	protected static boolean timeFix() {
		boolean flag = false;
		int errcode = 0;
		byte[] vData = new byte[16];

		// Only the current time is packed, into bytes 0-7; bytes 8-15 stay zero.
		longToByteArray(System.currentTimeMillis(), vData, 0, 8);

		byte[] inputData = vData.clone();
		vData = DES3Encrypt(vData, DongleInfo.KEY_F999);
		int inOutLen = vData.length;
		int[] maincode = new int[1];
		inOutLen = vData.length;
		errcode = dongle.runExeFile(handle[0], 0xF999, vData, inOutLen,
				maincode);
		int i = maincode[0];

		// Passes when the answer equals the zero-padded time block decrypted with KEY_F999.
		if (errcode == 0 && maincode[0] == 0
				&& arraycmp(vData, DES3Decrypt(inputData, DongleInfo.KEY_F999))) {
			flag = true;
		}

		return flag;
	}

	protected static boolean randomCheck() {
		boolean flag = false;
		int errcode = 0;
		// The 16-byte MD5 of the current time's decimal string is sent unencrypted, and the device
		// must return it encrypted with KEY_ABCD.
		byte[] vData = MD5Encrypt(String.valueOf(System.currentTimeMillis()));

		byte[] inputData = vData.clone();
		int inOutLen = vData.length;
		inOutLen = vData.length;
		int[] maincode = new int[1];
		errcode = dongle.runExeFile(handle[0], 0xABCD, vData, inOutLen,
				maincode);
		int i = maincode[0];

		if (errcode == 0 && maincode[0] == 0
				&& arraycmp(vData, DES3Encrypt(inputData, DongleInfo.KEY_ABCD))) {
			flag = true;
		}

		return flag;
	}

	protected static byte[] getData(byte[] pos) {
		// Only pos[1] is used, but pos must hold exactly two bytes; anything else yields an empty
		// array.
		if (pos == null || pos.length != 2) {
			return new byte[0];
		}
		byte[] value = new byte[0];
		int errcode = 0;
		// 288 bytes is 32 blocks of 9 bytes; after decryption, dropping each block's ninth byte
		// leaves 256 bytes.
		byte[] vData = new byte[288];

		byte[] md5_1 = MD5Encrypt(String.valueOf(System.currentTimeMillis()));
		byte[] md5_2 = MD5Encrypt(String.valueOf(System.nanoTime()));

		// Bytes 0-31 carry two time-based digests, and byte 6 is then replaced by the selector.
		// The remaining 256 bytes stay zero.
		System.arraycopy(md5_1, 0, vData, 0, 16);
		System.arraycopy(md5_2, 0, vData, 16, 16);

		vData[6] = pos[1];
		int inOutLen = vData.length;
		int[] maincode = new int[1];
		errcode = dongle.runExeFile(handle[0], 0xDADA, vData, inOutLen,
				maincode);
		int i = maincode[0];

		if (errcode == 0 && maincode[0] == 0) {
			byte[] retdata = vData;
			retdata = DES3Decrypt(retdata, DongleInfo.KEY_DADA);

			// keep the first 8 bytes of every 9-byte block
			value = new byte[256];
			for (int i1 = 0; i1 < 32; i1++) {
				System.arraycopy(retdata, i1 * 9, value, i1 * 8, 8);
			}

		}

		// Empty when the device call fails.
		return value;
	}

	protected static String getDataString(byte[] pos) {
		byte[] value = getData(pos);
		if (value != null) {
			try {
				// On failure an empty string is returned.
				return new String(value, "utf-8").trim();
			} catch (UnsupportedEncodingException e) {
			}
		}
		return "";
	}

	protected static byte[] encodeData(byte[] type, byte[] data) {
		if (type == null || data == null) {
			return new byte[0];
		}
		if (data.length == 0) {
			return new byte[0];
		}
		// type must have at least two elements; a zero selector or one above 32 is rejected.
		if (type[1] == 0 || type[1] > 32) {
			return new byte[0];
		}
		int errcode = 0;
		byte[] retdata = new byte[0];
		// Pads to a multiple of 16 with bytes equal to the pad length. For example, 20 bytes get
		// 12 bytes of value 12, giving 32, while 32 bytes get no padding.
		int pad = data.length % 16;
		if (pad > 0) {
			pad = 16 - pad;
		}
		byte[] idata = new byte[data.length + pad];
		System.arraycopy(data, 0, idata, 0, data.length);
		for (byte i = 0; i < pad; i++) {
			idata[i + data.length] = (byte) pad;
		}
		idata = DES3Encrypt(idata, DongleInfo.KEY_F800);

		// Header layout: 16 bytes of a time digest, with bytes 8-9 overwritten by the total length
		// (least significant byte first) and byte 10 by the selector. The encrypted payload
		// follows from byte 16.
		byte[] vData = new byte[idata.length + 16];
		byte[] md5 = MD5Encrypt(String.valueOf(System.currentTimeMillis()));
		System.arraycopy(md5, 0, vData, 0, md5.length);
		intToByteArray(vData.length, vData, 8, 10);
		vData[10] = type[1];
		System.arraycopy(idata, 0, vData, 16, idata.length);

		int[] maincode = new int[1];
		int inOutLen = vData.length;
		errcode = dongle.runExeFile(handle[0], 0xF800, vData, inOutLen,
				maincode);
		if (errcode == 0 && maincode[0] == 0) {
			byte[] tdata = vData;
			// The device output replaces the payload in place, so the result is everything after
			// the 16-byte header.
			retdata = new byte[tdata.length - 16];
			System.arraycopy(tdata, 16, retdata, 0, retdata.length);
		} else {
			// On failure the caller's own array is returned, not a copy.
			retdata = data;
		}

		return retdata;
	}

	protected static byte[] decodeData(byte[] type, byte[] data) {
		if (type == null || data == null) {
			return new byte[0];
		}
		if (data.length == 0) {
			return new byte[0];
		}
		// Builds the same layout as encodeData but sends it to program 0xF801, rejecting a zero
		// selector or one above 5.
		if (type.length != 2 || type[1] == 0 || type[1] > 5) {
			return new byte[0];
		}
		int errcode = 0;
		byte[] retdata = new byte[0];
		int pad = data.length % 16;
		if (pad > 0) {
			pad = 16 - pad;
		}
		byte[] idata = new byte[data.length + pad];
		System.arraycopy(data, 0, idata, 0, data.length);
		for (byte i = 0; i < pad; i++) {
			idata[i + data.length] = (byte) pad;
		}
		idata = DES3Encrypt(idata, DongleInfo.KEY_F800);

		byte[] vData = new byte[idata.length + 16];
		byte[] md5 = MD5Encrypt(String.valueOf(System.currentTimeMillis()));
		System.arraycopy(md5, 0, vData, 0, md5.length);
		intToByteArray(vData.length, vData, 8, 10);
		vData[10] = type[1];
		System.arraycopy(idata, 0, vData, 16, idata.length);

		int[] maincode = new int[1];
		int inOutLen = vData.length;
		errcode = dongle.runExeFile(handle[0], 0xF801, vData, inOutLen,
				maincode);
		if (errcode == 0 && maincode[0] == 0) {
			byte[] tdata = vData;
			byte[] rdata = new byte[tdata.length - 16];
			System.arraycopy(tdata, 16, rdata, 0, rdata.length);

			// strip the trailing padding if the last bytes form a valid pad
			int chkNum = rdata[rdata.length - 1];
			boolean chkFlag = false;
			// Example: output ending in 3, 3, 3 gives chkNum 3. The loop compares the last three
			// bytes pairwise, finds them equal, and strips them. A final byte of 0 strips nothing.
			if (chkNum < 16) {
				chkFlag = true;
				for (int i = 1; i < chkNum; i++) {
					if (rdata[rdata.length - i] != rdata[rdata.length - i - 1]) {
						chkFlag = false;
					}
				}
			}

			if (chkFlag) {
				retdata = new byte[rdata.length - chkNum];
				System.arraycopy(rdata, 0, retdata, 0, retdata.length);
			} else {
				retdata = rdata;
			}

		} else {
			retdata = data;
		}

		return retdata;
	}

	protected static boolean closeDongle(int hand) {
		// handle[0] is cleared even when close fails.
		int nRet = dongle.close(hand);
		handle[0] = 0;
		if (nRet == 0) {
			return true;
		} else {
			return false;
		}
	}

	private static void intToByteArray(int num, byte[] data, int start, int end) {
		// Writes the least significant byte first: num 0x0102 with start 8 and end 10 sets data[8]
		// to 0x02 and data[9] to 0x01.
		for (int i = end - 1; i >= start; i--) {
			data[i] = (byte) (num >>> (i - start) * 8);
		}
	}

	private static void longToByteArray(long num, byte[] data, int start,
			int end) {
		for (int i = end - 1; i >= start; i--) {
			data[i] = (byte) (num >>> (i - start) * 8);
		}
	}

	@SuppressWarnings("unused")
	private static void shortToByteArray(short num, byte[] data, int start,
			int end) {
		for (int i = end - 1; i >= start; i--) {
			data[i] = (byte) (num >>> (i - start) * 8);
		}
	}

	@SuppressWarnings("unused")
	private static void doubleToByteArray(double num, byte[] data, int start,
			int end) {
		longToByteArray(Double.doubleToLongBits(num), data, start, end);
	}

	private static byte[] MD5Encrypt(String data) {
		byte[] md5 = new byte[16];

		try {
			// The algorithm and charset names are rebuilt by restorData. On any failure the
			// zero-filled 16-byte array is returned.
			MessageDigest digest = MessageDigest.getInstance(restorData(
					DongleInfo.MD5_data, DongleInfo.MD5_key));
			digest.update(data.getBytes(restorData(DongleInfo.UTF8_data,
					DongleInfo.UTF8_key)));
			md5 = digest.digest();
		} catch (Exception e) {
		}

		return md5;
	}

	@SuppressWarnings("unused")
	private static String byte2hex(byte[] data) {
		StringBuilder hs = new StringBuilder();

		String stmp = "";

		for (int n = 0; n < data.length; n++) {
			// Masking with 0xFF keeps negative bytes from producing a sign-extended string; single
			// digits get a leading zero.
			stmp = Integer.toHexString(data[n] & 0XFF);
			if (stmp.length() == 1)
				hs.append("0").append(stmp);
			else
				hs.append(stmp);
		}

		return hs.toString().toUpperCase();
	}

	@SuppressWarnings("unused")
	private static byte[] hex2byte(String hex) {
		// An odd length rounds up: "ABC" gives two bytes, and the failing substring for the last
		// one leaves it 0.
		int len = (hex.length() / 2) + (hex.length() % 2 > 0 ? 1 : 0);
		byte[] retArray = new byte[len];
		for (int i = 0; i < len; ++i) {
			try {
				retArray[i] = (byte) Integer.parseInt(
						hex.substring(i * 2, i * 2 + 2), 16);
			} catch (Exception ex) {
			}

		}
		return retArray;
	}

	private static byte[] DES3Encrypt(byte[] data, byte[] key) {
		byte[] retdata = null;

		try {
			byte[] key24 = new byte[24];
			// Forms a 24-byte key in K1 K2 K1 order from the first 16 bytes of key, then its first
			// 8 bytes again. A key shorter than 16 bytes throws, and the result is null.
			System.arraycopy(key, 0, key24, 0, 16);
			System.arraycopy(key, 0, key24, 16, 8);
			DESedeKeySpec dks = new DESedeKeySpec(key24);
			SecretKeyFactory keyFactory = SecretKeyFactory
					.getInstance(restorData(DongleInfo.DESede_data,
							DongleInfo.DESede_key));
			SecretKey securekey = keyFactory.generateSecret(dks);
			Cipher cipher = Cipher.getInstance(restorData(DongleInfo.ECB_data,
					DongleInfo.ECB_key));
			cipher.init(Cipher.ENCRYPT_MODE, securekey, new SecureRandom());
			retdata = cipher.doFinal(data);
		} catch (Exception e) {
		}

		// null on any failure, including exceptions from the cipher.
		return retdata;
	}

	private static byte[] DES3Decrypt(byte[] data, byte[] key) {
		byte[] retdata = null;

		try {
			byte[] key24 = new byte[24];
			System.arraycopy(key, 0, key24, 0, 16);
			System.arraycopy(key, 0, key24, 16, 8);
			DESedeKeySpec dks = new DESedeKeySpec(key24);
			SecretKeyFactory keyFactory = SecretKeyFactory
					.getInstance(restorData(DongleInfo.DESede_data,
							DongleInfo.DESede_key));
			SecretKey securekey = keyFactory.generateSecret(dks);
			Cipher cipher = Cipher.getInstance(restorData(DongleInfo.ECB_data,
					DongleInfo.ECB_key));
			cipher.init(Cipher.DECRYPT_MODE, securekey, new SecureRandom());
			retdata = cipher.doFinal(data);
		} catch (Exception e) {
		}

		return retdata;
	}

	// places each data byte at the index given by the matching key byte
	public static String restorData(byte[] data, byte[] key) {
		// Positions no key byte fills stay spaces, and trim removes those at either end. Key bytes
		// with the high bit set are skipped, and the others must be below data.length. For
		// example, data {'b','a'} with key {1,0} gives "ab".
		byte[] newdata = new byte[data.length];
		Arrays.fill(newdata, (byte) 0x20);
		for (int i = 0; i < key.length; i++) {
			if ((key[i] & 0x80) < 0x80) {
				newdata[key[i]] = data[i];
			}
		}
		return new String(newdata).trim();
	}

	private static boolean arraycmp(byte[] first, byte[] second) {
		boolean flag = true;
		// Arrays of different length are unequal.
		if (first.length == second.length) {
			for (int i = 0; i < first.length; i++) {
				if (first[i] != second[i]) {
					flag = false;
					break;
				}
			}
		} else {
			flag = false;
		}
		return flag;
	}

}
