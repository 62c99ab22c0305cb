/*
 * Tests the licence checks and the byte reordering of the com.selrivia.dongle classes, using only
 * results that hold when no licensed dongle is present. They check that all ten runners' getDongle
 * answer false and leave MyDongle0.handle[0] at zero, and that randomCheck fails. They check that
 * getData and getDataString give empty results, and that encodeData and decodeData return empty
 * arrays for bad ids or data. Finally they check that all ten restorData copies rebuild the same
 * string from one data and key pair.
 */
package com.selrivia.dongle;

import static org.junit.Assert.*;

import org.junit.Test;

public class DongleRunnerTest {
	/**
	 * Lets the ten static getDongle methods share one array, so a single loop checks them all.
	 */
	private interface Check {
		boolean run();
	}

	/**
	 * Matches restorData's shape, so its ten copies can be checked in one loop.
	 */
	private interface Restore {
		String run(byte[] data, byte[] key);
	}

	@Test
	public void noRunnerFindsALicensedDongle() {
		Check[] runners = { DongleRunner0::getDongle, DongleRunner1::getDongle, DongleRunner2::getDongle,
				DongleRunner3::getDongle, DongleRunner4::getDongle, DongleRunner5::getDongle,
				DongleRunner6::getDongle, DongleRunner7::getDongle, DongleRunner8::getDongle,
				DongleRunner9::getDongle };
		for (Check runner : runners) {
			assertFalse(runner.run());
			// every dongle it opened for the check is closed again
			assertEquals(0, MyDongle0.handle[0]);
		}
	}

	@Test
	public void randomCheckFailsWithoutALicensedDongle() {
		assertFalse(DongleRunner0.randomCheck());
	}

	@Test
	public void getDataGivesNothingWithoutALicensedDongle() {
		assertEquals(0, DongleRunner0.getData(new byte[] { 0, 1 }).length);
		assertEquals(0, DongleRunner0.getData(new byte[] { 1 }).length);
		// A null id must also give an empty array rather than throw.
		assertEquals(0, DongleRunner0.getData(null).length);
		assertEquals("", DongleRunner0.getDataString(new byte[] { 0, 1 }));
	}

	@Test
	public void encodeAndDecodeRejectTypesOutsideTheirRange() {
		byte[] data = { 1, 2, 3 };
		assertEquals(0, DongleRunner0.encodeData(null, data).length);
		assertEquals(0, DongleRunner0.encodeData(new byte[] { 0, 1 }, new byte[0]).length);
		// Type bytes 0 and 33 lie just outside encodeData's range 1..32, so both ends are checked.
		assertEquals(0, DongleRunner0.encodeData(new byte[] { 0, 0 }, data).length);
		assertEquals(0, DongleRunner0.encodeData(new byte[] { 0, 33 }, data).length);
		// decodeData refuses an id of three bytes and the type bytes 6 and 0, and also refuses
		// null data with a valid id.
		assertEquals(0, DongleRunner0.decodeData(new byte[] { 0, 1, 0 }, data).length);
		assertEquals(0, DongleRunner0.decodeData(new byte[] { 0, 6 }, data).length);
		assertEquals(0, DongleRunner0.decodeData(new byte[] { 0, 0 }, data).length);
		assertEquals(0, DongleRunner0.decodeData(new byte[] { 0, 1 }, null).length);
	}

	@Test
	public void restorDataPutsEachByteWhereItsKeySays() {
		Restore[] copies = { MyDongle0::restorData, MyDongle1::restorData, MyDongle2::restorData,
				MyDongle3::restorData, MyDongle4::restorData, MyDongle5::restorData, MyDongle6::restorData,
				MyDongle7::restorData, MyDongle8::restorData, MyDongle9::restorData };
		// the key byte with its high bit set drops its data byte, and unfilled places trim away
		byte[] data = { 'c', 'a', 'x', 'b' };
		// Key 2 sends 'c' to index 2, 0 sends 'a' to 0, 0x80 drops 'x', and 1 sends 'b' to 1,
		// giving "abc".
		byte[] key = { 2, 0, (byte) 0x80, 1 };
		for (Restore copy : copies) {
			assertEquals("abc", copy.run(data, key));
		}
	}
}
