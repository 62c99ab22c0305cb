/*
 * Talks to a hardware key through a singleton wrapper. getDongle lists the attached keys and opens
 * each in turn, keeping the first one that passes four checks: its file 1 matches the expected
 * content, its PIN verifies, on-key program 61800 returns the value computed locally with
 * DES3Encrypt, and timeInit succeeds. The open key's id is kept in the shared static handle, so
 * every other check and data method assumes getDongle has succeeded first; closeDongle resets it
 * to 0. Each on-key call reads its answer back from the buffer passed to runExeFile, and the
 * result is judged against a local DES3Encrypt or DES3Decrypt of the input.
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

public class MyDongle7 {
	private static DongleWrapper dongle = DongleWrapper.getInstance();
	/**
	 * One-element array so dongle.open can write the handle into it; a value above 0 means a key
	 * is currently open.
	 */
	protected static int[] handle = new int[1];
	
	/**查找并打开匹配的加密锁，校验PIN码和锁内程序后初始化时间*/
	protected static boolean getDongle(){
		// A key stays open across calls, so repeated calls skip the scan.
		if(handle[0] > 0) return true;
		boolean flag = false;
		byte[] dongleInfo = new byte[1024];
		int[] count = new int[1];
		int errcode = 0;
		// list reports the number of attached keys in count[0]; each one is then tried by index.
		errcode = dongle.list(dongleInfo,count);
		if(errcode == 0){
			for(int i = 0; i < count[0]; i++){
				// open overwrites handle[0], so after a failed candidate the next index replaces
				// it.
				errcode = dongle.open(handle, i);
				if(errcode == 0){
					byte[] data001 = new byte[128];
					errcode = dongle.readFile(handle[0], 1, 0, data001, 128);
					if(errcode == 0){
						// trim strips trailing NUL padding as well as spaces, so the 128-byte read
						// can equal a shorter constant.
						if(new String(data001).trim().equals(new String(DongleInfo.DATA_0001).trim())){
							String strPin = new String(DongleInfo.DATA_8A1D);
							int[] nRemain = new int[1];
							errcode = dongle.verifyPIN(handle[0], 0, strPin, nRemain);
							if(errcode == 0){
								byte[] vData = new byte[128];
								// The constant goes at the start of a zeroed 128-byte buffer
								// before encryption.
								System.arraycopy(DongleInfo.DATA_0001, 0, vData, 0, DongleInfo.DATA_0001.length);
								vData = DES3Encrypt(vData, DongleInfo.KEY_F168);
								// Cloned before the call because the key writes its output into
								// vData; the clone is encrypted again to build the expected value.
								byte[] inputData = vData.clone();
								int inOutLen = vData.length;
								int[] maincode = new int[1];
								errcode = dongle.runExeFile(handle[0], 61800, vData, inOutLen, maincode);
								// The key passes only if its output equals the constant encrypted
								// twice with KEY_F168.
								if(errcode ==0 && maincode[0] == 0 && arraycmp(vData, DES3Encrypt(inputData, DongleInfo.KEY_F168))){
									// A key that passes every other check is still closed if
									// timeInit fails, and the scan moves on to the next index.
									if(timeInit()){
										flag = true;
										break;
									}else{
										closeDongle(handle[0]);
									}
								}else{
									closeDongle(handle[0]);
								}
							}else{
								closeDongle(handle[0]);
							}
						}else{
							closeDongle(handle[0]);
						}
					}else{
						closeDongle(handle[0]);
					}
				}
			}
		}
		// Stays false when listing fails or no key passes every check.
		return flag;
	}
	
	/**开始时间初始化：把开始时间和当前时间发送给加密锁，并校验返回结果*/
	private static boolean timeInit(){
		boolean flag = false;
		int errcode = 0;
		byte[] vData = new byte[16];
		// Bytes 0–7 hold START_TIME and bytes 8–15 the current milliseconds, each written low byte
		// first.
		longToByteArray(DongleInfo.START_TIME,vData,0,8);
		longToByteArray(System.currentTimeMillis(),vData,8,16);
		vData = DES3Encrypt(vData, DongleInfo.KEY_1FFF);
		byte[] inputData = vData.clone();
		int inOutLen = vData.length;
		int[] maincode = new int[1];
		// As in getDongle, the expected output is the already encrypted buffer encrypted once
		// more.
		errcode = dongle.runExeFile(handle[0], 8176, vData, inOutLen, maincode);
		int i = maincode[0];
		if(errcode ==0 && maincode[0] == 0
				&& 	arraycmp(vData, DES3Encrypt(inputData, DongleInfo.KEY_1FFF))){
			return true;
		}
		return flag;
	}
	
	/**加密锁内部时间检查*/
	protected static boolean timeCheck() {
		boolean flag = false;
		int errcode = 0;
		byte[] vData = new byte[16];
		longToByteArray(DongleInfo.START_TIME,vData,0,8);
		longToByteArray(System.currentTimeMillis(),vData,8,16);
		// Here the clone is taken before encryption, so inputData holds the plain 16 bytes.
		byte[] inputData = vData.clone();
		vData = DES3Encrypt(vData, DongleInfo.KEY_1FFF);
		int inOutLen = vData.length;
		int[] maincode = new int[1];
		// errcode is not assigned from this call, so only maincode and the buffer comparison
		// decide the result.
		dongle.runExeFile(handle[0], 8191, vData, inOutLen, maincode);
		int i = maincode[0];
		if(errcode ==0 && maincode[0] == 0
				&& arraycmp(vData, DES3Decrypt(inputData, DongleInfo.KEY_1FFF))){
			return true;
		}
		return flag;
	}
	
	/**时钟校正：把电脑当前时间发送给加密锁*/
	protected static boolean timeFix() {
		boolean flag = false;
		int errcode = 0;
		byte[] vData = new byte[16];
		// Only bytes 0–7 carry the current time; bytes 8–15 stay zero.
		longToByteArray(System.currentTimeMillis(),vData,0,8);
		byte[] inputData = vData.clone();
		vData = DES3Encrypt(vData, DongleInfo.KEY_F999);
		int inOutLen = vData.length;
		inOutLen = vData.length;
		int[] maincode = new int[1];
		errcode = dongle.runExeFile(handle[0], 63897, vData, inOutLen, maincode);
		int i = maincode[0];
		if(errcode ==0 && maincode[0] == 0
				&& arraycmp(vData, DES3Decrypt(inputData, DongleInfo.KEY_F999))){
			return true;
		}
		return flag;
	}
	
	/**随机数验证：锁内程序的结果须与本地DES3加密结果一致*/
	protected static boolean randomCheck() {
		boolean flag = false;
		int errcode = 0;
		// A 16-byte digest of the current milliseconds serves as a fresh challenge on each call.
		byte[] vData = MD5Encrypt(String.valueOf(System.currentTimeMillis()));
		byte[] inputData =  vData.clone();
		int inOutLen = vData.length;
		inOutLen = vData.length;
		int[] maincode = new int[1];
		errcode = dongle.runExeFile(handle[0], 43981, vData, inOutLen, maincode);
		int i = maincode[0];
		if(errcode ==0 && maincode[0] == 0
				&& arraycmp(vData, DES3Encrypt(inputData, DongleInfo.KEY_ABCD))){
			return true;
		}
		return flag;
	}
	
	/**读函数, 读出锁内部由pos[1]指定位置的内容，失败时返回空数组*/
	protected static byte[] getData(byte[] pos) {
		// Only pos[1] is used; any other length returns an empty array.
		if(pos != null && pos.length == 2){
			byte[] value = new byte[0];
			int errcode = 0;
				// 288 bytes, which is 32 groups of 9 bytes.
				byte[] vData = new byte[16*18];
			byte[] md51 = MD5Encrypt(System.currentTimeMillis()+"");
			byte[] md52 = MD5Encrypt(System.nanoTime()+"");
			System.arraycopy(md51, 0, vData, 0, 16);
			System.arraycopy(md52, 0, vData, 16, 16);
			// The requested position is placed at byte 6, inside the random prefix.
			vData[6]=pos[1];
			int inOutLen = vData.length;
			int[] maincode = new int[1];
			errcode = dongle.runExeFile(handle[0], 56026, vData, inOutLen, maincode);
			int i = maincode[0];
			if(errcode ==0 && maincode[0] == 0){
				byte[] retdata = vData;
				retdata = DES3Decrypt(retdata, DongleInfo.KEY_DADA);
				// 32 groups of 8 kept bytes give 256 bytes. For example, group 31 is read from
				// offsets 279–286, and the ninth byte of every group is dropped.
				value = new byte[256];
				// 每9字节一组，取前8字节
				for ( int j = 0 ; j < 32 ;j++ ) {
					System.arraycopy(retdata, j*9, value, j*8, 8);
				}
			}
			// Empty when the key call fails.
			return value;
		}else{
			return new byte[0];
		}
	}
	
	/**读函数, 以utf-8编码返回读取的内容*/
	protected static String getDataString(byte[] pos) {
		byte[] value = getData(pos);
		if(value != null){
			try{
				// trim removes trailing NUL bytes left in the fixed 256-byte result.
				return new String(value,"utf-8").trim();
			}catch(UnsupportedEncodingException e){}
		}
		return "";
	}
	
	/**数据加密：通过加密锁加密数据，锁内处理失败时返回原数据*/
	protected static byte[] encodeData(byte[] type, byte[] data) {
		if(type != null && data != null){
		if(data.length == 0) return new byte[0];
		// type[1] of 0 or above 32 yields an empty array.
		if(type[1] == 0 || type[1] > 32) return new byte[0];
		int errcode = 0;
		byte[] retdata = new byte[0];
		// Pads to a multiple of 16 with bytes equal to the pad count. For example, 20 bytes gets
		// 12 bytes of value 12 (32 in total); an exact multiple gets no padding.
		int pad = data.length%16;
		if(pad > 0) pad = 16 - pad;
		byte[] idata = new byte[data.length+pad];
		System.arraycopy(data, 0, idata, 0, data.length);
		for(byte i=0;i<pad;i++) idata[i+data.length] = (byte)pad;
		idata = DES3Encrypt(idata, DongleInfo.KEY_F800);
		// A 16-byte header precedes the data: a digest of the time, then bytes 8–9 and byte 10
		// overwritten below.
		byte[] vData = new byte[idata.length + 16];
		byte[] md5 = MD5Encrypt(String.valueOf(System.currentTimeMillis()));
		System.arraycopy(md5, 0, vData, 0, md5.length);
		// Total length, low byte first. For example, 40 encrypted bytes give 56, so byte 8 is 0x38
		// and byte 9 is 0x00.
		intToByteArray(vData.length, vData, 8,10);
		vData[10] = type[1];
		System.arraycopy(idata, 0, vData, 16, idata.length);
		int[] maincode = new int[1];
		int inOutLen = vData.length;
		errcode = dongle.runExeFile(handle[0], 63488, vData, inOutLen, maincode);
		if(errcode ==0 && maincode[0] == 0){
			byte[] tdata = vData;
			retdata = new byte[tdata.length - 16];
			// The 16-byte header is dropped from the key's output.
			System.arraycopy(tdata, 16, retdata, 0, retdata.length);
		}else{
			// On failure the caller gets its own input array back.
			retdata = data;
		}
		return retdata;
		}else{
			return new byte[0];
		}
	}
	
	/**数据解密：通过加密锁解密数据并去除填充，锁内处理失败时返回原数据*/
	protected static byte[] decodeData(byte[] type, byte[] data) {
		if(type != null && data != null){
		if(data.length == 0) return new byte[0];
		// Unlike encodeData, type must have exactly 2 bytes and type[1] must lie from 1 to 5.
		if(type.length != 2 || type[1] == 0 || type[1] > 5) return new byte[0];
		int errcode = 0;
		byte[] retdata = new byte[0];
		int pad = data.length%16;
		if(pad > 0) pad = 16 - pad;
		byte[] idata = new byte[data.length+pad];
		System.arraycopy(data, 0, idata, 0, data.length);
		for(byte i=0;i<pad;i++) idata[i+data.length] = (byte)pad;
		idata = DES3Encrypt(idata, DongleInfo.KEY_F800);
		byte[] vData = new byte[idata.length + 16];
		byte[] md5 = MD5Encrypt(String.valueOf(System.currentTimeMillis()));
		System.arraycopy(md5, 0, vData, 0, md5.length);
		intToByteArray(vData.length, vData, 8,10);
		vData[10] = type[1];
		System.arraycopy(idata, 0, vData, 16, idata.length);
		int[] maincode = new int[1];
		int inOutLen = vData.length;
		// Same framing as encodeData, but run by program 63489.
		errcode = dongle.runExeFile(handle[0], 63489, vData, inOutLen, maincode);
		if(errcode ==0 && maincode[0] == 0){
			byte[] tdata = vData;
			byte[] rdata = new byte[tdata.length - 16];
			System.arraycopy(tdata, 16, rdata, 0, rdata.length);
			// The last byte is read as the pad count. For example, a tail of 4,4,4,4 gives chkNum
			// 4; the loop compares three neighbouring pairs and then 4 bytes are removed.
			int chkNum = rdata[rdata.length-1];
			boolean chkFlag = false;
			if(chkNum < 16){
				chkFlag = true;
				for (int i = 1; i < chkNum; i++) {
					if(rdata[rdata.length-i] != rdata[rdata.length-i-1])
						chkFlag = false;
				}
			}
			if(chkFlag){
				retdata = new byte[rdata.length - chkNum];
				System.arraycopy(rdata, 0, retdata, 0, retdata.length);
			}else{
				// If the tail does not look like padding, the whole decrypted body is returned.
				retdata = rdata;
			}
		}else{
			retdata = data;
		}
		return retdata;
		}else{
			return new byte[0];
		}
	}

	/**关闭加密锁*/
	protected static boolean closeDongle(int hand){
		int nRet = dongle.close(hand);
		// The handle is reset even when close fails, so the next getDongle scans again.
		handle[0] = 0;
		if(nRet == 0) return true;
		return false;
	}
	
	/**
	 * Writes the lowest byte at start. For example, 0x1234 into positions 8 to 10 gives
	 * data[8]=0x34 and data[9]=0x12.
	 */
	private static void intToByteArray(int num,byte[] data,int start,int end){
		for (int i=end-1;i>=start;i--) {
			data[i] = (byte) (num >>> (i - start) * 8);
		}
	}
	
	private static void longToByteArray(long num,byte[] data,int start,int end){
		for (int i=end-1;i>=start;i--) {
			data[i] = (byte) (num >>> (i - start) * 8);
		}
	}
	private static void shortToByteArray(short num,byte[] data,int start,int end){
		for (int i=end-1;i>=start;i--) {
			data[i] = (byte) (num >>> (i - start) * 8);
		}
	}
	private static void doubleToByteArray(double num,byte[] data,int start,int end){
		// Stores the IEEE bit pattern of the double using the same low-byte-first layout.
		longToByteArray(Double.doubleToLongBits(num),data,start,end);
	}
	
	private static byte[] MD5Encrypt(String data){
		byte[] md5 = new byte[16];
		try{
			// The digest algorithm and the charset names are rebuilt by restorData; any exception
			// leaves the 16 zero bytes.
			MessageDigest md = MessageDigest.getInstance(restorData(DongleInfo.MD5_data,DongleInfo.MD5_key));
			md.update(data.getBytes(restorData(DongleInfo.UTF8_data,DongleInfo.UTF8_key)));
			md5 = md.digest();
		}catch(Exception e){}
		return md5;
	}
	
	private static String byte2hex(byte[] data){
		StringBuilder hs = new StringBuilder();
		String stmp = "";
		for (int n = 0; n < data.length; n++) {  
			// Masking with 0xFF gives 0–255, and single digits are zero-padded, so 0x0A becomes
			// "0A".
			stmp = (Integer.toHexString(data[n] & 0XFF));
			if (stmp.length() == 1)  
				hs.append("0").append(stmp);  
			else {  
				hs.append(stmp);  
			}  
		} 
		return hs.toString().toUpperCase();		
	}
	
	private static byte[] hex2byte(String hex){
		// With an odd length the last substring call throws, and that byte stays 0.
		int len = hex.length()/2 + (hex.length()%2>0?1:0);
		byte[] retArray = new byte[len];
		for (int i=0;i<len;i++){
			try{
				retArray[i]=(byte)Integer.parseInt(hex.substring(i*2,i*2+2), 16);
			}catch(Exception e){}
		}
		return retArray;
	}
	
	private static byte[] DES3Encrypt(byte[] data,byte[] key){
		byte[] retdata = null;
		try{
			byte[] key24 = new byte[24];
			// Builds a 24-byte key from bytes 0–15 of key followed by bytes 0–7 again, so the
			// first and third 8-byte parts are equal; key must have at least 16 bytes.
			System.arraycopy(key, 0, key24, 0, 16);
			System.arraycopy(key, 0, key24, 16, 8);
			DESedeKeySpec dks = new DESedeKeySpec(key24);
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(restorData(DongleInfo.DESede_data,DongleInfo.DESede_key));
			SecretKey securekey = keyFactory.generateSecret(dks);
			Cipher cipher = Cipher.getInstance(restorData(DongleInfo.ECB_data,DongleInfo.ECB_key));
			cipher.init(Cipher.ENCRYPT_MODE, securekey,new SecureRandom());
			retdata = cipher.doFinal(data);
		}catch(Exception e){}
		return retdata;
	}	
	
	private static byte[] DES3Decrypt(byte[] data,byte[] key){
		byte[] retdata = null;
		try{
			byte[] key24 = new byte[24];
			System.arraycopy(key, 0, key24, 0, 16);
			System.arraycopy(key, 0, key24, 16, 8);
			DESedeKeySpec dks = new DESedeKeySpec(key24);
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(restorData(DongleInfo.DESede_data,DongleInfo.DESede_key));
			SecretKey securekey = keyFactory.generateSecret(dks);
			Cipher cipher = Cipher.getInstance(restorData(DongleInfo.ECB_data,DongleInfo.ECB_key));
			cipher.init(Cipher.DECRYPT_MODE, securekey,new SecureRandom());
			retdata = cipher.doFinal(data);
		}catch(Exception e){}
		return retdata;
	}
	
	public static String restorData(byte[] data,byte[] key) {
		byte[] newdata = new byte[data.length];
		Arrays.fill(newdata, (byte)' ');
		for(int i=0;i<key.length; i++){
			// The mask is 0 or 128, so only non-negative key bytes are used; each places data[i]
			// at position key[i], and unfilled positions stay spaces that trim removes.
			if((key[i]&0x80) < 128){
				newdata[key[i]] = data[i];
			}
		}
		return new String(newdata).trim();
	}
	private static boolean arraycmp(byte[] first,byte[] second){
		boolean flag = true;
		// Arrays of different lengths are never equal.
		if(first.length == second.length){
			for(int i=0;i<first.length;i++){
				if(first[i]!=second[i]) {
					flag = false;
					break;
				}
			}
		}else{
			flag = false;
		}
		return flag;
	}
}
