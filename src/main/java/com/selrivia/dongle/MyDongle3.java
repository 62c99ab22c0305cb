/*
 * Wraps a hardware dongle driver in static checks. getDongle lists the attached dongles and opens
 * each in turn. It keeps the first one whose file 1 matches a stored identifier, whose user PIN
 * verifies and whose on-device program answers with the expected 3DES result, then runs timeInit.
 * The open handle lives in the shared one-element array handle, which the later calls (timeCheck,
 * timeFix, randomCheck, getData, encodeData, decodeData) all pass to runExeFile, so getDongle must
 * succeed first. Each check sends a buffer to a numbered program on the device and compares the
 * reply with a 3DES value computed locally under DongleInfo keys.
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

public class MyDongle3 {
	
	private static DongleWrapper dongle = DongleWrapper.getInstance();
	/**
	 * One-element array so the driver's open call can write the handle back by reference; 0 means
	 * nothing is open, and closeDongle resets it to 0.
	 */
	protected static int handle[] = new int[1];

	/**
	 * 加密锁初始化
	 * 查找加密锁
	 * 用户身份验证
	 * 加密锁功能验证
	 * 时间修复初始
	 * @return 
	 */
	protected static boolean getDongle() {
		if(handle[0] > 0) return true;   //如果已经打开过加密锁，则直接返回成功
		boolean flag = false;
		// Buffer the driver fills with the dongle list; count[0] receives how many dongles were
		// found.
		byte [] dongleInfo = new byte[1024];
		int [] count = new int[1];
		int errcode = 0;
		/*******************************列出所有加密锁文件路径****************************/
		errcode = dongle.list(dongleInfo, count);
		if (errcode == 0){
			// Each failed check closes that dongle and moves on, so the first index to pass every
			// check wins and later ones are never opened.
			for (int i = 0; i < count[0]; i++){
				/*******************************打开加密锁*********************************/
				errcode = dongle.open(handle, i);    //此处第一个参数为引用参数，返回处理句柄
				if (errcode == 0){
					/*******************************身份验证*********************************/
					byte [] data001 = new byte[128];
					errcode = dongle.readFile(handle[0], 1, 0, data001, 128);
					if (errcode == 0){
						// Both sides are trimmed, and trim drops every char at or below U+0020,
						// including zero bytes, so the zero-filled 128-byte read can match the
						// shorter stored identifier.
						if (
							new String(data001).trim().equals(
								new String(DongleInfo.DATA_0001).trim()
							)
						){
							String strPin = new String(DongleInfo.DATA_8A1D);
							int[] nRemain = new int[1];
							errcode = dongle.verifyPIN(handle[0], 0, strPin, nRemain);    //校验 PIN 码。参数 0 表示 PIN 码类型为用户 PIN 码
							if (errcode == 0){
								byte [] vData = new byte[128];
								// Bytes past the identifier stay zero, so the same 128-byte block
								// is encrypted here and again in the comparison below.
								System.arraycopy(DongleInfo.DATA_0001, 0, vData, 0, DongleInfo.DATA_0001.length);     //运算用字节数组（第一个参数是被复制的数组，第二个是从被复制数组的哪个位置开始复制，第三个是复制后的数组，第四个参数表示复制到复制后的数组的哪个位置，第五个参数表示要复制多少个）
								vData = DES3Encrypt(vData, DongleInfo.KEY_F168);     //DES3加密，返回加密后的字节数组
								// The copy is needed because vData is handed to runExeFile as an
								// in/out buffer and is compared afterwards as the device's output.
								byte [] inputData = (byte[]) vData.clone();    //加密后结果的备份（克隆）
								int inOutLen = vData.length;
								int [] maincode = new int[1];    //返回状态码，0表示执行成功
								errcode = dongle.runExeFile(handle[0], 61800, vData, inOutLen, maincode);   //第一个参数是句柄；第二个参数是运算文件地址码；第三个参数是经DES3加密的输入数据；第四个参数是输入数据的长度；第五个参数返回运算的主状态码
								// The device output must equal inputData, which is already
								// ciphertext, encrypted a second time under KEY_F168.
								if (errcode == 0 && maincode[0] == 0 && arraycmp(vData, DES3Encrypt(inputData, DongleInfo.KEY_F168))){
									/*******************************时间、次数验证**************************/
									if (timeInit()){
										flag = true;
										return flag;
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
	
	/**
	 * 时间修复初始
	 * @return
	 */
	private static boolean timeInit(){
		boolean flag = false;
		int errcode = 0;
		byte [] vData = new byte[16];
		// Layout: bytes 0-7 hold START_TIME and bytes 8-15 hold the current millisecond clock,
		// both written by longToByteArray.
		longToByteArray(DongleInfo.START_TIME, vData, 0, 8);
		longToByteArray(System.currentTimeMillis(), vData, 8, 16);
		vData = DES3Encrypt(vData, DongleInfo.KEY_1FFF);
		byte[] inputData = (byte[]) vData.clone();
		int inOutLen = vData.length;
		int[] maincode = new int[1];
		errcode = dongle.runExeFile(handle[0], 8176, vData, inOutLen, maincode);
		// As in getDongle, the reply must be the sent ciphertext encrypted once more under
		// KEY_1FFF.
		if (errcode == 0 && maincode[0] == 0 && arraycmp(vData, DES3Encrypt(inputData, DongleInfo.KEY_1FFF))){
			flag =  true;
		}
		return flag;
	}
	
	/**
	 * 时间修复验证
	 * 
	 * @return
	 */
	protected static boolean timeCheck(){
		boolean flag = false;
		int errcode = 0;
		byte [] vData = new byte[16];
		longToByteArray(DongleInfo.START_TIME, vData, 0, 8);
		longToByteArray(System.currentTimeMillis(), vData, 8, 16);
		// Unlike timeInit, the copy is taken before encryption, so the comparison below works from
		// the plain 16 bytes.
		byte [] inputData = (byte[]) vData.clone();
		vData = DES3Encrypt(vData, DongleInfo.KEY_1FFF);
		int inOutLen = vData.length;
		int[] maincode = new int[1];
		dongle.runExeFile(handle[0], 8191, vData, inOutLen, maincode);
		if (errcode == 0 && maincode[0] == 0 && arraycmp(vData, DES3Decrypt(inputData, DongleInfo.KEY_1FFF))){
			flag = true;
		}
		return flag;
	}
	
	/**
	 * 时间修复
	 * @return
	 */
	protected static boolean timeFix(){
		boolean flag = false;
		int errcode = 0;
		byte[] vData = new byte[16];
		// Only bytes 0-7 carry the current time; bytes 8-15 stay zero before encryption under
		// KEY_F999.
		longToByteArray(System.currentTimeMillis(), vData, 0, 8);
		byte[] inputData = (byte[]) vData.clone();
		vData = DES3Encrypt(vData, DongleInfo.KEY_F999);
		int inOutLen = vData.length;
		inOutLen = vData.length;
		int[] maincode = new int[1];
		errcode = dongle.runExeFile(handle[0], 63897, vData, inOutLen, maincode);
		if (errcode == 0 && maincode[0] == 0 && arraycmp(vData, DES3Decrypt(inputData, DongleInfo.KEY_F999))){
			flag = true;
		}
		return flag;
	}
	
	/**
	 * 随机验证
	 * @return
	 */
	protected static boolean randomCheck(){
		boolean flag = false;
		int errcode = 0;
		// The challenge is the 16-byte MD5 of the current millisecond string, sent unencrypted, so
		// it changes with the clock; the device must return its 3DES encryption under KEY_ABCD.
		byte[] vData = MD5Encrypt(String.valueOf(System.currentTimeMillis()));
		byte[] inputData = (byte[]) vData.clone();
		int inOutLen = vData.length;
		inOutLen = vData.length;
		int[] maincode = new int[1];
		errcode = dongle.runExeFile(handle[0], 43981, vData, inOutLen, maincode);
		if (errcode == 0 && maincode[0] == 0 && arraycmp(vData, DES3Encrypt(inputData, DongleInfo.KEY_ABCD))){
			flag = true;
		}
		return flag;
	}
	
	/**
	 * 读取指定序号的项目标识字串
	 * @param pos
	 * @return
	 */
	protected static byte[] getData(byte[] pos){
		// Expects a two-byte index of which only pos[1] is sent; any other length returns an empty
		// array without calling the device.
		if (pos == null || pos.length != 2) return new byte[0];
		byte [] value = new byte[0];
		int errcode = 0;
		// 288 bytes are 32 records of 9 bytes. The first 32 bytes are filled from MD5 hashes of
		// the two clocks, then byte 6 is overwritten with the requested index.
		byte [] vData = new byte[9 * 32];
		byte [] md51 = MD5Encrypt(String.valueOf(System.currentTimeMillis()));
		byte [] md52 = MD5Encrypt(String.valueOf(System.nanoTime()));
		System.arraycopy(md51, 0, vData, 0, 16);
		System.arraycopy(md52, 0, vData, 16, 16);
		vData[6] = pos[1];
		int inOutLen = vData.length;
		int[] maincode = new int[1];
		errcode = dongle.runExeFile(handle[0], 56026, vData, inOutLen, maincode);
		if (errcode == 0 && maincode[0] == 0){
			byte [] retdata = vData;
			// The reply is decrypted under KEY_DADA. The loop keeps 8 of every 9 bytes: record j's
			// bytes j*9..j*9+7 go to j*8, e.g. j=2 copies 18..25 to 16..23, giving 256 bytes.
			retdata = DES3Decrypt(retdata, DongleInfo.KEY_DADA);
			value = new byte[8 * 32];
			for (int j = 0; j < 32; j++) {
				System.arraycopy(retdata, j * 9, value, j * 8, 8);
			}
		}
		return value;
	}
	

	/**
	 * 读取指定序号的项目标识字串
	 * 
	 * @param pos
	 * @return
	 */
	protected static String getDataString(byte[] pos){
		String value = "";
		byte[] data = getData(pos);
		if (data == null) return value;
		try {
			// Decodes the 256 bytes as UTF-8 and trims away the zero padding; an empty read yields
			// an empty string.
			value = new String(data, "utf-8").trim();
		} catch (UnsupportedEncodingException e) {
		}
		return value;
	}
	
	/** 
	 * 加密算法：密码 指定参数
	 * @param type
	 * @param data
	 * @return
	 */
	protected static byte[] encodeData(byte[] type, byte[] data){
		if (type == null || data == null) return new byte[0];
		if (data.length == 0) return new byte[0];
		// type[1] selects a slot from 1 to 32; 0 or a value above 32 returns empty without
		// touching the device.
		if (type[1] == 0 || type[1] > 32) return new byte[0];
		byte [] retdata = new byte[0];
		int errcode = 0;
		// Pads to a multiple of 16 with bytes equal to the pad count, e.g. 21 bytes get eleven
		// 0x0B bytes to reach 32; an exact multiple gets none.
		int pad = data.length % 16;
		if (pad > 0) pad = 16 - pad;
		byte [] idata = new byte[data.length + pad];
		System.arraycopy(data, 0, idata, 0, data.length);
		for (byte i = 0; i < pad; i++) {
			idata[i + data.length] = (byte) pad;
		}
		idata = DES3Encrypt(idata, DongleInfo.KEY_F800);
		// Frame: a 16-byte header, then the locally encrypted data. The header starts as an MD5 of
		// the clock, then bytes 8-9 receive the frame length and byte 10 the slot.
		byte [] vData = new byte[idata.length + 16];
		byte [] md5 = MD5Encrypt(String.valueOf(System.currentTimeMillis()));
		System.arraycopy(md5, 0, vData, 0, md5.length);
		intToByteArray(vData.length, vData, 8, 10);
		vData[10] = type[1];
		System.arraycopy(idata, 0, vData, 16, idata.length);
		int [] maincode = new int[1];
		int inOutLen = vData.length;
		errcode = dongle.runExeFile(handle[0], 63488, vData, inOutLen, maincode);
		if (errcode == 0 && maincode[0] == 0){
			byte [] tdata = vData;
			// On success the 16-byte header is stripped and the device's output returned; on
			// failure the caller gets its own input back unchanged.
			retdata = new byte[tdata.length - 16];
			System.arraycopy(tdata, 16, retdata, 0, retdata.length);
		} else {
			retdata = data;
		}
		return retdata;
	}
	
	/** 
	 * 解密算法：密码 指定参数
	 * @param type
	 * @param data
	 * @return
	 */
	protected static byte[] decodeData(byte[] type, byte[] data){
		if (type == null || data == null) return new byte[0];
		if (data.length == 0) return new byte[0];
		// Here the slot is limited to 1 through 5, and type must be exactly two bytes.
		if (type.length != 2 || type[1] == 0 || type[1] > 5) return new byte[0];
		byte [] retdata = new byte[0];
		int errcode = 0;
		int pad = data.length % 16;
		if (pad > 0) pad = 16 - pad;
		byte [] idata = new byte[data.length + pad];
		System.arraycopy(data, 0, idata, 0, data.length);
		for (byte i = 0; i < pad; i++) {
			idata[i + data.length] = (byte) pad;
		}
		// Same padding, local KEY_F800 encryption and frame layout as encodeData, but sent to
		// program 63489.
		idata = DES3Encrypt(idata, DongleInfo.KEY_F800);
		byte [] vData = new byte[idata.length + 16];
		byte [] md5 = MD5Encrypt(String.valueOf(System.currentTimeMillis()));
		System.arraycopy(md5, 0, vData, 0, md5.length);
		intToByteArray(vData.length, vData, 8, 10);
		vData[10] = type[1];
		System.arraycopy(idata, 0, vData, 16, idata.length);
		int [] maincode = new int[1];
		int inOutLen = vData.length;
		errcode = dongle.runExeFile(handle[0], 63489, vData, inOutLen, maincode);
		if (errcode == 0 && maincode[0] == 0){
			byte [] tdata = vData;
			byte [] rdata = new byte[tdata.length - 16];
			System.arraycopy(tdata, 16, rdata, 0, rdata.length);
			// The last byte is read as a pad count. If it is below 16 and that many trailing bytes
			// are equal, they are stripped, e.g. three trailing 0x03 bytes are dropped; otherwise
			// the output is returned whole.
			int chkNum = rdata[rdata.length - 1];
			boolean chkFlag = false;
			if (chkNum < 16){
				chkFlag = true;
				for (int i = 1; i < chkNum; i++) {
					if (rdata[rdata.length - i] != rdata[rdata.length - i - 1]){
						chkFlag = false;
					}
				}
			}
			if (chkFlag){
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
	
	
	/**
	 * 关闭加密锁
	 * @param hand
	 * @return
	 */
	protected static boolean closeDongle(int hand){
		int nRet = dongle.close(hand); 
		// Clears the shared handle even when close reports an error, so the next getDongle
		// searches afresh.
		handle[0] = 0;
		if ( nRet == 0 ) return true;
		return false;
	}
	

	/**
	 * 整型 转 字节数组
	 * @param num
	 * @param data
	 * @param start
	 * @param end
	 */
	private static void intToByteArray(int num, byte[] data, int start, int end) {
		// Least significant byte first: data[i] gets num shifted by (i-start)*8, so a frame length
		// of 48 (0x30) into [8,10) gives data[8]=0x30, data[9]=0x00.
		for (int i = (end - 1); i >= start; i--) {
			data[i] = (byte) (num >>> ((i - start) * 8));
		}
	}
	
	/**
	 * 长整型 转 字节数组
	 * @param num
	 * @param data
	 * @param start
	 * @param end
	 */
	private static void longToByteArray(long num, byte[] data, int start, int end) {
		// Same low-byte-first layout for 64-bit values; only end-start bytes are written, so a
		// shorter range drops the high bytes.
		for (int i = (end - 1); i >= start; i--) {
			data[i] = (byte) (num >>> ((i - start) * 8));
		}
	}
	
	/**
	 * 短整型 转 字节数组
	 * @param num
	 * @param data
	 * @param start
	 * @param end
	 */
	private static void shortToByteArray(short num, byte[] data, int start, int end) {
		for (int i = (end - 1); i >= start; i--) {
			data[i] = (byte) (num >>> ((i - start) * 8));
		}
	}
	
	/**
	 * 浮点型 转 字节数组
	 * @param num
	 * @param data
	 * @param start
	 * @param end
	 */
	private static void doubleToByteArray(double num, byte[] data, int start, int end) {
		// Stores the IEEE 754 bit pattern of the double in the same byte order.
		longToByteArray(Double.doubleToLongBits(num), data, start, end);
	}

	/**
	 * 计算MD5
	 * 
	 * @param data
	 * @return
	 */
	private static byte[] MD5Encrypt(String data) {
		byte[] md5 = new byte[16];
		try {
			// The algorithm and charset names are rebuilt at run time by restorData; if either
			// lookup fails, the method returns 16 zero bytes.
			MessageDigest md = MessageDigest.getInstance(
					restorData(DongleInfo.MD5_data, DongleInfo.MD5_key));
			md.update(data.getBytes(restorData(DongleInfo.UTF8_data, DongleInfo.UTF8_key)));
			md5 = md.digest();
		} catch (Exception e) {
			// 什么也不做
		}
		return md5;
	}

	/**
	 * 字节 转字符串
	 * @param data
	 * @return
	 */
	@SuppressWarnings("unused")
	private static String byte2hex(byte[] data) { // 二进制转16进制字符串
		StringBuilder hs = new StringBuilder();
		String stmp = "";
		for (int n = 0; n < data.length; n++) {
			// Each byte is masked to 0-255 and zero-padded to two hex digits, e.g. 0x0A becomes
			// "0A".
			stmp = (Integer.toHexString(data[n] & 0XFF));
			if (stmp.length() == 1) {
				hs.append("0").append(stmp);
			} else {
				hs.append(stmp);
			}
		}
		return hs.toString().toUpperCase();
	}

	/**
	 * 字符串 转字节
	 * 
	 * @param hex
	 * @return
	 */
	@SuppressWarnings("unused")
	private static byte[] hex2byte(String hex) { // 16进制字符串转二进制
		byte[] retArray = new byte[hex.length() / 2 + ((hex.length() % 2 > 0) ? 1 : 0)];
		for (int i = 0, j = retArray.length; i < j; i++) {
			try {
				// When the length is odd, the final substring runs past the end and throws; the
				// exception is swallowed and that byte stays 0.
				retArray[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
			} catch (Exception e) {
				// 什么都不做
			}
		}
		return retArray;
	}

	/**
	 * DES3 加密
	 * @param data
	 * @param key
	 * @return
	 */
	private static byte[] DES3Encrypt(byte[] data, byte[] key) {
		byte[] retdata = null;
		try {
			byte [] key24 = new byte[24];
			// Expands a 16-byte key to 24 bytes by repeating its first 8 bytes as the third part
			// (K1, K2, K1); key needs at least 16 bytes.
			System.arraycopy(key, 0, key24, 0, 16);
			System.arraycopy(key, 0, key24, 16, 8);

			DESedeKeySpec dks = new DESedeKeySpec(key24);
			SecretKeyFactory keyFactory = SecretKeyFactory
					.getInstance(restorData(DongleInfo.DESede_data,DongleInfo.DESede_key));
			SecretKey securekey = keyFactory.generateSecret(dks);
			Cipher cipher = Cipher.getInstance(
					restorData(DongleInfo.ECB_data, DongleInfo.ECB_key));
			cipher.init(Cipher.ENCRYPT_MODE, securekey, new SecureRandom());
			// Any exception is swallowed, and the method then returns null.
			retdata = cipher.doFinal(data);
		} catch (Exception e) {
			// 什么也不做
		}
		return retdata;
	}

	/**
	 * DES3 解密
	 * @param data
	 * @param key
	 * @return
	 */
	private static byte[] DES3Decrypt(byte[] data, byte[] key) {
		byte[] retdata = null;
		try {
			byte[] key24 = new byte[24];	// DES3 主密钥长度为 16 + 8 = 24 字节
			System.arraycopy(key, 0, key24, 0, 16);
			System.arraycopy(key, 0, key24, 16, 8);

			DESedeKeySpec dks = new DESedeKeySpec(key24);
			SecretKeyFactory keyFactory = SecretKeyFactory
					.getInstance(restorData(DongleInfo.DESede_data,DongleInfo.DESede_key));
			SecretKey securekey = keyFactory.generateSecret(dks);
			Cipher cipher = Cipher.getInstance(
					restorData(DongleInfo.ECB_data, DongleInfo.ECB_key));
			cipher.init(Cipher.DECRYPT_MODE, securekey, new SecureRandom());
			// Mirrors DES3Encrypt in DECRYPT_MODE; any failure likewise yields null.
			retdata = cipher.doFinal(data);
		} catch (Exception e) {
			// 什么也不做
		}
		
		return retdata;
	}

	/**
	 * Rebuilds a string by scattering: data[i] is placed at index key[i] of a space-filled buffer
	 * the size of data, then trimmed; e.g. data {'b','a'} with key {1,0} gives "ab".
	 */
	public static String restorData(byte[] data, byte[] key) {
		byte[] newdata = new byte[data.length];
		Arrays.fill(newdata, (byte) 0x20);
		for (int i = 0; i < key.length; i++) {
			if ((key[i] & 0x80) < 128) {
				newdata[(int) key[i]] = data[i];
			}
		}
		return new String(newdata).trim();
	}

	/**
	 * True only when both lengths match and every byte matches; stops at the first difference.
	 */
	private static boolean arraycmp(byte[] first, byte[] second){
		boolean flag = true;
		if (first.length == second.length){
			for (int i = 0; i < first.length; i++) {
				if (first[i] != second[i]){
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
