/*
 * Runs MyDongle0 checks and counts each failure in errcount. A caller asks for a check directly or
 * through counted one-in-N calls, which schedules processVerify on a daemon timer. That run does a
 * time or random check and retries timeFix up to three times about once a day. After three failed
 * fixes or over 100 errors, it waits ten minutes and prints the caller's message.
 */
package com.selrivia.dongle;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class DongleRunner8 {

	/**
	 * 10 * 60 * 1000 = 600000 ms, the wait before the message prints.
	 */
	private static final long triggerDelay = 10 * 60 * 1000;
	
	private static int counter=0;
	private static int counterTT = 0;
	private static int counterThousand = 0;
	/**
	 * Call number in the current round of 100 that schedules a check, drawn from 0 to 99.
	 */
	private static int random = (int) (100 * Math.random());
	private static int randomTenThousand = (int) (10000 * Math.random());
	private static int randomThousand = (int) (1000 * Math.random());
	
	/**
	 * Daemon timer: its one thread runs each queued processVerify in turn, so a ten-minute sleep
	 * holds back later tasks.
	 */
	private static final Timer timer = new Timer(true);
	private static int errcount = 0;
	private static long checkTimeStamp = 0;
	
	static {
		// Runs when the class loads, so a failed getDongle counts one error before any
		// verification.
		getDongle();
	}
	
	private static void increaseError () {
		errcount++;
	}
	
	public static void verifyOnce(final Object message){
		timer.schedule(new TimerTask() {
			public void run() {
				processVerify(message);
			}
		}, (int) (60000 * Math.random()));
	}

	public static void verifyOnce(int second, final Object message) {
		timer.schedule(new TimerTask() {
			public void run() {
				processVerify(message);
			}
		}, second * 1000);
	}

	public static void verifyOnePercentChance(final Object message) {
		if(counter < 100){
			counter++;
			if(counter == random)
				verifyOnce(1,message);
		}else{
			// Reached on the call after the hundredth, so a round spans 101 calls and this call
			// only redraws the target.
			random = (int) (100 * Math.random());
			counter=0;
		}
	}

	public static void verifyOneThousandChance(final Object message) {
		if(counterThousand < 1000){
			counterThousand++;
			if(counterThousand == randomThousand)
				verifyOnce(1,message);
		}else{
			randomThousand = (int) (1000 * Math.random());
			counterThousand=0;
		}
	}

	public static void verifyOneTenThousandChance(final Object message) {
		if(counterTT < 10000){
			counterTT++;
			if(counterTT == randomTenThousand)
				verifyOnce(1,message);
		}else{
			randomTenThousand = (int) (10000 * Math.random());
			counterTT=0;
		}
	}
	
	private static synchronized void processVerify(Object message){

		final Random rand = new Random();
		// 0 to 4 picks randomCheck and 5 to 9 picks timeCheck, each half the time.
		final int type = rand.nextInt(10);

		if (type >= 5) {
			timeCheck();
		} else {
			randomCheck();
		}

		// Any exception, including an interrupted sleep, is caught and dropped, so the run ends
		// quietly.
		try {
			// the time fix runs at most about once a day
			if (System.currentTimeMillis() - checkTimeStamp > 24 * 60 * 60 * 1000 - 100000) {
				// The window is 86400000 - 100000 = 86300000 ms; checkTimeStamp starts at 0, so
				// the first run always enters.
				checkTimeStamp = System.currentTimeMillis();
				if (!timeFix()) {
					Thread.sleep(1000);
					if (!timeFix()) {
						Thread.sleep(1000);
						if (!timeFix()) {
							// Reached after three failed timeFix calls, which added three to
							// errcount.
							Thread.sleep((int) triggerDelay);
							System.out.print(message);
						}
					}
				}
			}
			
			// Checked on every run, so once past 100 each later run waits and prints again.
			if (errcount > 100) {
				Thread.sleep((int) triggerDelay);
				System.out.print(message);
			}

		} catch (Exception e) {

		}
	}
	
	public static boolean getDongle() {
		boolean flag = MyDongle0.getDongle();
		if (!flag)
			increaseError();
		return flag;		
	}

	public static boolean timeCheck() {
		boolean flag = MyDongle0.timeCheck();
		if (!flag)
			increaseError();
		return flag;
	}

	public static boolean timeFix() {
		boolean flag = MyDongle0.timeFix();
		if (!flag)
			increaseError();
		return flag;
	}

	public static boolean randomCheck() {
		boolean flag = MyDongle0.randomCheck();
		if (!flag)
			increaseError();
		return flag;		
	}

	/**
	 * Passes through without counting errors.
	 */
	public static byte[] getData(byte[] pos) {
		byte[] data = MyDongle0.getData(pos);
		return data;
	}

	public static String getDataString(byte[] pos) {
		String data = MyDongle0.getDataString(pos);
		return data;		
	}

	public static byte[] encodeData(byte[] type, byte[] data) {
		byte[] retdata = MyDongle0.encodeData(type, data);
		return retdata;		
	}

	public static byte[] decodeData(byte[] type, byte[] data) {
		byte[] retdata = MyDongle0.decodeData(type, data);
		return retdata;		
	}
	
}
