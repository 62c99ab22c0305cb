/*
 * Wraps the static calls of MyDongle0 with a shared failure count and runs randomized checks on a
 * daemon timer. Each verifyOne...Chance call advances a counter, and one call per cycle schedules
 * verifyOnce, whose task runs processVerify. That runs one random check, then a timeFix retry at
 * most about daily, and prints value after a ten-minute sleep when checks keep failing. Boolean
 * wrappers count failures, while the data and codec wrappers do not.
 */
package com.selrivia.dongle;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class DongleRunner0 {
	private static int counter = 0;		// 1%
	private static int counterTT = 0;	//0.01%
	private static int counterThousand = 0;	//0.1%
	private static int random = (int)(100 * Math.random());
	private static int randomTenThousand = (int)(10000 * Math.random());
	private static int randomThousand = (int)(1000 * Math.random());
	private static final long triggerDelay = 10*60*1000;
	/**
	 * Daemon thread, so pending checks never keep the JVM running, and because it runs tasks one
	 * at a time a sleeping task delays every later one.
	 */
	private static final Timer timer = new Timer(true);
	private static int errcount = 0;
	private static long checkTimeStamp = 0; 

	static {
		getDongle();
	}
	
	private static void increaseError() {
		errcount ++;
	}

	// schedule a verification at a random delay within 60 seconds.
	public static void verifyOnce(final Object value) {
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				processVerify(value);
			}
		}, (int)(60*1000*Math.random()));
	}

	// schedule a verification after the given number of seconds.
	public static void verifyOnce(int second, final Object value) {
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				processVerify(value);
			}
		}, second * 1000);
	}

	// 1% chance to check.
	public static void verifyOnePercentChance(Object value) {
		// Counts calls 1..100 and schedules a check one second later on the call that reaches the
		// target; e.g. random 37 fires on the 37th call, and the call after the 100th only resets
		// and redraws, so a cycle spans 101 calls.
		if (counter < 100) {
			counter++;
			if (counter == random)
				verifyOnce(1, value);
		} else {
			random = (int)(100 * Math.random());
			counter = 0;
		}
	}

	// 0.1% chance to check
	public static void verifyOneThousandChance(Object value) {
		if (counterThousand < 1000) {
			counterThousand ++;
			if (counterThousand == randomThousand)
				verifyOnce(1, value);
		} else {
			randomThousand = (int)(1000 * Math.random());
			counterThousand = 0;
		}
	}

	// 0.01% chance to check
	public static void verifyOneTenThousandChance(Object value) {
		if (counterTT < 10000) {
			counterTT ++;
			if (counterTT == randomTenThousand)
				verifyOnce(1, value);
		} else {
			randomTenThousand = (int)(10000 * Math.random());
			counterTT = 0;
		}
	}
	
	private synchronized static void processVerify(Object value) {
        Random rd=new Random(); 
        // nextInt(10) gives 0..9, so 5..9 runs timeCheck and 0..4 runs randomCheck, about half
        // each; their results matter only through errcount.
        int type = rd.nextInt(10);
        if (type >= 5)  {
        		timeCheck();
        } else
			randomCheck();
        try {
        	// roughly once a day
        	if (System.currentTimeMillis() - checkTimeStamp > 86300000L) {
    			checkTimeStamp = System.currentTimeMillis();
    			if (!timeFix()) {
    				Thread.sleep(1000);
    				if (!timeFix()) {
    					Thread.sleep(1000);
    					if (!timeFix()) {
    						Thread.sleep(triggerDelay);
    						System.out.print(value);
    					}
    				}
    			}
    		}
    		
    		// errcount is never reset, so past 100 failures every later run sleeps ten minutes and
    		// prints value.
    		if (errcount > 100) {
    			Thread.sleep(triggerDelay);
    			System.out.print(value);
    		}
        } catch (Exception e) {}
	}
	
	public static boolean getDongle() {
		boolean ret = MyDongle0.getDongle();
		if (!ret) increaseError();
		return ret;
	}
	
	public static boolean timeCheck() {
		boolean ret =  MyDongle0.timeCheck();
		if (!ret) increaseError();
		return ret;
	}
	
	public static boolean timeFix() {
		boolean ret =  MyDongle0.timeFix();
		if (!ret) increaseError();
		return ret;
	}

	public static boolean randomCheck() {
		boolean ret =  MyDongle0.randomCheck();
		if (!ret) increaseError();
		return ret;
	}

	public static byte[] getData(byte[] pos) {
		byte[] data =  MyDongle0.getData(pos);
		return data;
	}
	
	public static String getDataString(byte[] pos) {
		String data =  MyDongle0.getDataString(pos);
		return data;
	}
	
	public static byte[] encodeData(byte[] type, byte[] data) {
		byte[] retdata =  MyDongle0.encodeData(type, data);
		return retdata;
	}
	
	public static byte[] decodeData(byte[] type, byte[] data) {
		byte[] retdata =  MyDongle0.decodeData(type, data);
		return retdata;
	}
}
