import com.selrivia.dongle.DongleRunner0;

/**
 * A protected application's part: it calls the licence checks of DongleRunner0 and prints what
 * came back.
 */
public class DongleExample {
	public static void main(String[] args) {
		System.out.println("Licensed dongle found: " + DongleRunner0.getDongle());
		// Without a licensed dongle the tests expect an empty string here.
		System.out.println("Data string at position {0, 1}: \"" + DongleRunner0.getDataString(new byte[] { 0, 1 }) + "\"");
		// The tests expect an empty array for type 33, so the printed length should be 0.
		byte[] encoded = DongleRunner0.encodeData(new byte[] { 0, 33 }, "some data".getBytes());
		System.out.println("encodeData with type 33 (outside 1..32): " + encoded.length + " bytes");

		// a busy path: each request may schedule a check on the daemon timer, one in a hundred
		int requests = 300;
		for (int i = 0; i < requests; i++) {
			DongleRunner0.verifyOnePercentChance("Licence check failed.\n");
		}
		System.out.println(requests + " requests served, each with a 1% chance of a scheduled check");
	}
}
