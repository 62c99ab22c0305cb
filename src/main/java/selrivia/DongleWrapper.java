package selrivia;

import java.util.Arrays;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 对dg接口的封装，保证接口的线程安全性
 */
public class DongleWrapper {
	/**
	 * Created eagerly when the class loads, so every caller shares this one wrapper, one dg and
	 * one lock.
	 */
	private static DongleWrapper instance = new DongleWrapper();

	public static DongleWrapper getInstance() {
		return instance;
	}

	private dg dongle = new dg();
	private ReentrantLock locker = new ReentrantLock();

	/**
	 * 设备协议类型
	 */
	public static final int PROTOCOL_HID = 0x00;//HID协议
	public static final int PROTOCOL_CCID = 0x01;//CCID协议
	/**
	 *用以传递readFile、runExeFile函数的fileID参数 
	 */
	public static final int FILE_DATA = 0x00000001;//数据文件
	public static final int FILE_PRIKEY_RSA = 0x00000002;//RSA密钥文件
	public static final int FILE_PRIKEY_ECCSM2 = 0x00000003;//ECC密钥文件
	public static final int FILE_KEY = 0x00000004;//密钥文件
	public static final int FILE_EXE = 0x00000005;//可执行文件
	/**
	 *LED灯状态
	 */
	public static final int LED_OFF = 0x00;//灯灭
	public static final int LED_ON = 0x01;//灯亮
	public static final int LED_BLINK = 0x02;//灯闪
	/**
	 *用以传递verifyPIN、changePIN函数的flag参数
	 */
	public static final int FLAG_USERPIN = 0x00;
	public static final int FLAG_ADMINPIN = 0x01;
	/**
	 *加密、解密标志
	 */
	public static final int FLAG_ENCODE = 0x0000;
	public static final int FLAG_DECODE = 0x0001;
	/**
	 *用以传递hash函数的flag参数 
	 */
	public static final int FLAG_HASH_MD5 = 0x0000;
	public static final int FLAG_HASH_SHA1 = 0x0001;
	public static final int FLAG_HASH_SM3 = 0x0002;
	/**
	 * 升级功能ID
	 */
	public static final int UPDATE_FUNC_CreateFile = 0x00000001;
	public static final int UPDATE_FUNC_WriteFile = 0x00000002;
	public static final int UPDATE_FUNC_DeleteFile = 0x00000003;
	public static final int UPDATE_FUNC_FileLic = 0x00000004;
	public static final int UPDATE_FUNC_SeedCount = 0x00000005;
	public static final int UPDATE_FUNC_DownloadExe = 0x00000006;
	public static final int UPDATE_FUNC_UnlockUserPin = 0x00000007;
	public static final int UPDATE_FUNC_Deadline = 0x00000008;
	/**
	 *错误码定义
	 */
	public static final int DONGLE_SUCCESS = 0x00000000;
	/**
	 * Every error code has its high bit set, so as a Java int it is negative; 0xFFFFFFFF is -1.
	 * Compare codes with == against these constants, and print them with %08X to get the hex form.
	 */
	public static final int DONGLE_NOT_FOUND = 0xF0000001;
	public static final int DONGLE_INVALID_HANDLE = 0xF0000002;
	public static final int DONGLE_INVALID_PARAMETER = 0xF0000003;
	public static final int DONGLE_COMM_ERROR = 0xF0000004;
	public static final int DONGLE_INSUFFICIENT_BUFFER = 0xF0000005;
	public static final int DONGLE_NOT_INITIALIZED = 0xF0000006;
	public static final int DONGLE_ALREADY_INITIALIZED = 0xF0000007;
	public static final int DONGLE_ADMINPIN_NOT_CHECK = 0xF0000008;
	public static final int DONGLE_USERPIN_NOT_CHECK = 0xF0000009;
	/**
	 * This value breaks the otherwise sequential 0xF00000xx run, so do not test codes by range.
	 */
	public static final int DONGLE_INCORRECT_PIN = 0xF000FF00;
	public static final int DONGLE_PIN_BLOCKED = 0xF000000A;
	public static final int DONGLE_ACCESS_DENIED = 0xF000000B;
	public static final int DONGLE_FILE_EXIST = 0xF000000E;
	public static final int DONGLE_FILE_NOT_FOUND = 0xF000000F;
	public static final int DONGLE_READ_ERROR = 0xF0000010;
	public static final int DONGLE_WRITE_ERROR = 0xF0000011;
	public static final int DONGLE_FILE_CREATE_ERROR = 0xF0000012;
	public static final int DONGLE_FILE_READ_ERROR = 0xF0000013;
	public static final int DONGLE_FILE_WRITE_ERROR = 0xF0000014;
	public static final int DONGLE_FILE_DEL_ERROR = 0xF0000015;
	public static final int DONGLE_FAILED = 0xF0000016;
	public static final int DONGLE_CLOCK_EXPIRE = 0xF0000017;
	public static final int DONGLE_ERROR_UNKNOWN = 0xFFFFFFFF;

