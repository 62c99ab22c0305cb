/*
 * Talks to a hardware key through the shared DongleWrapper instance. getDongle scans the attached
 * devices and opens each one in turn. It checks a stored file, a PIN and a challenge answered by a
 * program on the device, then registers a start time, and leaves the accepted device's handle in
 * the static handle array. The other methods reuse handle[0] to run numbered device programs, with
 * buffers built and checked by the Triple DES helpers, so getDongle must succeed before they are
 * called. closeDongle resets handle[0] to 0, and the helpers at the bottom pack numbers into
 * bytes, convert hex and compare arrays.
 */
package com.selrivia.dongle;

import static com.selrivia.dongle.DongleInfo.*;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

import selrivia.DongleWrapper;

// 通讯加密狗类
public class MyDongle0
{
    private static DongleWrapper dongle = DongleWrapper.getInstance();
    /**
     * One-element array so that open can write the handle into it; a positive handle[0] marks an
     * open device, and every later device call reads it.
     */
    protected static int[] handle = new int[1];
    private static final SecureRandom RANDOM = new SecureRandom();

    // 初始化加密狗
    protected static boolean getDongle()
    {
        // A previous successful call leaves handle[0] positive, so no device is reopened;
        // closeDongle sets it back to 0, which forces a fresh scan.
        if (handle[0] > 0) return true;
        boolean flag = false;

        // 获取设备列表
        byte[] dongleInfo = new byte[1024];
        int[] count = new int[1];
        int nRet = 0;
        // list fills count[0] with the number of devices; a nonzero return means failure, and
        // false is returned without opening anything.
        nRet = dongle.list(dongleInfo, count);
        if (nRet != 0) return flag;
        
        // 遍历设备列表
        for (int i = 0; i < count[0]; i++)
        {
            // open writes the handle for device index i into handle[0]; when it fails the loop
            // just moves on to the next index.
            nRet = dongle.open(handle, i);
            if (nRet != 0) continue;
            
            // 判断设备信息 #1
            byte[] data001 = new byte[128];
            // Reads 128 bytes of file 1 from offset 0; String.trim also strips NUL bytes, so
            // unused zero bytes in the buffer do not affect the comparison with DATA_0001.
            nRet = dongle.readFile(handle[0], 1, 0, data001, data001.length);
            if (nRet != 0)
            {
                // Each rejection closes the device, which also zeroes handle[0], so a rejected
                // candidate never satisfies the early return on a later call.
                closeDongle(handle[0]);
                continue;
            }
            if (!new String(data001).trim().equals(new String(DATA_0001).trim()))
            {
                closeDongle(handle[0]);
                continue;
            }
            
            // 判断PIN
            String strPin = new String(DATA_8A1D);
            int[] nRemain = new int[1];
            // The remaining-count output in nRemain is not inspected; only the return code
            // decides.
            nRet = dongle.verifyPIN(handle[0], 0, strPin, nRemain);
            if (nRet != 0)
            {
                closeDongle(handle[0]);
                continue;
            }
            
            // 判断设备信息 #2
            byte[] vData = new byte[128];
            // The identifier is copied into a zeroed 128-byte buffer and encrypted under KEY_F168;
            // a copy is kept first because runExeFile overwrites vData in place with the device's
            // answer.
            System.arraycopy(DATA_0001, 0, vData, 0, DATA_0001.length);
            vData = DES3Encrypt(vData, KEY_F168);
            byte[] inputData = vData.clone();
            int inOutLen = vData.length;
            int[] maincode = new int[1];
            nRet = dongle.runExeFile(handle[0], 0xF168, vData, inOutLen, maincode);
            if (nRet != 0 || maincode[0] != 0)
            {
                closeDongle(handle[0]);
                continue;
            }
            // The device must answer with the sent ciphertext encrypted once more under KEY_F168,
            // so a device lacking the matching program and key is rejected.
            if (!arraycmp(vData, DES3Encrypt(inputData, KEY_F168)))
            {
                closeDongle(handle[0]);
                continue;
            }
            
            // Registering the start time must also succeed; only then is the loop left with
            // handle[0] still open.
            if (!timeInit())
            {
                closeDongle(handle[0]);
                continue;
            }
            flag = true;
            break;
        }
        return flag;
    }

