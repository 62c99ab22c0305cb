/*
 * Drives a hardware dongle through the shared DongleWrapper instance. getDongle finds, opens and
 * authenticates a device, then stores its handle in the static handle array, which every other
 * method reuses, so those methods depend on getDongle having succeeded first. Each device call
 * passes a buffer to runExeFile, which overwrites it in place with the reply. A call counts as
 * successful only when errcode and maincode are zero, and for the checks only when the reply also
 * matches a Triple DES transform of the sent bytes computed locally. Algorithm and charset names
 * are rebuilt at runtime by restorData from DongleInfo tables.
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

public class MyDongle6 {
	
	/**
	 * Single wrapper instance shared by every static method here.
	 */
	private static DongleWrapper dongle = DongleWrapper.getInstance();
	
	/**
	 * One-element array so the wrapper's open call can write the handle back. getDongle treats a
	 * value above zero as an already-open device, and closeDongle resets it to 0.
	 */
	protected static int[] handle = new int[1];
	
	/**
	 * Returns true at once if a handle is already held. Otherwise it lists the devices and tries
	 * each index in turn, stopping at the first one that passes every step. Any failed step closes
	 * that device before moving on to the next index. Returns false if listing fails or no device
	 * passes.
	 */
	protected static boolean getDongle() { 
	   
		if(handle[0] > 0) return true;
		
		boolean flag = false;   
	   
	    // list fills this buffer with device info and count[0] with the number of devices found;
	    // only the count is used below.
	    byte[] dongleInfo = new byte[1024];
	    int[] count = new int[1];
	    int errcode = 0;
	    errcode = dongle.list(dongleInfo,count);
	    if (errcode != 0) return flag;
	    for (int i = 0; i < count[0]; i += 1)
	    {
	        // open writes the new handle into handle[0], replacing any earlier value.
	        errcode = dongle.open(handle,i);
	        if (errcode == 0)
	        {	
				byte[] data001 = new byte[128];
	            // Reads 128 bytes from file 1 at offset 0; after trimming, both it and
	            // DongleInfo.DATA_0001 must be equal as strings.
	            errcode = dongle.readFile(handle[0], 1, 0, data001,128);
	            if (errcode == 0) {	                    		                    	
	            	if (new String(data001).trim().equals(new String(DongleInfo.DATA_0001).trim())) {
	            		
	            		String strPin = new String(DongleInfo.DATA_8A1D);
	                    int[] nRemain = new int[1];
	                    // Verifies the PIN of type 0; nRemain receives the remaining attempt
	                    // count, which is not inspected here.
	                    errcode = dongle.verifyPIN(handle[0],0,strPin,nRemain);
	            		if (errcode == 0) {
	                        byte[] vData = new byte[128];
	                        // Places DATA_0001 at the start of a zero-filled 128-byte block, so
	                        // DATA_0001 must not exceed 128 bytes or arraycopy throws.
	                        System.arraycopy(DongleInfo.DATA_0001, 0, vData, 0, DongleInfo.DATA_0001.length);
	            			vData = DES3Encrypt(vData,DongleInfo.KEY_F168);
	                        
	                        // Keeps a copy of the ciphertext because runExeFile overwrites vData
	                        // in place with the device's reply.
	                        byte[] inputData = vData.clone();
	                        int inOutLen = vData.length;
			                int[] maincode = new int[1];
			                errcode = dongle.runExeFile(handle[0],61800,vData, inOutLen, maincode);
			                
			                // The device passes only if its reply equals the saved ciphertext
			                // encrypted once more with KEY_F168, and timeInit must then also
			                // succeed. Otherwise the device is closed and handle[0] is reset.
			                if (errcode == 0 && maincode[0] == 0 && arraycmp(vData, DES3Encrypt(inputData, DongleInfo.KEY_F168))) {
                            	if (timeInit()) {
                                    flag = true;
                                    return flag;
                            	}
                            	closeDongle(handle[0]);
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
	    
	    return flag;
	} 
	
	/**
	 * Builds a 16-byte block of START_TIME followed by the current time in milliseconds and
	 * encrypts it with KEY_1FFF. It then runs program 8176 and accepts the reply only if it equals
	 * that encrypted block encrypted again.
	 */
	private static boolean timeInit() {
		boolean flag = false;
		int errcode = 0;

        byte[] vData = new byte[16];

        // longToByteArray writes the least significant byte first: 0x0102 written into positions
        // 0..1 gives data[0]=0x02 and data[1]=0x01.
        longToByteArray(DongleInfo.START_TIME, vData, 0, 8);
        longToByteArray(System.currentTimeMillis(), vData, 8, 16);

        {
            vData = DES3Encrypt(vData,DongleInfo.KEY_1FFF);
        }

        {
            byte[] inputData = vData.clone();
            int inOutLen = vData.length;
            int[] maincode = new int[1];
            errcode = dongle.runExeFile(handle[0], 8176, vData, inOutLen, maincode);

            if (errcode == 0 && maincode[0] == 0 && arraycmp(vData, DES3Encrypt(inputData, DongleInfo.KEY_1FFF))) {
                flag = true;
            }
        }

        return flag;
	}
	
	 /**
	  * Uses the same start-time and current-time layout as timeInit but runs program 8191. Here
	  * the plaintext is saved before encryption, and the reply is compared with that plaintext
	  * decrypted under KEY_1FFF.
	  */
	 protected static boolean timeCheck() {

        boolean flag = false;
        int errcode = 0;

        byte[] vData = new byte[16];

        longToByteArray(DongleInfo.START_TIME, vData, 0, 8);
        longToByteArray(System.currentTimeMillis(), vData, 8, 16);

        {
            byte[] inputData = (byte[]) vData.clone();
            vData = DES3Encrypt(vData,DongleInfo.KEY_1FFF);
            {
                int inOutLen = vData.length;
                int[] maincode = new int[1];

                dongle.runExeFile(handle[0],8191,vData, inOutLen, maincode);
                if (errcode == 0 && maincode[0] == 0 && arraycmp(vData, DES3Decrypt(inputData, DongleInfo.KEY_1FFF))) {
                    flag = true;
                }
            }
        }

        return flag;
    }
	
	/**
	 * Only bytes 0..7 receive the current time, so bytes 8..15 stay zero. The block is encrypted
	 * with KEY_F999 and sent to program 63897, and the reply must equal the saved plaintext
	 * decrypted with the same key.
	 */
	protected static boolean timeFix() {
		boolean flag = false;
		int errcode = 0;

        byte[] vData = new byte[16];
        longToByteArray(System.currentTimeMillis(), vData, 0, 8);

        {
            byte[] inputData = (byte[]) vData.clone();
            vData = DES3Encrypt(vData, DongleInfo.KEY_F999);

            {
                int inOutLen = vData.length;
                inOutLen = vData.length;
                int[] maincode = new int[1];
                errcode = dongle.runExeFile(handle[0], 63897, vData, inOutLen, maincode);
                if (errcode == 0 && maincode[0] == 0 && arraycmp(vData, DES3Decrypt(inputData, DongleInfo.KEY_F999))) {
                    flag = true;
                }
            }
        }

        return flag;
    }

    /**
     * Sends 16 random bytes unencrypted to program 43981. The device passes if it returns them
     * encrypted with KEY_ABCD, and because the challenge changes on every call, a fixed reply
     * cannot match twice.
     */
    protected static boolean randomCheck() {
        boolean flag = false;
        int errcode = 0;

        byte[] vData = new byte[16];
        new SecureRandom().nextBytes(vData);

        {
            byte[] inputData = (byte[]) vData.clone();
            {
                int inOutLen = vData.length;
                inOutLen = vData.length;
                int[] maincode = new int[1];
                errcode = dongle.runExeFile(handle[0], 43981, vData, inOutLen, maincode);
                if (errcode == 0 && maincode[0] == 0 && arraycmp(vData, DES3Encrypt(inputData, DongleInfo.KEY_ABCD))) {
                    flag = true;
                }
            }
        }

        return flag;
    }

    /**
     * A pos that is not exactly two bytes yields an empty array, as does any device failure. The
     * 0x120-byte (288) buffer begins with MD5 digests of the current millisecond and nanosecond
     * times. Byte 6 is then overwritten with pos[1], and program 0xdada replaces the buffer with
     * an encrypted reply.
     */
    protected static byte[] getData(byte[] pos) {

        if (pos == null || pos.length != 2) return new byte[0];

        byte[] value = new byte[0];
        int errcode = 0;
        byte[] vData = new byte[0x120];

        byte md51[]=  MD5Encrypt(new StringBuilder(String.valueOf(System.currentTimeMillis())).toString());
        byte md52[]=  MD5Encrypt(new StringBuilder(String.valueOf(System.nanoTime())).toString());
        System.arraycopy(md51, 0, vData, 0x00, 0x10);
        System.arraycopy(md52, 0, vData, 0x10, 0x10);
        vData[0x06] = pos[1];

        {
            {
                int inOutLen = vData.length;
                int[] maincode = new int[1];
                errcode = dongle.runExeFile(handle[0], 0xdada, vData, inOutLen, maincode);
                if (errcode == 0 && maincode[0] == 0) {
                    byte[] retdata = vData;
                    retdata = DES3Decrypt(retdata,DongleInfo.KEY_DADA);
                    // Taking 8 bytes from each of 32 records gives 256 bytes. For example, record
                    // 2 copies retdata[18..25] into value[16..23].
                    value = new byte[32*8];
                    // each 9-byte record of the reply carries 8 bytes of payload
                    for (int i=0; i<32;i++) {
                        System.arraycopy(retdata, i*9, value, i*8, 8);
                    }
                } else {
                    return value;
                }
            }
        }

        return value;
    }

    /**
     * String.trim also strips NUL bytes at either end, so zero-filled tails of the 256-byte value
     * vanish. An empty getData result gives an empty string.
     */
    protected static String getDataString(byte[] pos) {
        byte[] value = getData(pos);
        if (value != null) {
            try {
                return new String(value, "utf-8").trim();
            } catch (UnsupportedEncodingException e) {
                return "";
            }
        } else {
            return "";
        }
    }

    /**
     * Only type[1] is read; it rejects 0 and values above 32, and a type shorter than two bytes
     * throws. Data is padded to a multiple of 16 with bytes holding the pad count. For example, 20
     * bytes get 12 bytes of value 12 to make 32, while 32 bytes get no padding. The result is
     * encrypted with KEY_F800.
     */
    protected static byte[] encodeData(byte[] type, byte[] data) {
        if (type == null || data == null) return new byte[0];
        if (data.length == 0) return new byte[0];
        if (type[1] == 0 || type[1] > 32) return new byte[0];

        int errcode = 0;
        byte[] retdata = new byte[0];

        int pad = data.length % 16;
        if (pad > 0) pad = 16 - pad;
        byte[] idata = new byte[data.length + pad];
        System.arraycopy(data, 0, idata, 0, data.length);
        for(byte i=0; i<pad;i++){
            idata[i+data.length] = (byte) pad;
        }
        idata = DES3Encrypt(idata,DongleInfo.KEY_F800);

        // Header layout: bytes 0..15 first receive an MD5 digest of the current time. Bytes 8..9
        // are then overwritten with the total length, low byte first (48 gives 0x30, 0x00), and
        // byte 10 with the type code. The encrypted payload starts at offset 16.
        byte[] vData = new byte[idata.length + 16];
        byte md5[] = MD5Encrypt(String.valueOf(System.currentTimeMillis()));
        System.arraycopy(md5, 0, vData, 0, md5.length);

        intToByteArray(vData.length,vData,8,10);
        vData[10] = type[1];
        System.arraycopy(idata, 0, vData, 0x10, idata.length);

        {
            int[] maincode = new int[1];
            int inOutLen = vData.length;
            errcode = dongle.runExeFile(handle[0], 0xF800, vData, inOutLen, maincode);
            // On success this returns the reply without its 16-byte header; on device failure it
            // returns the caller's original data unchanged.
            if (errcode == 0 && maincode[0] == 0) {
                byte[] tdata = vData;
                retdata = new byte[tdata.length - 16];
                System.arraycopy(tdata, 0x10, retdata, 0, retdata.length);
            } else {
                return data;
            }
        }

        return retdata;
    }

    /**
     * Builds the same header and KEY_F800-encrypted payload as encodeData but runs program 0xF801.
     * It also requires type to be exactly two bytes, with type[1] neither 0 nor above 5.
     */
    protected static byte[] decodeData(byte[] type, byte[] data) {
        if (type == null || data == null) return new byte[0];
        if (data.length == 0) return new byte[0];
        if (type.length != 2) return new byte[0];
        if (type[1] == 0 || type[1] > 5) return new byte[0];

        int errcode = 0;
        byte[] retdata = new byte[0];

        int pad = data.length % 16;
        if (pad > 0) pad = 16 - pad;
        byte[] idata = new byte[data.length + pad];
        System.arraycopy(data, 0, idata, 0, data.length);
        for(byte i=0; i<pad;i++){
            idata[i+data.length] = (byte) pad;
        }
        idata = DES3Encrypt(idata,DongleInfo.KEY_F800);

        byte[] vData = new byte[idata.length + 16];
        byte md5[] = MD5Encrypt(String.valueOf(System.currentTimeMillis()));
        System.arraycopy(md5, 0, vData, 0, md5.length);

        intToByteArray(vData.length,vData,8,10);

        vData[10] = type[1];
        System.arraycopy(idata, 0, vData, 0x10, idata.length);

        {
            int[] maincode = new int[1];
            int inOutLen = vData.length;
            errcode = dongle.runExeFile(handle[0], 0xF801, vData, inOutLen, maincode);
            if (errcode == 0 && maincode[0] == 0) {
                byte[] tdata = vData;
                byte[] rdata = new byte[tdata.length - 16];
                System.arraycopy(tdata, 0x10, rdata, 0, rdata.length);
                // strip trailing padding when the last bytes all hold the pad length
                int chkNum = rdata[rdata.length - 1];
                boolean chkFlag = false;
                // Padding is accepted only for a last byte from 1 to 15 where the last chkNum
                // bytes are equal, checked neighbour by neighbour. For example, a tail of 3,3,3
                // compares len-1 with len-2 and len-2 with len-3, then drops 3 bytes. Any other
                // tail is returned as is.
                if (chkNum > 0 && chkNum < 16) {
                    chkFlag = true;
                    for (int i=1; i < chkNum; i++){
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
                return data;
            }
        }

        return retdata;
    }

    /**
     * handle[0] is cleared to 0 whether or not close succeeds, so the next getDongle rescans the
     * devices. The return value reports whether close returned 0.
     */
    protected static boolean closeDongle(int hand) {
		int nRet = dongle.close(hand);
		handle[0] = 0;
		if(nRet == 0)
			return true;
		else
			return false;
	}

    /**
     * Writes the low (to - from) bytes of num, least significant first, and drops any higher
     * bytes. For example, 0x0130 into 8..10 gives data[8]=0x30 and data[9]=0x01.
     */
    private static void intToByteArray(int num, byte[] data, int from, int to){
        for (int i = (to - 1); i >= from; i--) {
            data[i] = (byte) (num >>> ((i - from) * 8));
        }
    }

    private static void longToByteArray(long num, byte[] data, int from, int to){
        for (int i = (to-1); i >= from; i--) {
            data[i] = (byte)(num >>> ((i-from)*8));
        }
    }

    /**
     * num is widened to int with its sign before shifting, so for a negative short any positions
     * past the second byte receive 0xFF.
     */
    private static void shortToByteArray(short num, byte[] data, int from, int to) {
        for (int i = (to-1); i >= from; i--) {
            data[i] =  (byte) (num >>> ((i-from)*8));
        }
    }

    /**
     * Stores the IEEE 754 bit pattern of num in the same low-byte-first layout.
     */
    private static void doubleToByteArray(double num, byte[] data, int from, int to) {
        longToByteArray(Double.doubleToLongBits(num), data, from, to);
    }

    /**
     * Digests the string's bytes with the algorithm and charset named by restorData. If a lookup
     * fails, the exception is swallowed and the 16 zero bytes allocated here are returned.
     */
    private static byte[] MD5Encrypt(String data) {
        byte md5[] = new byte[16];
        try {
            MessageDigest md = MessageDigest.getInstance(restorData(DongleInfo.MD5_data, DongleInfo.MD5_key));
            md.update(data.getBytes(restorData(DongleInfo.UTF8_data, DongleInfo.UTF8_key)));
            md5 = md.digest();
        } catch (Exception e) {
        }
        return md5;
    }

    /**
     * Emits two uppercase hex digits per byte, zero-padded, so {0x0A, 0xFF} gives "0AFF".
     */
    private static String byte2hex(byte[] data) {
        StringBuilder hs = new StringBuilder();
        String stmp = "";
        for (int n = 0; n < data.length; n++) {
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
     * Parses two characters per byte; any pair that fails to parse is caught and leaves that byte
     * at 0.
     */
    private static byte[] hex2byte(String hex) {
        final int len = hex.length() / 2 + (hex.length()%2 > 0 ? 1 : 0) ;
        final byte[] retArray = new byte[len];

        for (int i = 0; i < len; ++i) {
            try {
                retArray[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
            } catch (Exception e) {
            }
        }
        return retArray;
    }

    /**
     * Expands the key to 24 bytes as its first 16 bytes followed by its first 8 again, so key must
     * hold at least 16 bytes. The factory and transform names come from restorData. Any exception
     * makes the method return null.
     */
    private static byte[] DES3Encrypt(byte[] data, byte[] key) {
        byte[] retdata = null;
        try {
            byte[] key24 = new byte[24];
            System.arraycopy(key, 0, key24, 0, 16);
            System.arraycopy(key, 0, key24, 16, 8);
            DESedeKeySpec dks= new DESedeKeySpec(key24);
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(restorData(DongleInfo.DESede_data, DongleInfo.DESede_key));
            SecretKey securekey = keyFactory.generateSecret(dks);
            Cipher cipher=Cipher.getInstance(restorData(DongleInfo.ECB_data, DongleInfo.ECB_key));
            cipher.init(Cipher.ENCRYPT_MODE, securekey, new SecureRandom());
            retdata = cipher.doFinal(data);
        } catch (Exception e) {
            return retdata;
        }
        return retdata;
    }

    /**
     * Uses the same 24-byte key expansion and restorData names as DES3Encrypt but in decrypt mode;
     * any exception returns null.
     */
    private static byte[] DES3Decrypt(byte[] data, byte[] key) {
        byte[] retdata = null;
        try {
            byte[] key24 = new byte[24];
            System.arraycopy(key, 0, key24, 0, 16);
            System.arraycopy(key, 0, key24, 16, 8);
            DESedeKeySpec dks= new DESedeKeySpec(key24);
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(restorData(DongleInfo.DESede_data, DongleInfo.DESede_key));
            SecretKey securekey = keyFactory.generateSecret(dks);
            Cipher cipher=Cipher.getInstance(restorData(DongleInfo.ECB_data, DongleInfo.ECB_key));
            cipher.init(Cipher.DECRYPT_MODE, securekey, new SecureRandom());
            retdata = cipher.doFinal(data);
        } catch (Exception e) {
            return retdata;
        }
        return retdata;
    }

    /**
     * Starts from data.length spaces. For each key byte with its high bit clear, data[i] is
     * written at index key[i]; key bytes with the high bit set are skipped. For example, data
     * {'b','a'} with key {1,0} gives "ab". Unfilled positions at either end are removed by trim.
     */
    public static String restorData(byte[] data, byte[] key) {
        byte[] newdata=new byte[data.length];
        Arrays.fill(newdata, (byte)32);
        // each key byte gives the target position of the matching data byte
        for(int i=0;i<key.length;i++)
        {
            if((key[i] & 0x80) <0x80)
                newdata[key[i]] = data[i];
        }
        return new String(newdata).trim();
    }

    /**
     * Returns true only when both arrays have the same length and every byte matches, stopping at
     * the first mismatch. A null argument throws.
     */
    private static boolean arraycmp(byte[] first, byte[] second) {
	    boolean flag = true;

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
