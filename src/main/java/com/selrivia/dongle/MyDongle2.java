/*
 * Finds, unlocks and talks to a hardware dongle through one shared DongleWrapper instance.
 * getDongle has to succeed first: it leaves the open device handle in the shared handle array, and
 * every later helper passes handle[0] to the dongle. Most exchanges build a buffer from the clock,
 * an MD5 digest or caller data, sometimes encrypt it locally with Triple DES, and pass it to
 * runExeFile. runExeFile overwrites the buffer in place, and the reply is then compared or
 * decrypted. Algorithm and charset names come from restorData at runtime.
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

public class MyDongle2 {

	private static DongleWrapper dongle = DongleWrapper.getInstance();
	/**
	 * The handle sits in a one-element array so the wrapper's open call can write it back. A value
	 * of 0 means no device is open, and closeDongle puts it back to 0.
	 */
	protected static int[] handle = new int[1];

	// 检测 ID 狗
	protected static boolean getDongle() {
		// A positive handle means an earlier call already opened and checked a device, so the
		// whole search is skipped.
		if(handle[0] > 0){
			return true;
		}
		boolean flag = false;
		byte[] dongleInfo = new byte[1024];
		int[] count = new int[1];
		int errcode = 0;
		// list writes the device count to count[0]. Each index is then opened and tested in turn
		// until one passes every check.
		errcode = dongle.list(dongleInfo, count);
		if (errcode == 0) {
			for (int i = 0; i < count[0]; i++) {
				errcode = dongle.open(handle, i);
				if (errcode == 0) {
					byte[] data001 = new byte[128];
					// Reads 128 bytes from file 1 at offset 0. Only a device whose trimmed content
					// equals DongleInfo.DATA_0001 is accepted.
					errcode = dongle.readFile(handle[0], 1, 0, data001, 128);
					if (errcode == 0) {
						if (new String(data001).trim().equals(new String(
								DongleInfo.DATA_0001).trim())) {
							String strPin = new String(DongleInfo.DATA_8A1D);
							int[] nRemain = new int[1];
							errcode = dongle.verifyPIN(handle[0], 0, strPin,
									nRemain);
							if (errcode == 0) {
								byte[] vData = new byte[128];
								System.arraycopy(DongleInfo.DATA_0001, 0, vData,
										0, DongleInfo.DATA_0001.length);
								// The challenge is DATA_0001 zero-padded to 128 bytes and
								// encrypted with KEY_F168. Program 0xF168 must reply, in the same
								// buffer, with that ciphertext encrypted again under the same key.
								// The expected value is recomputed here from the saved copy
								// inputData.
								vData = DES3Encrypt(vData, DongleInfo.KEY_F168);
								byte[] inputData = vData.clone();
								int inOutLen = vData.length;
								int[] maincode = new int[1];
								errcode = dongle.runExeFile(handle[0], 0xF168,
										vData, inOutLen, maincode);
								if (errcode == 0) {
									if (maincode[0] == 0) {
										if (arraycmp(vData, DES3Encrypt(
												inputData, DongleInfo.KEY_F168))) {
											// The loop stops with the handle still open only when
											// the time program also succeeds. Every failure after
											// a successful open closes the device and zeroes
											// handle[0] before the next index is tried.
											if (timeInit()) {
												flag = true;
												break;
											} else {
												closeDongle(handle[0]);
											}
										} else {
											closeDongle(handle[0]);
										}
									} else {
										closeDongle(handle[0]);
									}
								} else {
									closeDongle(handle[0]);
								}
							} else {
								closeDongle(handle[0]);
							}

						} else {
							closeDongle(handle[0]);
						}
					} else {
						closeDongle(handle[0]);
					}
				}
			}
		}
		return flag;
	}

	// 初始化时间
	private static boolean timeInit() {
		boolean flag = false;
		int errcode = 0;
		byte[] vData = new byte[16];
		// The 16-byte block holds START_TIME in bytes 0-7 and the current milliseconds in bytes
		// 8-15, each low byte first. Program 0x1FF0 must return the block's ciphertext encrypted
		// once more under KEY_1FFF.
		longToByteArray(DongleInfo.START_TIME, vData, 0, 8);
		longToByteArray(System.currentTimeMillis(), vData, 8, 16);
		vData = DES3Encrypt(vData, DongleInfo.KEY_1FFF);
		byte[] inputData = vData.clone();
		int inOutLen = vData.length;
		int[] maincode = new int[1];
		errcode = dongle.runExeFile(handle[0], 0x1FF0, vData, inOutLen,
				maincode);
		int i = maincode[0];
		if (errcode == 0) {
			if (maincode[0] == 0) {
				if (arraycmp(vData, DES3Encrypt(inputData, DongleInfo.KEY_1FFF))) {
					flag = true;
				}
			}
		}
		return flag;
	}

	// 检测时间
	protected static boolean timeCheck() {
		boolean flag = false;
		int errcode = 0;
		byte[] vData = new byte[16];
		longToByteArray(DongleInfo.START_TIME, vData, 0, 8);
		longToByteArray(System.currentTimeMillis(), vData, 8, 16);
		// The copy is taken before encryption. The expected reply from program 0x1FFF is therefore
		// the plain block decrypted under KEY_1FFF.
		byte[] inputData = vData.clone();
		vData = DES3Encrypt(vData, DongleInfo.KEY_1FFF);
		int inOutLen = vData.length;
		int[] maincode = new int[1];
		dongle.runExeFile(handle[0], 0x1FFF, vData, inOutLen,
				maincode);
		int i = maincode[0];
		if (errcode == 0) {
			if (maincode[0] == 0) {
				if (arraycmp(vData, DES3Decrypt(inputData, DongleInfo.KEY_1FFF))) {
					flag = true;
				}
			}
		}
		return flag;
	}

	// 修复时间
	protected static boolean timeFix() {
		boolean flag = false;
		int errcode = 0;
		byte[] vData = new byte[16];
		// Only bytes 0-7 carry the current time; bytes 8-15 stay zero. The expected reply from
		// program 0xF999 is the plain block decrypted under KEY_F999.
		longToByteArray(System.currentTimeMillis(), vData, 0, 8);
		byte[] inputData = vData.clone();
		vData = DES3Encrypt(vData, DongleInfo.KEY_F999);
		int inOutLen = vData.length;
		inOutLen = vData.length;
		int[] maincode = new int[1];
		errcode = dongle.runExeFile(handle[0], 0xF999, vData, inOutLen,
				maincode);
		int i = maincode[0];
		if (errcode == 0) {
			if (maincode[0] == 0) {
				if (arraycmp(vData, DES3Decrypt(inputData, DongleInfo.KEY_F999))) {
					flag = true;
				}
			}
		}
		return flag;
	}

	// 随机数检测
	protected static boolean randomCheck() {
		boolean flag = false;
		int errcode = 0;
		// The challenge is the 16-byte MD5 of the current millisecond count as text, and it is
		// sent unencrypted. Program 0xABCD must answer with its encryption under KEY_ABCD.
		byte[] vData = MD5Encrypt(String.valueOf(System.currentTimeMillis()));
		byte[] inputData = vData.clone();
		int inOutLen = vData.length;
		inOutLen = vData.length;
		int[] maincode = new int[1];
		errcode = dongle.runExeFile(handle[0], 0xABCD, vData, inOutLen,
				maincode);
		int i = maincode[0];
		if (errcode == 0) {
			if (maincode[0] == 0) {
				if (arraycmp(vData, DES3Encrypt(inputData, DongleInfo.KEY_ABCD))) {
					flag = true;
				}
			}
		}
		return flag;
	}

	// 返回加密数据 pos:该数据在加密狗中的序号
	protected static byte[] getData(byte[] pos) {
		if (pos == null || pos.length != 2)
			return new byte[0];
		byte[] value = new byte[0];
		int errcode = 0;
		// The buffer is 288 bytes, that is 32 groups of 9. Bytes 0-31 are digests of the
		// millisecond and nanosecond clocks, so each request differs. Byte 6 is then replaced by
		// pos[1], which selects the item, and the remaining bytes stay zero.
		byte[] vData = new byte[9 * 32];
		byte[] md51 = MD5Encrypt(String.valueOf(System.currentTimeMillis()));
		byte[] md52 = MD5Encrypt(String.valueOf(System.nanoTime()));
		System.arraycopy(md51, 0, vData, 0, 16);
		System.arraycopy(md52, 0, vData, md51.length, 16);
		vData[6] = pos[1];
		int inOutLen = vData.length;
		int[] maincode = new int[1];
		errcode = dongle.runExeFile(handle[0], 0xDADA, vData, inOutLen,
				maincode);
		int i = maincode[0];
		if (errcode == 0) {
			if (maincode[0] == 0) {
				byte[] retdata = vData.clone();
				// The reply is decrypted with KEY_DADA. The first 8 bytes of each 9-byte group are
				// kept, giving 256 bytes.
				retdata = DES3Decrypt(retdata, DongleInfo.KEY_DADA);
				// 每 9 字节一组，取前 8 字节
				value = new byte[32 * 8];
				for (int j = 0; j < 32; j++) {
					System.arraycopy(retdata, j * 9, value, j * 8, 8);
				}
			}
		}
		// An empty array comes back for a bad pos or any device error code.
		return value;
	}

	protected static String getDataString(byte[] pos) {
		byte[] value = getData(pos);
		if (value != null) {
			try {
				// trim drops characters up to and including space. Trailing zero bytes from a
				// short value are therefore removed.
				return new String(value, "utf-8").trim();
			} catch (UnsupportedEncodingException e) {
			}

		}
		return "";
	}

	// 加密
	// 先将data进行16字节的补位，再提交给加密狗加密
	// type的第二个字节为0或大于32，则返回空
	protected static byte[] encodeData(byte[] type, byte[] data) {
		if (type == null || data == null)
			return new byte[0];
		if (data.length == 0)
			return new byte[0];
		if (type[1] == 0 || type[1] > 32)
			return new byte[0];
		int errcode = 0;
		byte[] retdata = new byte[0];
		// Pads up to a multiple of 16, and each added byte holds the pad count. For example, 20
		// bytes gives pad 12 and 32 bytes ending in twelve 0x0C; 32 bytes gets no padding.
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
		// The header starts as an MD5 of the time. Bytes 8-9 are then overwritten with the total
		// length, low byte first, and byte 10 with type[1]. A 32-byte ciphertext gives vData of
		// 48, so bytes 8 and 9 become 0x30 and 0x00.
		intToByteArray(vData.length, vData, 8, 10);
		vData[10] = type[1];
		System.arraycopy(idata, 0, vData, 16, idata.length);
		int[] maincode = new int[1];
		int inOutLen = vData.length;
		errcode = dongle.runExeFile(handle[0], 0xF800, vData, inOutLen,
				maincode);
		// On success the bytes after the 16-byte header are returned. On any dongle error the
		// caller's input is returned unchanged, not an empty array.
		if (errcode == 0) {
			if (maincode[0] == 0) {
				byte[] tdata = vData.clone();
				retdata = new byte[tdata.length - 16];
				System.arraycopy(tdata, 16, retdata, 0, retdata.length);
			} else {
				retdata = data;
			}
		} else {
			retdata = data;
		}
		return retdata;
	}

	// 解密
	// 先将data进行16字节的补位，再提交给加密狗解密，然后去掉补位（如果有补位），返回适当的数据。
	// type的第二个字节为0或大于5，则返回空
	protected static byte[] decodeData(byte[] type, byte[] data) {
		if (type == null || data == null)
			return new byte[0];
		if (data.length == 0)
			return new byte[0];
		if (type.length != 2) {
			return new byte[0];
		}
		if (type[1] == 0 || type[1] > 5)
			return new byte[0];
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
		// The framing is the same as encodeData, but program 0xF801 is run and type[1] is limited
		// to 1-5.
		errcode = dongle.runExeFile(handle[0], 0xF801, vData, inOutLen,
				maincode);
		if (errcode == 0) {
			if (maincode[0] == 0) {
				byte[] tdata = vData.clone();
				byte[] rdata = new byte[tdata.length - 16];
				System.arraycopy(tdata, 16, rdata, 0, rdata.length);
				// Padding is stripped only when the last byte n is 1-15 and the last n bytes are
				// equal. For example, a reply ending 03 03 03 loses 3 bytes. Otherwise the reply
				// is returned whole.
				int chkNum = rdata[rdata.length - 1];
				boolean chkFlag = false;
				if (chkNum > 0 && chkNum < 16) {
					chkFlag = true;
					for (int i = 1; i < chkNum; i++) {
						if (rdata[rdata.length - i] != rdata[rdata.length - i
								- 1]) {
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
		} else {
			retdata = data;
		}
		return retdata;
	}

	// 关闭加密狗
	protected static boolean closeDongle(int hand) {
		int nRet = dongle.close(hand);
		// handle[0] is cleared whatever close returns, so the next getDongle searches again.
		handle[0] = 0;
		if (nRet == 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 将int按低字节在前写入data的[start, end)区间
	 */
	private static void intToByteArray(int num, byte[] data, int start, int end) {
		// Writes the least significant byte at start. For example, 0x1234 into [8,10) gives
		// data[8]=0x34 and data[9]=0x12.
		for (int i = end - 1; i >= start; i--) {
			data[i] = (byte) (num >>> (i - start) * 8);
		}
	}

	/**
	 * 将long按低字节在前写入data的[start, end)区间
	 */
	private static void longToByteArray(long num, byte[] data, int start,
			int end) {
		for (int i = end - 1; i >= start; i--) {
			data[i] = (byte) (num >>> (i - start) * 8);
		}
	}

	private static void shortToByteArray(short num, byte[] data, int start,
			int end) {
		// num is widened to int first, then laid out the same way as the other writers.
		for (int i = end - 1; i >= start; i--) {
			data[i] = (byte) (num >>> (i - start) * 8);
		}
	}

	private static void doubleToByteArray(double num, byte[] data, int start,
			int end) {
		// Stores the IEEE 754 bit pattern of num, low byte first.
		longToByteArray(Double.doubleToLongBits(num), data, start, end);
	}

	private static byte[] MD5Encrypt(String data) {
		byte[] md5 = new byte[16];
		try {
			// Both the algorithm and the charset names come from restorData. Any exception leaves
			// the result as 16 zero bytes.
			java.security.MessageDigest digest = java.security.MessageDigest
					.getInstance(restorData(DongleInfo.MD5_data,
							DongleInfo.MD5_key));
			digest.update(data.getBytes(restorData(DongleInfo.UTF8_data,
					DongleInfo.UTF8_key)));
			md5 = digest.digest();
		} catch (Exception e) {
		}
		return md5;
	}

	@SuppressWarnings("unused")
	private static String byte2hex(byte[] b) {
		StringBuilder hs = new StringBuilder();
		String stmp = "";
		for (int n = 0; n < b.length; n++) {
			// Each byte becomes two uppercase hex digits, so {0x0A, 0xFF} gives "0AFF".
			stmp = (Integer.toHexString(b[n] & 0XFF));
			if (stmp.length() == 1)
				hs.append("0").append(stmp);
			else
				hs.append(stmp);
		}
		return hs.toString().toUpperCase();
	}

	@SuppressWarnings("unused")
	private static byte[] hex2byte(String hex) {
		// Odd lengths round up. The last substring then runs past the end, the exception is
		// caught, and that byte stays 0; "ABC" gives {0xAB, 0}. Invalid pairs also leave 0.
		int len = (hex.length() / 2) + (hex.length() % 2 > 0 ? 1 : 0);
		byte[] retArray = new byte[len];
		for (int i = 0; i < len; i++) {
			try {
				retArray[i] = (byte) Integer.parseInt(
						hex.substring(i * 2, i * 2 + 2), 16);
			} catch (Exception e) {

			}
		}
		return retArray;
	}

	private static byte[] DES3Encrypt(byte[] encdata, byte[] keyData) {
		byte[] retdata = null;

		try {
			byte[] key24 = new byte[24];
			// The 16-byte key is stretched to 24 bytes by repeating bytes 0-7 at positions 16-23,
			// as K1 K2 K1. keyData needs at least 16 bytes. Any exception leaves the result null.
			System.arraycopy(keyData, 0, key24, 0, 16);
			System.arraycopy(keyData, 0, key24, 16, 8);
			DESedeKeySpec dks = new DESedeKeySpec(key24);
			SecretKeyFactory keyFactory = SecretKeyFactory
					.getInstance(restorData(DongleInfo.DESede_data,
							DongleInfo.DESede_key));
			SecretKey securekey = keyFactory.generateSecret(dks);
			Cipher cipher = Cipher.getInstance(restorData(DongleInfo.ECB_data,
					DongleInfo.ECB_key));
			cipher.init(Cipher.ENCRYPT_MODE, securekey, new SecureRandom());
			retdata = cipher.doFinal(encdata);
		} catch (Exception e) {

		}
		return retdata;
	}

	private static byte[] DES3Decrypt(byte[] data, byte[] keyData) {
		byte[] retdata = null;
		try {
			byte[] key24 = new byte[24];
			// The key is built the same way as in DES3Encrypt. A failure of any kind returns null.
			System.arraycopy(keyData, 0, key24, 0, 16);
			System.arraycopy(keyData, 0, key24, 16, 8);
			// Create TripleDES key
			DESedeKeySpec dks = new DESedeKeySpec(key24);
			SecretKeyFactory keyFactory = SecretKeyFactory
					.getInstance(restorData(DongleInfo.DESede_data,
							DongleInfo.DESede_key));
			SecretKey securekey = keyFactory.generateSecret(dks);
			// Create Cipher
			Cipher cipher = Cipher.getInstance(restorData(DongleInfo.ECB_data,
					DongleInfo.ECB_key));
			cipher.init(Cipher.DECRYPT_MODE, securekey, new SecureRandom());
			retdata = cipher.doFinal(data);
		} catch (Exception e) {

		}
		return retdata;
	}

	public static String restorData(byte[] data, byte[] key) {
		byte[] newdata = new byte[data.length];
		java.util.Arrays.fill(newdata, (byte) 32);
		for (int i = 0; i < key.length; i++) {
			// Each key byte with its high bit clear names the output position for the data byte at
			// the same index; key bytes with the high bit set are skipped. Unfilled positions stay
			// spaces and are trimmed. For example, data "ba" with key {1,0} gives "ab".
			if ((key[i] & 128) < 128) {
				newdata[key[i]] = data[i];
			}
		}
		return new String(newdata).trim();
	}

	private static boolean arraycmp(byte[] a1, byte[] a2) {
		boolean flag = true;
		// Returns true only for equal lengths with every byte matching, so two empty arrays count
		// as equal.
		if (a1.length == a2.length) {
			for (int i = 0; i < a1.length; i++) {
				if (a1[i] != a2[i]) {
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