    // 开机时间初始化功能
    private static boolean timeInit()
    {
        boolean flag = false;
        int nRet = 0;
        byte[] vData = new byte[16];
        // Bytes 0-7 hold START_TIME and bytes 8-15 the current time, each least significant byte
        // first; the block is encrypted under KEY_1FFF and sent to program 0x1FF0.
        longToByteArray(START_TIME, vData, 0, 8);
        longToByteArray(System.currentTimeMillis(), vData, 8, 16);
        vData = DES3Encrypt(vData, KEY_1FFF);
        byte[] inputData = vData.clone();
        int inOutLen = vData.length;
        int[] maincode = new int[1];
        nRet = dongle.runExeFile(handle[0], 0x1FF0, vData, inOutLen, maincode);
        int i = maincode[0];
        if (nRet != 0 || maincode[0] != 0) return flag;
        // Accepted only when the answer equals the sent ciphertext encrypted again under KEY_1FFF.
        if (!arraycmp(vData, DES3Encrypt(inputData, KEY_1FFF))) return flag;
        flag = true;
        return flag;
    }

    // 开机时间效验功能
    protected static boolean timeCheck()
    {
        boolean flag = false;
        int nRet = 0;
        byte[] vData = new byte[16];
        // Uses the same 16-byte layout as timeInit, but the copy is taken before encryption and
        // the request goes to program 0x1FFF.
        longToByteArray(START_TIME, vData, 0, 8);
        longToByteArray(System.currentTimeMillis(), vData, 8, 16);
        byte[] inputData = vData.clone();
        vData = DES3Encrypt(vData, KEY_1FFF);
        int inOutLen = vData.length;
        int[] maincode = new int[1];
        dongle.runExeFile(handle[0], 0x1FFF, vData, inOutLen, maincode);
        int i = maincode[0];
        if (nRet != 0 || maincode[0] != 0) return flag;
        // The answer is compared with the Triple DES decryption of the plain copy under KEY_1FFF.
        if (!arraycmp(vData, DES3Decrypt(inputData, KEY_1FFF))) return flag;
        flag = true;
        return flag;
    }

    // 时间修复功能
    protected static boolean timeFix()
    {
        boolean flag = false;
        int nRet = 0;
        byte[] vData = new byte[16];
        // Only the current time goes into bytes 0-7; bytes 8-15 stay zero, and the block is
        // encrypted under KEY_F999 for program 0xF999.
        longToByteArray(System.currentTimeMillis(), vData, 0, 8);
        byte[] inputData = vData.clone();
        vData = DES3Encrypt(vData, KEY_F999);
        int inOutLen = vData.length;
        inOutLen = vData.length;
        int[] maincode = new int[1];
        nRet = dongle.runExeFile(handle[0], 0xF999, vData, inOutLen, maincode);
        int i = maincode[0];
        if (nRet != 0 || maincode[0] != 0) return flag;
        if (!arraycmp(vData, DES3Decrypt(inputData, KEY_F999))) return flag;
        flag = true;
        return flag;
    }

    // 设备检测功能
    protected static boolean randomCheck()
    {
        boolean flag = false;
        int nRet = 0;
        // Sends 16 fresh random bytes without local encryption to program 0xABCD; the expected
        // answer is their encryption under KEY_ABCD, so an answer recorded on an earlier call does
        // not match a later one.
        byte[] vData = randomBytes(16);
        byte[] inputData = vData.clone();
        int inOutLen = vData.length;
        inOutLen = vData.length;
        int[] maincode = new int[1];
        nRet = dongle.runExeFile(handle[0], 0xABCD, vData, inOutLen, maincode);
        int i = maincode[0];
        if (nRet != 0 || maincode[0] != 0) return flag;
        if (!arraycmp(vData, DES3Encrypt(inputData, KEY_ABCD))) return flag;
        flag = true;
        return flag;
    }