	/**
	 * 
	 * @param pnHandle
	 * @return
	 * @see selrivia.dg#close(int)
	 */

	public synchronized int close(int pnHandle) {
		try {
			// Each call holds both this object's monitor and the lock for the whole dg call, so
			// calls through this wrapper run one at a time. New methods should take the lock in
			// the same try/finally shape so that unlock always runs, even when dg throws.
			locker.lock();
			return dongle.close(pnHandle);
		} finally {
			locker.unlock();
		}
	}

	/**
	 * 
	 * @param pnHandle
	 * @param pbyLen
	 * @param pbyRandom
	 * @return
	 * @see selrivia.dg#genRandom(int, int, byte[])
	 */
	public synchronized int genRandom(int pnHandle, int pbyLen, byte[] pbyRandom) {
		try {
			locker.lock();
			return dongle.genRandom(pnHandle, pbyLen, pbyRandom);
		} finally {
			locker.unlock();
		}
	}

	/**
	 * @param pnHandle
	 * @param pnFlag
	 * @param pbyOldPIN
	 * @param pbyNewPIN
	 * @param pbyRetryCount
	 * @return
	 * @see selrivia.dg#changePIN(int, int, java.lang.String,
	 *      java.lang.String, int)
	 */
	public synchronized int changePIN(int pnHandle, int pnFlag, String pbyOldPIN, String pbyNewPIN,
			int pbyRetryCount) {
		try {
			locker.lock();
			return dongle.changePIN(pnHandle, pnFlag, pbyOldPIN, pbyNewPIN, pbyRetryCount);
		} finally {
			locker.unlock();
		}
	}

	/**
	 * @param pbyDev
	 * @param pdwDevCount
	 * @return
	 * @see selrivia.dg#list(byte[], int[])
	 */
	public synchronized int list(byte[] pbyDev, int[] pdwDevCount) {
		try {
			locker.lock();
			return dongle.list(pbyDev, pdwDevCount);
		} finally {
			locker.unlock();
		}
	}

	/**
	 * @param pnHandle
	 * @param index
	 * @return
	 * @see selrivia.dg#open(int[], int)
	 */
	public synchronized int open(int[] pnHandle, int index) {
		try {
			locker.lock();
			return dongle.open(pnHandle, index);
		} finally {
			locker.unlock();
		}
	}

	/**
	 * @param pnHandle
	 * @return
	 * @see selrivia.dg#resetState(int)
	 */
	public synchronized int resetState(int pnHandle) {
		try {
			locker.lock();
			return dongle.resetState(pnHandle);
		} finally {
			locker.unlock();
		}
	}

	/**
	 * @param pnHandle
	 * @param pnFileID
	 * @param pbyOffset
	 * @param pbyBuf
	 * @param pbyLen
	 * @return
	 * @see selrivia.dg#readFile(int, int, int, byte[], int)
	 */
	public synchronized int readFile(int pnHandle, int pnFileID, int pbyOffset, byte[] pbyBuf, int pbyLen) {
		try {
			locker.lock();
			return dongle.readFile(pnHandle, pnFileID, pbyOffset, pbyBuf, pbyLen);
		} finally {
			locker.unlock();
		}
	}

	/**
	 * @param pnHandle
	 * @param pnFileID
	 * @param pbIn
	 * @param pnInLen
	 * @param pbnOut
	 * @return
	 * @see selrivia.dg#runExeFile(int, int, byte[], int, int[])
	 */
	public synchronized int runExeFile(int pnHandle, int pnFileID, byte[] pbIn, int pnInLen, int[] pbnOut) {
		try {
			locker.lock();
			return dongle.runExeFile(pnHandle, pnFileID, pbIn, pnInLen, pbnOut);
		} finally {
			locker.unlock();
		}
	}

