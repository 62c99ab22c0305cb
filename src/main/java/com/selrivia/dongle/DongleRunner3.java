/*
 * Runs MyDongle0 checks behind wrappers that count failures, and schedules more checks at random
 * on a daemon timer. The verifyOne...Chance methods choose one call per counter cycle to schedule
 * verifyOnce, and the scheduled task enters processVerify. There one random check runs, a timeFix
 * retry happens about daily, and value is printed after a ten-minute sleep when failures persist.
 * Data and codec wrappers only forward results.
 */
package com.selrivia.dongle;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class DongleRunner3 {
	private static int counter = 0;		// 1%
	private static int counterTT = 0;	//0.01%
	private static int counterThousand = 0;	//0.1%
	private static int random = (int)(100 * Math.random());
	private static int randomTenThousand = (int)(10000 * Math.random());
	private static int randomThousand = (int)(1000 * Math.random());
	private static final long triggerDelay = 10*60*1000;
	/**
	 * Daemon, so it never keeps the JVM running; its one thread runs tasks in turn, so a sleeping
	 * task stalls the others.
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
		// The delay is 0..59,999 ms; e.g. Math.random() of 0.5 gives 30,000 ms.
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
		// Counts calls 1..100 and fires on the call equal to random; e.g. 12 fires on call 12, and
		// the call after the 100th only resets and redraws, so cycles are 101 calls long.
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
        // Values 5..9 run timeCheck and 0..4 run randomCheck, roughly half each.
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
    		
    		// errcount is never reset, so past 100 every run sleeps ten minutes and prints value.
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