    // 从加密狗中按位置读取数据（256字节）
    protected static byte[] getData(byte[] pos)
    {
        // pos must have exactly two bytes, and only pos[1] is sent, at byte 6 of the request; byte
        // 6 lies inside the 32 random bytes, so it overwrites one of them.
        if (pos == null || pos.length != 2) return new byte[0];
        byte[] value = new byte[0];
        
        int nRet = 0;
        // The 288-byte buffer is 32 groups of 9 bytes; the device answer is decrypted under
        // KEY_DADA.
        byte[] vData = new byte[32 * 9];
        byte[] md51 = randomBytes(16);
        byte[] md52 = randomBytes(16);
        System.arraycopy(md51, 0, vData, 0, 16);
        System.arraycopy(md52, 0, vData, 16, 16);
        vData[6] = (byte) pos[1];
        int inOutLen = vData.length;
        int[] maincode = new int[1];
        nRet = dongle.runExeFile(handle[0], 0xDADA, vData, inOutLen, maincode);
        int i = maincode[0];
        if (nRet != 0 || maincode[0] != 0) return value;
        
        byte[] retdata = vData;
        retdata = DES3Decrypt(retdata,KEY_DADA);
        value = new byte[32*8];
        // Keeps the first 8 bytes of each 9-byte group: for example, group 1 at bytes 9-16
        // supplies bytes 8-15 of value, and bytes 8, 17 and so on are dropped, which gives 256
        // bytes.
        for (int i1 = 0; i1 < 32; i1++)
        {
            System.arraycopy(retdata, i1*9, value, i1*8, 8);
        }
        return value;
    }

    // 从加密狗中按位置读取字符串
    protected static String getDataString(byte[] pos)
    {
        byte[] value = getData(pos);
        if (value != null)
        {
            try {
                // Decodes the bytes as UTF-8 and trims them, which removes NUL and space padding;
                // an empty array from getData yields "".
                return (new String(value,"utf-8")).trim();
            } catch (UnsupportedEncodingException e) {
                return "";
            }
        }
        else
        {
            return "";
        }
    }

    // 通过加密狗加密数据
    protected static byte[] encodeData(byte[] type, byte[] data)
    {
        if (type == null || data == null) return new byte[0];
        if (data.length == 0) return new byte[0];
        // Empty data is rejected, and so are a type byte of 0 or one above 32; type[1] is the only
        // byte of type used.
        if (type[1] == 0 || type[1] > 32) return new byte[0];
        int nRet = 0;
        byte[] retdata = new byte[0];
        
        // Pads the data to a multiple of 16, each pad byte holding the pad count: 20 bytes gain 12
        // bytes of value 12 and become 32, while data already a multiple of 16 gains nothing.
        int pad = data.length%16;
        if (pad > 0) pad = 16 - pad;
        byte[] idata = new byte[data.length+pad];
        System.arraycopy(data, 0, idata, 0, data.length);
        for (byte i = 0; i < pad; i++)
        {
            idata[i+data.length] = (byte) (pad & 0xFF);
        }
        idata = DES3Encrypt(idata, KEY_F800);
        // The header is random in bytes 0-15, then bytes 8-9 are overwritten with the total
        // length, least significant byte first, and byte 10 with the type; for example, a length
        // of 304 (0x130) stores 0x30 and 0x01.
        byte[] vData = new byte[idata.length+16];// 16字节头：随机数、长度(8-9)、类型(10)
        
        byte[] md5 = randomBytes(16);
        System.arraycopy(md5, 0, vData, 0, md5.length);
        intToByteArray(vData.length,vData,8,10);
        vData[10] = (byte) type[1];
        System.arraycopy(idata, 0, vData, 16, idata.length);
        
        int[] maincode = new int[1];
        int inOutLen = vData.length;
        nRet = dongle.runExeFile(handle[0], 0xF800, vData, inOutLen, maincode);
        // If the device call fails, the original data is returned unchanged rather than an empty
        // array.
        if (nRet != 0 || maincode[0] != 0) return data;
        
        byte[] tdata = vData;
        // The result is the device answer with the 16-byte header removed.
        retdata = new byte[tdata.length-16];
        System.arraycopy(tdata, 16, retdata, 0, retdata.length);
        return retdata;
    }