	/**
	 * @param pnHandle
	 * @param pnFlag
	 * @param pbyPIN
	 * @param pnRetryCount
	 * @return
	 * @see selrivia.dg#verifyPIN(int, int, java.lang.String, int[])
	 */
	public synchronized int verifyPIN(int pnHandle, int pnFlag, String pbyPIN, int[] pnRetryCount) {
		try {
			locker.lock();
			return dongle.verifyPIN(pnHandle, pnFlag, pbyPIN, pnRetryCount);
		} finally {
			locker.unlock();
		}
	}

	/**
	 * @param pnHandle
	 * @param pnFlag
	 * @param pbyData
	 * @param pnDataLen
	 * @param pbyOut
	 * @return
	 * @see selrivia.dg#hash(int, int, byte[], int, byte[])
	 */
	public synchronized int hash(int pnHandle, int pnFlag, byte[] pbyData, int pnDataLen, byte[] pbyOut) {
		try {
			locker.lock();
			return dongle.hash(pnHandle, pnFlag, pbyData, pnDataLen, pbyOut);
		} finally {
			locker.unlock();
		}
	}

	/**
	 * @param pnHandle
	 * @param pbyIV
	 * @param pbyIVLen
	 * @param pbyOut
	 * @return
	 * @see selrivia.dg#seed(int, byte[], int, byte[])
	 */
	public synchronized int seed(int pnHandle, byte[] pbyIV, int pbyIVLen, byte[] pbyOut) {
		try {
			locker.lock();
			return dongle.seed(pnHandle, pbyIV, pbyIVLen, pbyOut);
		} finally {
			locker.unlock();
		}
	}

	/**
	 * @param pnHandle
	 * @param pbyOffset
	 * @param pbyData
	 * @param pbyLen
	 * @return
	 * @see selrivia.dg#readData(int, int, byte[], int)
	 */
	public synchronized int readData(int pnHandle, int pbyOffset, byte[] pbyData, int pbyLen) {
		try {
			locker.lock();
			return dongle.readData(pnHandle, pbyOffset, pbyData, pbyLen);
		} finally {
			locker.unlock();
		}
	}

	/**
	 * @param pnHandle
	 * @param pbyOffset
	 * @param pbyData
	 * @param pbyLen
	 * @return
	 * @see selrivia.dg#writeData(int, int, byte[], int)
	 */
	public synchronized int writeData(int pnHandle, int pbyOffset, byte[] pbyData, int pbyLen) {
		try {
			locker.lock();
			return dongle.writeData(pnHandle, pbyOffset, pbyData, pbyLen);
		} finally {
			locker.unlock();
		}
	}

	/**
	 * @param pnHandle
	 * @param pbyData
	 * @param pbyLen
	 * @return
	 * @see selrivia.dg#writeMem(int, byte[], int)
	 */
	public synchronized int writeMem(int pnHandle, byte[] pbyData, int pbyLen) {
		try {
			locker.lock();
			return dongle.writeMem(pnHandle, pbyData, pbyLen);
		} finally {
			locker.unlock();
		}
	}

	/**
	 * @param pnHandle
	 * @param pbyData
	 * @return
	 * @see selrivia.dg#readMem(int, byte[])
	 */
	public synchronized int readMem(int pnHandle, byte[] pbyData) {
		try {
			locker.lock();
			return dongle.readMem(pnHandle, pbyData);
		} finally {
			locker.unlock();
		}
	}

	/**
	 * @param pbyDev
	 * @param dwIndex
	 * @param pusVersion
	 * @param pusType
	 * @param pbyIssueDate
	 * @param pdwAgentID
	 * @param pdwPID
	 * @param pdwUID
	 * @param pbyHID
	 * @param pdwIsMother
	 * @param pdwDevType
	 * @return
	 * @see selrivia.dg#getInfo(byte[], int, short[], short[], byte[], int[],
	 *      int[], int[], byte[], int[], int[])
	 */
	public synchronized int getInfo(byte[] pbyDev, int dwIndex, short[] pusVersion, short[] pusType, byte[] pbyIssueDate,
			int[] pdwAgentID, int[] pdwPID, int[] pdwUID, byte[] pbyHID, int[] pdwIsMother, int[] pdwDevType) {
		// Forwards straight to dg and returns its code unchanged.
		return dongle.getInfo(pbyDev, dwIndex, pusVersion, pusType, pbyIssueDate, pdwAgentID, pdwPID, pdwUID, pbyHID,
				pdwIsMother, pdwDevType);
	}

