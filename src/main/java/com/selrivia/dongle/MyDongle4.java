/*
 * Talks to a hardware dongle through a shared DongleWrapper instance. getDongle scans the attached
 * devices, opens each in turn, and accepts the first whose file 1 matches DongleInfo.DATA_0001,
 * whose PIN verifies, and which answers an encrypted challenge and the start-time exchange. The
 * accepted device's handle stays in the static handle array, and every other protected method
 * talks to the device through it, so getDongle must succeed first. The check methods send a buffer
 * to runExeFile, which rewrites it in place. They pass only when both return codes are zero and
 * the rewritten bytes match a value computed locally with triple DES under a DongleInfo key.
 * closeDongle releases the device and clears the handle, so the next getDongle scans again.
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

public class MyDongle4 {
	
	private static DongleWrapper dongle = DongleWrapper.getInstance();
	/**
	 * Single-slot array so dongle.open can write the opened handle back; a value above zero means
	 * a device is already accepted, and closeDongle resets it to 0.
	 */
	protected static int handle[] = new int[1];
	
	protected static boolean getDongle() {

		int i, rRet = 0;
		boolean flag = false;

		// Reuses an already accepted device without touching the hardware again.
		if(handle[0] > 0) {
			return true;
		}
		
		byte sysData[] = new byte[1024];
        int uiLen[] = new int[1];
		// list fills uiLen[0], which the loop below treats as the number of device indexes to try.
		rRet = dongle.list(sysData, uiLen);
		
		if (rRet == 0){
			
			for (i = 0; i < uiLen[0]; i++) {
				
				// open overwrites handle[0]; a device that fails to open is skipped with no close
				// call.
				rRet = dongle.open(handle, i);
				if (rRet == 0){
					byte[] readData = new byte[128];
					rRet = dongle.readFile(handle[0], 1, 0, readData, 128);
					if (rRet == 0) {
						// Both sides are trimmed, so the trailing zero bytes of the 128-byte read
						// buffer do not spoil the match.
						if (new String(readData).trim().equals(new String(DongleInfo.DATA_0001).trim())) {
							String strPin = new String(DongleInfo.DATA_8A1D);
				            int v[] = new int[1];
							rRet = dongle.verifyPIN(handle[0], 0, strPin, v);
							if(rRet == 0) {
								byte[] iData = new byte[128];
						    	// DATA_0001 is copied into a zero-filled 128-byte buffer, so the
						    	// challenge is 128 bytes before encryption.
						    	System.arraycopy(DongleInfo.DATA_0001, 0, iData, 0, DongleInfo.DATA_0001.length);
						    	iData = DES3Encrypt(iData,DongleInfo.KEY_F168);
						    	// oData keeps the encrypted challenge as sent, because runExeFile
						    	// overwrites iData with the device's answer; that answer must
						    	// equal the challenge encrypted once more under KEY_F168.
						    	byte[] oData = iData.clone();
						    	int uiInOutLen = iData.length;
						    	int[] puiMainCode = new int[1];
						    	rRet = dongle.runExeFile(handle[0], 0xF168, iData, uiInOutLen, puiMainCode);
						    	if(rRet == 0 && 
						    			puiMainCode[0] == 0 && 
						    			arraycmp(iData, DES3Encrypt(oData,DongleInfo.KEY_F168))) {
						    		// The handle stays open only when the time exchange also
						    		// passes; each failure branch closes it, which resets
						    		// handle[0] to 0, and the loop moves on to the next index.
						    		if(timeInit()){
						    			return true;
						    		}else{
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
		// flag is never set to true, so reaching here means no device was accepted.
		return flag;
	}
	 
	/**
	 * Sends START_TIME in bytes 0-7 and the current clock in bytes 8-15, both low byte first,
	 * encrypted under KEY_1FFF to function 0x1FF0; it passes when the device returns that
	 * ciphertext encrypted once more under the same key.
	 */
	private static boolean timeInit() {

		boolean flag = false;
		int rRet = 0;

		byte[] iData = new byte[16];
		longToByteArray(DongleInfo.START_TIME,iData,0,8);
    	longToByteArray(System.currentTimeMillis(),iData,8,16);
    	iData = DES3Encrypt(iData,DongleInfo.KEY_1FFF);
    	byte[] oData = iData.clone();
    	int uiInOutLen = iData.length;
    	int[] puiMainCode = new int[1];
    	rRet = dongle.runExeFile(handle[0], 0x1FF0, iData, uiInOutLen, puiMainCode);
    	int r = puiMainCode[0];
		if(rRet == 0 && 
    			puiMainCode[0] == 0 && 
    			arraycmp(iData, DES3Encrypt(oData,DongleInfo.KEY_1FFF))) {
			flag = true;
    	}
    	return flag;
	}
	
	/**
	 * Uses the same 16-byte layout as timeInit but calls function 0x1FFF; oData keeps the plain
	 * bytes, and the reply must equal their decryption under KEY_1FFF.
	 */
	protected static boolean timeCheck() { 
		boolean flag = false;
		int rRet = 0;

		byte[] iData = new byte[16];
    	longToByteArray(DongleInfo.START_TIME,iData,0,8);
    	longToByteArray(System.currentTimeMillis(),iData,8,16);
    	byte[] oData = iData.clone();
    	iData = DES3Encrypt(iData,DongleInfo.KEY_1FFF);
    	int uiInOutLen = iData.length;
    	int[] puiMainCode = new int[1];
    	dongle.runExeFile(handle[0], 0x1FFF, iData, uiInOutLen, puiMainCode);
    	int r = puiMainCode[0];
    	if(rRet == 0 && 
    			puiMainCode[0] == 0 && 
    			arraycmp(iData, DES3Decrypt(oData,DongleInfo.KEY_1FFF))) {
			flag = true;
    	}
    	return flag;
	}
	
	/**
	 * Sends only the current clock in bytes 0-7, with bytes 8-15 left zero, encrypted under
	 * KEY_F999; the reply must equal the plain 16 bytes decrypted under the same key.
	 */
	protected static boolean timeFix() {
		boolean flag = false;
		int rRet = 0;

		byte[] iData = new byte[16];
    	longToByteArray(System.currentTimeMillis(),iData,0,8);
    	byte[] oData = iData.clone();
    	iData = DES3Encrypt(iData,DongleInfo.KEY_F999);
    	int uiInOutLen = iData.length;
    	uiInOutLen = iData.length;
    	int[] puiMainCode = new int[1];
    	rRet = dongle.runExeFile(handle[0], 0xF999, iData, uiInOutLen, puiMainCode);
    	int r = puiMainCode[0];
    	if(rRet == 0 && 
    			puiMainCode[0] == 0 && 
    			arraycmp(iData, DES3Decrypt(oData,DongleInfo.KEY_F999))) {
			flag = true;
    	}
    	return flag;
	}
	
	/**
	 * Sends 16 fresh random bytes unencrypted to function 0xABCD, so each call uses a new
	 * challenge; the device must return their encryption under KEY_ABCD.
	 */
	protected static boolean randomCheck() {
		boolean flag = false;
		int rRet = 0;

		byte[] iData = randomBytes(16);
		byte[] oData = iData.clone();
    	int uiInOutLen = iData.length;
    	uiInOutLen = iData.length;
    	int[] puiMainCode = new int[1];
    	rRet = dongle.runExeFile(handle[0], 0xABCD, iData, uiInOutLen, puiMainCode);
    	int r = puiMainCode[0];
    	if(rRet == 0 && 
    			puiMainCode[0] == 0 && 
    			arraycmp(iData, DES3Encrypt(oData,DongleInfo.KEY_ABCD))) {
			flag = true;
    	}
    	return flag;
	}

	/**
	 * type must be exactly two bytes, but only type[1] is sent, at byte 6 of the 288-byte buffer
	 * whose first 32 bytes are random. On any device error the result is an empty array, not null.
	 */
	protected static byte[] getData(byte[] type){
		if(type == null || type.length != 2) return new byte[0];

		byte[] value = new byte[0];
		int rRet = 0;

		byte[] iData = new byte[288];
    	
    	byte[] md51 = randomBytes(16);
    	byte[] md52 = randomBytes(16);
    	System.arraycopy(md51,0,iData,0,16);
    	System.arraycopy(md52,0,iData,16,16);
    	iData[6] = type[1];
    	
    	int uiInOutLen = iData.length;
    	int[] puiMainCode = new int[1];
    	rRet = dongle.runExeFile(handle[0], 0xDADA, iData, uiInOutLen, puiMainCode);
    	int r = puiMainCode[0];
    	if(rRet == 0 && 
    			puiMainCode[0] == 0) {
    		byte[] retdata = iData;
    	    // The reply is decrypted under KEY_DADA before the 9-byte blocks are unpacked; for
    	    // example block 3 spans bytes 27-35, and its first eight bytes land at 24-31 of the
    	    // result.
    	    retdata = DES3Decrypt(retdata, DongleInfo.KEY_DADA);
    	    value = new byte[256];
    	    // the result holds 32 blocks of 9 bytes; keep the first 8 bytes of each
    	    for(int i=0;i<32;i++){
    	    	System.arraycopy(retdata,i*9,value,i*8,8);
    	    }
    	    return value;
		}
    	return value;
	}
	
	/**
	 * Decodes the 256 bytes as UTF-8 and trims, so zero bytes and spaces at either end are
	 * dropped; an encoding failure gives an empty string.
	 */
	protected static String getDataString(byte[] type){
		byte[] value = getData(type);
		if(value != null){
			try {
				return new String(value,"utf-8").trim();
			} catch (UnsupportedEncodingException e) {
				return "";
			}
		}else{
			return "";
		}
	}
	
	/**
	 * Accepts type[1] from 1 to 32. The payload is padded to a multiple of 16, encrypted under
	 * KEY_F800 and placed after a 16-byte header; function 0xF800 rewrites the buffer, and the
	 * result is everything after the header. If the device call fails, the original data comes
	 * back unchanged.
	 */
	protected static byte[] encodeData(byte[] type, byte[] data){
		if(type == null || data == null) return new byte[0];
		if(data.length == 0) return new byte[0];
		if(type[1] == 0 || type[1] > 32) return new byte[0];

		int rRet = 0;
		byte[] retdata = new byte[0];
		
		// Each pad byte holds the pad count: 20 bytes gives 20 % 16 = 4, so twelve bytes of value
		// 12 make 32; 32 bytes gets no padding.
		int pad = data.length % 16;
		if(pad > 0) pad = 16 - pad;
		byte[] idata = new byte[data.length + pad];
		System.arraycopy(data, 0, idata, 0, data.length);
		for(byte i=0;i<pad;i++)
			idata[i + data.length] = (byte)pad;

		idata = DES3Encrypt(idata,(DongleInfo.KEY_F800));
		byte[] iData = new byte[idata.length + 16];
		
		// The header starts with a digest of the current time in milliseconds. Bytes 8-9 are then
		// overwritten with the total buffer length, low byte first, and byte 10 with the type.
		byte[] md5 = MD5Encrypt(String.valueOf(System.currentTimeMillis()));
		System.arraycopy(md5, 0, iData, 0, md5.length);
		intToByteArray(iData.length, iData, 8, 10);
		iData[10] = type[1];
		System.arraycopy(idata, 0, iData, 16, idata.length);
	
		int[] puiMainCode = new int[1];
    	int uiInOutLen = iData.length;
    	rRet = dongle.runExeFile(handle[0], 0xF800, iData, uiInOutLen, puiMainCode);
    	
    	if(rRet == 0 && 
    			puiMainCode[0] == 0) {
    		byte[] tdata = iData;
    		retdata = new byte[tdata.length - 16];
        	System.arraycopy(tdata, 16, retdata, 0, retdata.length);
		} else {
			retdata = data;
		}
    	return retdata;
	}

	/**
	 * Builds the same request as encodeData, with type limited to two bytes and type[1] from 1 to
	 * 5, but calls function 0xF801 and removes trailing padding from the reply.
	 */
	protected static byte[] decodeData(byte[] type, byte[] data){
		if(type == null || data == null) return new byte[0];
		if(data.length == 0) return new byte[0];
		if(type.length != 2 || type[1] == 0 || type[1] > 5) return new byte[0];

		int rRet = 0;
		byte[] retdata = new byte[0];
		
		int pad = data.length % 16;
		if(pad > 0) pad = 16 - pad;
		byte[] idata = new byte[data.length + pad];
		System.arraycopy(data, 0, idata, 0, data.length);
		for(byte i=0;i<pad;i++)
			idata[i + data.length] = (byte)pad;

		idata = DES3Encrypt(idata,(DongleInfo.KEY_F800));
		byte[] iData = new byte[idata.length + 16];
		
		byte[] md5 = MD5Encrypt(String.valueOf(System.currentTimeMillis()));
		System.arraycopy(md5, 0, iData, 0, md5.length);
		intToByteArray(iData.length, iData, 8, 10);
		iData[10] = type[1];
		System.arraycopy(idata, 0, iData, 16, idata.length);
	
		int[] puiMainCode = new int[1];
    	int uiInOutLen = iData.length;
    	rRet = dongle.runExeFile(handle[0], 0xF801, iData, uiInOutLen, puiMainCode);
    	
    	if(rRet == 0 && 
    			puiMainCode[0] == 0) {
    		byte[] tdata = iData;
    		byte[] rdata = new byte[tdata.length - 16];
        	System.arraycopy(tdata, 16, rdata, 0, rdata.length);
        	// strip trailing padding bytes if they all carry the pad length
        	boolean chkFlag = false;
        	// A last byte from 0 to 15 counts as a pad length when the last chkNum bytes are all
        	// equal; a reply ending in twelve 0x0C bytes loses those twelve. A last byte of 0
        	// strips nothing, and a negative byte keeps the reply whole.
        	int chkNum = rdata[rdata.length - 1];
        	if(chkNum >= 0 && chkNum < 16) {
        		chkFlag = true;
        		for(int i=1;i<chkNum;i++) {
        			if(rdata[rdata.length - i]!= rdata[rdata.length - i - 1])
        				chkFlag = false;
        		}
        		
        	}
        	if(chkFlag == true) {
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
	 * Clears handle[0] even when close reports an error, so the next getDongle rescans; returns
	 * whether close returned 0.
	 */
	protected static boolean closeDongle(int hand){
		int nRet =dongle.close(hand);
		handle[0]=0;
		if(nRet==0){
			return true;
		}
		return false;
	}
 
	/**
	 * Writes num low byte first, from start up to end - 1; 0x0130 written into 8..10 gives data[8]
	 * = 0x30 and data[9] = 0x01.
	 */
	private static void intToByteArray(int num, byte[] data, int start, int end) {
		for (int ix = end - 1; ix >= start; --ix) {
			data[ix] = (byte) (num >>> (ix-start)*8);
		}
	}
	
    /**
     * Same low-byte-first layout as intToByteArray; a span of 8 holds the whole long, and a
     * shorter span keeps only its low bytes.
     */
    private static void longToByteArray(long num, byte[] data, int start, int end) {
	    for (int ix = end - 1; ix >= start; --ix) {
			data[ix] = (byte) (num >>> (ix-start)*8);
	    }
	}
	
    private static void shortToByteArray(short num, byte[] data, int start, int end) {
		for (int ix = end - 1; ix >= start; --ix) {
			data[ix] = (byte) (num >>> (ix-start)*8);
		}
	}
    
    /**
     * Stores the IEEE 754 bit pattern of num through longToByteArray.
     */
    private static void doubleToByteArray(double num, byte[] data, int start, int end){
    	   long l = Double.doubleToLongBits(num);
    	   longToByteArray(l, data,  start, end);
    }

		
    /**
     * The digest algorithm and charset names come from restorData; on any exception the caller
     * gets the freshly allocated 16-byte array instead.
     */
    private static byte[] MD5Encrypt(String data){
    	byte[] md5 = new byte[16];
		try {
			MessageDigest md = MessageDigest.getInstance(restorData(DongleInfo.MD5_data,DongleInfo.MD5_key));
			md.update(data.getBytes(restorData(DongleInfo.UTF8_data,DongleInfo.UTF8_key)));
			md5 = md.digest();
			return md5;
		} catch (Exception e) {
			return md5;
		}
    }
	
    private static byte[] randomBytes(int len){
    	byte[] b = new byte[len];
    	new SecureRandom().nextBytes(b);
    	return b;
    }

    /**
     * Two uppercase hex digits per byte; the & 0xFF stops negative bytes from producing
     * sign-extended digits.
     */
    private static String byte2hex(byte[] data){
        StringBuilder hs = new StringBuilder();
        String stmp = "";
        for (int n = 0; n < data.length; n++) {
            stmp = (Integer.toHexString(data[n] & 0XFF));
            if (stmp.length() == 1)
                hs.append("0").append(stmp);
            else
                hs.append(stmp);
        }
        return hs.toString().toUpperCase();
    }

    /**
     * An odd-length string gets one extra byte whose two-character substring runs past the end and
     * throws, so that byte stays 0; pairs that fail to parse also leave 0.
     */
    private static byte[] hex2byte(String hex){
		int len = (hex.length()/2)+( ( (hex.length()%2) > 0 ) ? 1 : 0 );
		byte[] retArray = new byte[len];
		for(int i=0;i<len;i++)
			try {
				retArray[i] = (byte)Integer.parseInt(hex.substring(i*2,i*2+2), 16);
			} catch (Exception e) {
				
			}
		return retArray;
    }
  

	/**
	 * Builds a 24-byte key from key bytes 0-15 followed by bytes 0-7 again, and rebuilds the
	 * algorithm and transformation names with restorData. Any exception, including a key shorter
	 * than 16 bytes, yields null.
	 */
	private static byte[] DES3Encrypt(byte[] data, byte[] key){
		byte[] retdata = null;
		try {
			byte[] key24 = new byte[24];
			System.arraycopy(key, 0, key24, 0, 16);
			System.arraycopy(key, 0, key24, 16, 8);
			DESedeKeySpec dks = new DESedeKeySpec(key24);
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(restorData(DongleInfo.DESede_data,DongleInfo.DESede_key));
			SecretKey securekey = keyFactory.generateSecret(dks);
			Cipher cipher = Cipher.getInstance(restorData(DongleInfo.ECB_data,DongleInfo.ECB_key)); 
			cipher.init(Cipher.ENCRYPT_MODE, securekey, new SecureRandom());
			retdata = cipher.doFinal(data);
			
		} catch (Exception e) {
			return retdata;
		}
		return retdata;
    }
  
    /**
     * Mirrors DES3Encrypt with the same 24-byte key expansion and the same null result on any
     * failure.
     */
    private static byte[] DES3Decrypt(byte[] data, byte[] key){
		byte[] retdata = null;
		try {
			byte[] key24 = new byte[24];
			System.arraycopy(key, 0, key24, 0, 16);
			System.arraycopy(key, 0, key24, 16, 8);
			DESedeKeySpec dks = new DESedeKeySpec(key24);
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(restorData(DongleInfo.DESede_data,DongleInfo.DESede_key));
			SecretKey securekey = keyFactory.generateSecret(dks);
			Cipher cipher = Cipher.getInstance(restorData(DongleInfo.ECB_data,DongleInfo.ECB_key));  
			cipher.init(Cipher.DECRYPT_MODE, securekey, new SecureRandom());
			retdata = cipher.doFinal(data);
			
		} catch (Exception e) {
			return retdata;
		}
		return retdata;
    }

	// rebuilds a string by placing each data byte at the position given by the matching key byte
	public static String restorData(byte[] data, byte[] key){
		// Positions that no key byte names stay spaces and are trimmed away; the mask test passes
		// only for key bytes without the high bit, so negative indexes are skipped.
		byte[] newdata = new byte[data.length];
		Arrays.fill(newdata, (byte)' ');
		for(int i=0;i<key.length;i++){
			if((key[i] & 0x80) < 128)
				newdata[key[i]] = data[i];
		}
		return new String(newdata).trim();
	}
	
    /**
     * True only for equal lengths and identical bytes; the loop stops at the first difference.
     */
    private static boolean arraycmp(byte[] a1, byte[] a2){
    	boolean flag = true;
    	if(a1.length == a2.length){
    		for(int i=0; i<a1.length; i++)
    			if(a1[i] != a2[i]){
    				flag = false;
    				break;
    			}
    	} else {
    		flag = false;
    	}
    	return flag;
    }
}