    // 通过加密狗解密数据
    protected static byte[] decodeData(byte[] type, byte[] data)
    {
        if (type == null || data == null) return new byte[0];
        if (data.length == 0) return new byte[0];
        // Here type must be exactly two bytes, and a type byte of 0 or one above 5 is rejected;
        // the request is framed the same way as in encodeData but goes to program 0xF801.
        if (type.length != 2 || type[1] == 0 || type[1] > 5) return new byte[0];
        int nRet = 0;
        byte[] retdata = new byte[0];
        
        int pad = data.length%16;
        if (pad > 0) pad = 16 - pad;
        byte[] idata = new byte[data.length+pad];
        System.arraycopy(data, 0, idata, 0, data.length);
        for (byte i = 0; i < pad; i++)
        {
            idata[i+data.length] = (byte) (pad & 0xFF);
        }
        idata = DES3Encrypt(idata, KEY_F800);
        byte[] vData = new byte[idata.length+16];// 16字节头：随机数、长度(8-9)、类型(10)
        
        byte[] md5 = randomBytes(16);
        System.arraycopy(md5, 0, vData, 0, md5.length);
        intToByteArray(vData.length,vData,8,10);
        vData[10] = (byte) type[1];
        System.arraycopy(idata, 0, vData, 16, idata.length);
        
        int[] maincode = new int[1];
        int inOutLen = vData.length;
        nRet = dongle.runExeFile(handle[0], 0xF801, vData, inOutLen, maincode);
        if (nRet != 0 || maincode[0] != 0) return data;
        
        byte[] tdata = vData;
        byte[] rdata = new byte[tdata.length-16];
        System.arraycopy(tdata, 16, rdata, 0, rdata.length);
        
        // Strips trailing padding when the last byte n is from 1 to 15 and the last n bytes are
        // all equal: an answer ending 3,3,3 loses 3 bytes, while any other ending is returned
        // whole.
        int chkNum = rdata[rdata.length-1];
        boolean chkFlag = false;
        if (chkNum > 0 && chkNum < 16)
        {
            chkFlag = true;
            for (int i = 1; i < chkNum; i++)
            {
                if (rdata[rdata.length - i] != rdata[rdata.length - i - 1])
                {
                    chkFlag = false;
                }
            }
        }
        
        if (chkFlag)
        {
            retdata = new byte[rdata.length-chkNum];
            System.arraycopy(rdata, 0, retdata, 0, retdata.length);
        }
        else
        {
            retdata = rdata;
        }
        return retdata;
    }

    // 注销加密狗
    protected static boolean closeDongle(int hand)
    {
        int nRet = dongle.close(hand);
        // handle[0] is zeroed even when close fails and whatever handle was passed, so getDongle
        // will scan again afterwards.
        handle[0] = 0;
        if (nRet == 0) return true;
        return false;
    }

    /***********************************函数部分*********************************/

    // 将整数按4字节转换为数组
    private static void intToByteArray(int num, byte[] data, int start, int end)
    {
        // Writes end minus start bytes, least significant first at data[start]: 0x0102 over two
        // bytes gives data[start]=0x02 and data[start+1]=0x01; int shift counts wrap past 31.
        for (int i = end - 1; i >= start; i--)
        {
            data[i] = (byte) (num >>> ((i - start) * 8));
        }
    }

    // 将长整数按8字节转换为数组
    private static void longToByteArray(long num, byte[] data, int start, int end)
    {
        for (int i = end - 1; i >= start; i--)
        {
            data[i] = (byte) (num >>> ((i - start) * 8));
        }
    }

    // 将短整数按2字节转换为数组
    private static void shortToByteArray(short num, byte[] data, int start, int end)
    {
        for (int i = end - 1; i >= start; i--)
        {
            // The short is sign-extended to int before shifting, so bytes beyond the second of a
            // negative value would be 0xFF.
            data[i] = (byte) (num >>> ((i - start) * 8));
        }
    }

    // 将双精度浮点数转换为数组
    private static void doubleToByteArray(double num, byte[] data, int start, int end)
    {
        // Stores the raw IEEE 754 bits of the double in the same byte order as longToByteArray.
        longToByteArray(Double.doubleToLongBits(num), data, start, end);
    }

    // 生成指定长度的随机字节
    private static byte[] randomBytes(int len)
    {
        byte[] b = new byte[len];
        // All callers share one SecureRandom, so each call gets fresh bytes.
        RANDOM.nextBytes(b);
        return b;
    }

    // 对指定的数据进行MD5加密
    private static byte[] MD5Encrypt(String data)
    {
        byte[] md5 = new byte[16];
        try
        {
            // The algorithm and charset names are rebuilt by restorData; any exception is
            // swallowed, and 16 zero bytes are returned instead.
            MessageDigest md = MessageDigest.getInstance(restorData(MD5_data,MD5_key));
            md.update(data.getBytes(restorData(UTF8_data,UTF8_key)));
            md5 = md.digest();
        }
        catch (Exception e) {}
        return md5;
    }