	public static void main(String[] args) {
		DongleWrapper instance = DongleWrapper.getInstance();
		int[] pdwDevCount = new int[1];
		byte[] pbyDev = new byte[1024];
		instance.list(pbyDev, pdwDevCount);
		int[] pnHandle = new int[1];
		// Output values come back in one-element arrays; open writes the handle into pnHandle[0].
		// Nothing below uses the handle, so it is closed again here, on every path.
		if (instance.open(pnHandle, 0) == DONGLE_SUCCESS) {
			instance.close(pnHandle[0]);
		}
		System.out.println(Arrays.toString(pbyDev));
		
		int nRet = 0;
		//获取dongle的数量信息
		nRet = instance.list(pbyDev, pdwDevCount);
		if (nRet != DONGLE_SUCCESS) {
			System.out.printf("Dongle_Enum error. error code: 0x%08X .\n ", nRet);
			return;
		}
		System.out.printf("Enum Dongle ARM count: [%d] .\n", pdwDevCount[0]);

		//参数准备
		short[] pusVersion = new short[1];// 接收Cos版本号
		short[] pusType = new short[1];// 接收锁类型
		byte[] pbyIssueDate = new byte[8];// 接收锁日期
		int[] pdwAgentID = new int[1];// 接收Agent
		int[] pdwPID = new int[1];// 接收PID
		int[] pdwUID = new int[1];// 接收UID
		byte[] pbyHID = new byte[8];// 接收HID
		int[] pdwIsMother = new int[1];// 接收是否为母锁
		int[] pdwDevType = new int[1];// 接收设备类型

		//获取dongle信息
		for (int x = 0; x < pdwDevCount[0]; x++) {
			nRet = instance.getInfo(pbyDev, x, pusVersion, pusType, pbyIssueDate, pdwAgentID, pdwPID,
					pdwUID, pbyHID, pdwIsMother, pdwDevType);
			if (nRet != DONGLE_SUCCESS) {
				System.out.printf("GetDongleInfo error. error code: 0x%08X .\n ", nRet);
				return;
			} else {
				// The high byte is the major version and the low byte the minor, so 0x0102 prints
				// as 01.02.
				System.out.printf("Cos Version: %02d.%02d.\n", (pusVersion[0] & 0xff00) >> 8, (pusVersion[0] & 0xff));
				System.out.printf("Dongle type: 0x%02X.(0xFF表示标准版, 0x00为时钟锁,0x01为带时钟的U盘锁,0x02为标准U盘锁)\n", pusType[0]);
				// Each date byte is printed as two hex digits, so a byte of 0x24 shows as "24" and
				// the year reads 2024. The seventh and eighth bytes are not printed.
				System.out.printf("Dongle birthday: 20%02X-%02X-%02X %02X:%02X:%02X. \n", pbyIssueDate[0],
						pbyIssueDate[1], pbyIssueDate[2], pbyIssueDate[3], pbyIssueDate[4], pbyIssueDate[5]);
				System.out.printf("Dongle agent id: 0x%08X.\n", pdwAgentID[0]);
				System.out.printf("Dongle pid: 0x%08X.\n", pdwPID[0]);
				System.out.printf("Dongle uid: 0x%08X.\n", pdwUID[0]);
				// The eight HID bytes are printed back to back as sixteen hex digits with no
				// separator.
				System.out.printf("Dongle hid: %02X%02X%02X%02X%02X%02X%02X%02X .\n", pbyHID[0], pbyHID[1], pbyHID[2],
						pbyHID[3], pbyHID[4], pbyHID[5], pbyHID[6], pbyHID[7]);
				System.out.printf("Dongle isMother: 0x%02X. (0x01表示是母锁, 0x00表示不是母锁)\n", pdwIsMother[0]);
				System.out.printf("Dongle devType: 0x%02X. (0x01表示是HID设备, 0x00是CCID设备).\n", pdwDevType[0]);
			}
		}

	}

}
