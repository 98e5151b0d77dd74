/*
 * Stand-in for the bank's page that hosts PinApp: the window object whose script functions
 * GetSessionKey, LoadParameters, DoPinSelection and ClosePinApplet the applet calls. Results are
 * script objects with Status (0 done, 1 refused) and either their values or an Exception text.
 */
package pluginhost;

import java.applet.Applet;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import netscape.javascript.JSObject;

public class BankPage extends JSObject {

	/** The card BINs the bank issues: product, least and most PIN digits. */
	public static final Map<String, String[]> BINS = new HashMap<>(Map.of(
			"400000", new String[] {"Visa Classic", "4", "6"},
			"510000", new String[] {"Mastercard Gold", "4", "6"},
			"620000", new String[] {"Debit Card", "4", "8"}));

	/** The selections recorded, each as the card's PAN and the PIN's length. */
	public final List<String> selections = new CopyOnWriteArrayList<>();

	private final Applet applet;
	private final Runnable closePinApplet;
	private final SecureRandom random = new SecureRandom();

	BankPage(Applet applet, Runnable closePinApplet) {
		super(applet);
		this.applet = applet;
		this.closePinApplet = closePinApplet;
	}

	@Override
	public Object call(String methodName, Object... args) {
		try {
			switch (methodName) {
			case "GetSessionKey":
				String serial = (String) applet.getClass().getMethod("getSerial").invoke(applet);
				if (serial == null || serial.isBlank()) {
					return refused("The terminal's serial number could not be read.");
				}
				return new Result(Map.of("Status", 0, "TrackSessionKey", newKey(), "PinSessionKey", newKey()));
			case "LoadParameters":
				String pan = pan((String) args[0]);
				String[] card = card(pan);
				Map<String, Object> parms = new HashMap<>(Map.of("Status", 0, "Parm1", card[0], "Parm2", pan.substring(0, 6)));
				parms.put("Parm3", card[1]);
				parms.put("Parm4", card[2]);
				return new Result(parms);
			case "DoPinSelection":
				pan = pan((String) args[0]);
				card = card(pan);
				int length = pinLength((String) args[1], pan);
				if ((card[1] != null && length < Integer.parseInt(card[1])) || (card[2] != null && length > Integer.parseInt(card[2]))) {
					return refused("The PIN's length is not allowed for this card.");
				}
				selections.add(pan + " " + length);
				System.out.println("Page: PIN selected for card " + pan + ", " + length + " digits");
				return new Result(Map.of("Status", 0));
			default:
				return refused("The page has no function " + methodName);
			}
		}
		catch (Exception e) {
			return refused(e.getMessage());
		}
	}

	@Override
	public Object eval(String s) {
		if (!s.equals("ClosePinApplet()")) {
			throw new IllegalArgumentException("The page cannot run " + s);
		}
		closePinApplet.run();
		return null;
	}

	@Override
	public Object getMember(String name) {
		return null;
	}

	private String newKey() {
		return String.format("%032X", new BigInteger(128, random));
	}

	private static String[] card(String pan) {
		String[] card = pan.length() < 6 ? null : BINS.get(pan.substring(0, 6));
		if (card == null) {
			throw new IllegalArgumentException("This card was not issued by the bank.");
		}
		return card;
	}

	/** The PAN: the digits after an optional ';' up to the first non-digit. */
	private static String pan(String track) {
		Matcher matcher = Pattern.compile(";?(\\d*)").matcher(track);
		matcher.lookingAt();
		return matcher.group(1);
	}

	/** The PIN's length from an ISO 9564 format 0 block: the block less the PAN's 12 digits before its check digit. */
	private static int pinLength(String pinBlock, String pan) {
		String digits = "000000000000" + pan.substring(0, pan.length() - 1);
		long pinField = Long.parseUnsignedLong(pinBlock, 16) ^ Long.parseLong(digits.substring(digits.length() - 12), 16);
		if ((pinField >>> 60) != 0) {
			throw new IllegalArgumentException("The PIN block is not in ISO 9564 format 0.");
		}
		return (int) (pinField >>> 56);
	}

	private static JSObject refused(String exception) {
		return new Result(Map.of("Status", 1, "Exception", String.valueOf(exception)));
	}

	/** A script object that holds values. */
	private static class Result extends JSObject {
		private final Map<String, Object> members;

		Result(Map<String, Object> members) {
			this.members = members;
		}

		@Override
		public Object call(String methodName, Object... args) {
			throw new UnsupportedOperationException(methodName);
		}

		@Override
		public Object eval(String s) {
			throw new UnsupportedOperationException(s);
		}

		@Override
		public Object getMember(String name) {
			return members.get(name);
		}
	}
}