    // 将二进制流转换为16进制字符串
    private static String byte2hex(byte[] data)
    {
        String hs = "";
        String stmp = "";
        for (int n = 0; n < data.length; n++)
        {
            // Masking with 0xFF stops negative bytes from sign-extending: (byte)-1 becomes "ff",
            // and 0x0A becomes "a", which is padded to "0A", so every byte gives two uppercase
            // digits.
            stmp = (java.lang.Integer.toHexString(data[n] & 0xFF));
            if (stmp.length() == 1)
            {
                hs = hs + "0" + stmp;
            }
            else
            {
                hs = hs + stmp;
            }
        }
        return hs.toUpperCase();
    }

    // 将16进制字符串转换为二进制流
    private static byte[] hex2byte(String hex)
    {
        // An odd length rounds up, but the last substring then throws and the byte stays 0: "ABC"
        // gives 0xAB then 0; invalid pairs also leave 0.
        int len = hex.length() / 2 + (hex.length() % 2 > 0 ? 1 : 0);
        byte[] retArray = new byte[len];
        for (int i = 0; i < len; i++)
        {
            try
            {
                retArray[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
            }
            catch (Exception e) {}
        }
        return retArray;
    }

    // 对指定的数据数组进行DES3加密
    private static byte[] DES3Encrypt(byte[] data, byte[] key)
    {
        byte[] retdata = null;
        try
        {
            byte[] key24 = new byte[24];
            // Builds a 24-byte key from the first 16 bytes plus the first 8 again, the two-key
            // K1-K2-K1 form; a key shorter than 16 bytes throws.
            System.arraycopy(key, 0, key24, 0, 16);
            System.arraycopy(key, 0, key24, 16, 8);
            DESedeKeySpec dks = new DESedeKeySpec(key24);
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(restorData(DESede_data,DESede_key));
            SecretKey securekey = keyFactory.generateSecret(dks);
            Cipher cipher = Cipher.getInstance(restorData(ECB_data,ECB_key));
            cipher.init(Cipher.ENCRYPT_MODE, securekey, new SecureRandom());
            // Any failure, including the key and cipher names rebuilt by restorData not resolving,
            // leaves retdata null.
            retdata = cipher.doFinal(data);
        }
        catch (Exception e) {}
        return retdata;
    }

    // 对指定的数据数组进行DES3解密
    private static byte[] DES3Decrypt(byte[] data, byte[] key)
    {
        byte[] retdata = null;
        try
        {
            byte[] key24 = new byte[24];
            // Uses the same 24-byte key expansion as DES3Encrypt, so both use the same key form
            // for a given key.
            System.arraycopy(key, 0, key24, 0, 16);
            System.arraycopy(key, 0, key24, 16, 8);
            DESedeKeySpec dks = new DESedeKeySpec(key24);
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(restorData(DESede_data,DESede_key));
            SecretKey securekey = keyFactory.generateSecret(dks);
            Cipher cipher = Cipher.getInstance(restorData(ECB_data,ECB_key));
            cipher.init(Cipher.DECRYPT_MODE, securekey, new SecureRandom());
            // Failures, such as data whose length does not fit the cipher, are swallowed and null
            // is returned.
            retdata = cipher.doFinal(data);
        }
        catch (Exception e) {}
        return retdata;
    }

    // 按关键字给出的位置还原被打乱的字符串
    public static String restorData(byte[] data, byte[] key)
    {
        // Places data[i] at index key[i] for every key byte from 0 to 127; negative key bytes are
        // skipped, and unfilled slots stay spaces and are trimmed, so data "ba" with key {1,0}
        // gives "ab".
        byte newdata[] = new byte[data.length];
        Arrays.fill(newdata, (byte)' ');
        for (int i = 0; i < key.length; i++)
        {
            if ((key[i] & 0x80) < 0x80)
                newdata[key[i]] = data[i];
        }
        return (new String(newdata).trim());
    }

    // 对两个数组进行比较，结果相等返回true，不等返回false
    private static boolean arraycmp(byte[] a1, byte[] a2)
    {
        boolean flag = true;
        // Arrays of different length are unequal; otherwise the scan stops at the first differing
        // byte.
        if (a1.length == a2.length)
        {
            for (int i = 0; i < a1.length; i++)
            {
                if (a1[i] != a2[i])
                {
                    flag = false;
                    break;
                }
            }
        }
        else
        {
            flag = false;
        }
        return flag;
    }

}
