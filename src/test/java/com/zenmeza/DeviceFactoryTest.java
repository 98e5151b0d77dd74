/*
 * Tests DeviceFactory and the IPinDevice it returns against a running terminal process. Before
 * each test a Terminal opens the port; after it, any device is disposed before the terminal
 * closes. readCard starts a thread that answers the pad's prompt while getTrackData blocks on the
 * pad. Pad error codes come back as DeviceException, with messages of the form "Error Code: N
 * text".
 */
package com.zenmeza;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;

import com.zenmeza.pax.PinPadS300;

/** DeviceFactory and PinPadS300 as a library, over the PAX library stand-ins and the terminal stand-in. */
public class DeviceFactoryTest {

	private static final String TRACK = ";4000001234567899=25121011000012345678?";

	private Terminal terminal;
	/**
	 * Set by each test; unplug disposes it only if a test created one.
	 */
	private IPinDevice device;

	@Before
	public void plugIn() throws Exception {
		terminal = new Terminal(PinAppTest.PORT);
	}

	@After
	public void unplug() throws Exception {
		if (device != null) {
			device.dispose();
		}
		terminal.close();
	}

	private String readCard(String operator) throws Exception {
		// Uses the pad's own prompt and a 20 second timeout.
		return readCard(operator, "Present Card", 20);
	}

	private String readCard(String operator, String prompt, int timeout) throws Exception {
		// Started before getTrackData because that call blocks until the pad has a card; the
		// thread types once the prompt line appears.
		Thread thread = terminal.answer("PROMPT: " + prompt, operator);
		try {
			return device.getTrackData(prompt, timeout, "0123456789ABCDEF0123456789ABCDEF");
		}
		finally {
			// Joined so the answering thread has finished its expect before the next step reads
			// the terminal's lines.
			thread.join();
		}
	}

	private void assertDeviceError(String message, ThrowingRunnable call) {
		// Checks both the exception type and its exact message text.
		assertEquals(message, assertThrows(DeviceException.class, call).getMessage());
	}

	@Test
	public void createDeviceFindsTheTerminalAndRunsEachOperation() throws Exception {
		// Only the port with a terminal answering is listed.
		assertArrayEquals(new String[] {PinAppTest.PORT}, DeviceFactory.activePorts());
		device = DeviceFactory.CreateDevice();
		assertEquals(PinAppTest.PORT, device.getComPort());

		device.clearScreen();
		terminal.expect("SCREEN: cleared");
		device.displayText(1, 2, "Hello");
		terminal.expect("SCREEN 1,2: Hello");
		// The pad prints only the row and column, not the two trailing arguments.
		device.displayText(11, 0, "Small", 6, 2);
		terminal.expect("SCREEN 11,0: Small");
		((PinPadS300) device).Beep(PinPadS300.BeepType.RIPPLE);
		terminal.expect("BEEP 2");
		assertEquals("53000117", device.getTerminalSerial());
		// Here the call returns the first six characters of the key it was given.
		assertEquals("FEDCBA", device.setPinSessionKey("FEDCBA9876543210FEDCBA9876543210"));

		assertEquals(TRACK, readCard("swipe " + TRACK));
		terminal.answer("PROMPT: Enter PIN", "pin 1234");
		assertEquals("041234FEDCBA9876", device.getPINBlock("Enter PIN", 4, 6, 20));

		// A swiped card returns the raw track. An inserted one returns the track without ';' and
		// '?' and with 'D' for '=', so ";4000001234567899=2512…?" becomes
		// "4000001234567899D2512…".
		assertEquals("4000001234567899D25121011000012345678", readCard("insert " + TRACK));
		terminal.answer("PROMPT: Remove Card", "remove");
		device.removeCard("Remove Card", 20);
		terminal.expect("CARD removed");

		// The pad prints REBOOT and then clears its screen.
		device.reboot();
		terminal.expect("REBOOT");
		terminal.expect("SCREEN: cleared");
		device.dispose();
		// Opening the same port again works after dispose, so dispose releases it.
		device = DeviceFactory.CreateDevice(PinAppTest.PORT);
		assertEquals("53000117", device.getTerminalSerial());
	}

	@Test
	public void deviceErrorCodesBecomeDeviceExceptions() throws Exception {
		device = DeviceFactory.CreateDevice(PinAppTest.PORT);
		// A swipe with no track data gives code 13.
		assertDeviceError("Error Code: 13 Error reading card.", () -> readCard("swipe"));
		// A 1 second timeout with no card gives code 19, and the pad prints TIMEOUT.
		assertDeviceError("Error Code: 19 Timed out waiting for card.", () -> device.getTrackData("Present Card", 1, "KEY"));
		terminal.expect("TIMEOUT");
		assertDeviceError("Error Code: 42 User cancelled request.", () -> readCard("cancel"));
		// A port with no terminal gives code 2.
		assertDeviceError("Error Code: 2 An unknown device error has occured.", () -> DeviceFactory.CreateDevice("/dev/no-such-port"));
		terminal.hang(true);
		// A stopped terminal gives code 5 when the device is created.
		assertDeviceError("Error Code: 5 Timed out wating for response.", () -> DeviceFactory.CreateDevice(PinAppTest.PORT));
	}

	@Test
	public void removeCardTriesThreeTimesWhileTheTerminalAnswers5() throws Exception {
		device = DeviceFactory.CreateDevice(PinAppTest.PORT);
		readCard("insert " + TRACK);
		// Each attempt prompts and sends beep 0, so three prompts and three beeps after the card
		// was read show three attempts before the code-5 error.
		assertDeviceError("Error Code: 5 Timed out wating for response.", () -> device.removeCard("Remove Card", 1));
		assertEquals(3, terminal.count("PROMPT: Remove Card"));
		assertEquals(3, terminal.count("BEEP 0"));
	}

	@Test
	public void beepTypeAndDisplayTextAreCheckedBeforeAnythingIsSent() throws Exception {
		device = DeviceFactory.CreateDevice(PinAppTest.PORT);
		// Beep 3, the prompt "Present Your Card" and a negative row are each refused with
		// IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> device.beep(3));
		assertThrows(IllegalArgumentException.class, () -> device.getTrackData("Present Your Card", 20, "KEY"));
		assertThrows(IllegalArgumentException.class, () -> device.displayText(-1, 0, "Hello"));
		device.beep(2);
		terminal.expect("BEEP 2");
		// No PROMPT or SCREEN line means the refused calls sent nothing to the pad, while beep 2
		// went through.
		assertEquals(0, terminal.count("PROMPT"));
		assertEquals(0, terminal.count("SCREEN"));
	}
}
