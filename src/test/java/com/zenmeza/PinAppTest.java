/*
 * Drives PinApp inside AppletHost with its BankPage, while a Terminal process plays the pad's
 * operator. Private fields are read by reflection, and buttons are clicked on the Swing event
 * thread. Before each test the saved port file is deleted so the applet starts on its first port.
 * waitFor and idle poll until a selection or reset finishes, and the cases cover start, magnetic
 * and chip selection, refusals, reset and close.
 */
package com.zenmeza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Label;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import pluginhost.AppletHost;
import pluginhost.BankPage;

/** PinApp in its page, as the plug-in hosts it, over the PAX library stand-ins and the terminal stand-in. */
public class PinAppTest {

	/**
	 * Package-private so DeviceFactoryTest and MissingLibraryTest use the same port.
	 */
	static final String PORT = "/dev/ttyACM0";
	private static final String TRACK = ";4000001234567899=25121011000012345678?";
	/**
	 * The file in pax.dir that holds the port the applet last opened.
	 */
	private static final Path SAVED_PORT = Paths.get(Terminal.PAX_DIR, "default");

	private Terminal terminal;
	private AppletHost host;

	@Before
	public void plugIn() throws Exception {
		Files.deleteIfExists(SAVED_PORT);
		// The terminal must be printing before the applet starts so the applet finds a pad on
		// PORT.
		terminal = new Terminal(PORT);
	}

	@After
	public void unplug() throws Exception {
		if (host != null) {
			host.close();
		}
		terminal.close();
	}

	static Object field(AppletHost host, String name) throws Exception {
		// Looked up on PinApp and read from the host's applet, so name must be a field PinApp
		// declares.
		Field field = PinApp.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(host.applet);
	}

	static String text(AppletHost host, String name) throws Exception {
		Object component = field(host, name);
		// AWT labels and Swing text components are read alike. A field of any other type throws
		// ClassCastException.
		return component instanceof Label ? ((Label) component).getText() : ((JTextComponent) component).getText();
	}

	private String text(String name) throws Exception {
		return text(host, name);
	}

	private boolean enabled(String button) throws Exception {
		return ((JButton) field(host, button)).isEnabled();
	}

	private void waitFor(String name, String expected) throws Exception {
		// Polls every 20 ms for up to 1500 rounds, about 30 seconds. The final assert reports the
		// last text seen if it never matched.
		for (int i = 0; i < 1500 && !expected.equals(text(name)); i++) {
			Thread.sleep(20);
		}
		assertEquals(expected, text(name));
	}

	private void click(String button) throws Exception {
		// invokeAndWait returns only after the button's listeners have run on the event thread.
		SwingUtilities.invokeAndWait(((JButton) field(host, button))::doClick);
	}

	/** Starts the applet in its page and waits for the pad's start screen. */
	private void open() throws Exception {
		host = new AppletHost("com.zenmeza.PinApp");
		// Matches the row and column prefix only, so any start text passes.
		terminal.expect("SCREEN 12,0:");
	}

	private void presentCard(String operator) throws Exception {
		click("btnPinSelection");
		// Typing waits for the prompt so the terminal reads the line as the presented card.
		terminal.expect("PROMPT: Present Card");
		terminal.type(operator);
	}

	private void enterPins(String first, String second) throws Exception {
		terminal.expect("PROMPT: Enter PIN");
		terminal.type("pin " + first);
		terminal.expect("PROMPT: Re-enter PIN");
		terminal.type("pin " + second);
	}

	/** Waits until the selection has ended and both buttons are back. */
	private void idle() throws Exception {
		// Reset comes back once the selection has ended. Select PIN must be enabled by then too.
		for (int i = 0; i < 1500 && !enabled("btnReset"); i++) {
			Thread.sleep(20);
		}
		assertTrue(enabled("btnPinSelection"));
	}

	@Test
	public void startOpensThePadOnThePortSavedLastTimeAndSavesIt() throws Exception {
		try (Terminal second = new Terminal("/dev/ttyACM1")) {
			// The saved port names the second terminal, so the applet opens it even though the
			// combo box lists PORT first. The first terminal prints no SCREEN line, and the port
			// is saved again without the newline.
			Files.writeString(SAVED_PORT, "/dev/ttyACM1\n");
			host = new AppletHost("com.zenmeza.PinApp");
			JComboBox<?> ports = (JComboBox<?>) field(host, "cbComPorts");
			assertEquals(PORT, ports.getItemAt(0));
			assertEquals("/dev/ttyACM1", ports.getSelectedItem());
			second.expect("SCREEN 0,0: Terminal Ready");
			assertEquals(0, terminal.count("SCREEN"));
			assertEquals("Click \"Select PIN\" to capture PIN", text("txtOutput"));
			assertTrue(enabled("btnPinSelection"));
			assertEquals("/dev/ttyACM1", Files.readString(SAVED_PORT));
			host.close();
		}
	}

	@Test
	public void startOpensThePadWhenThePortCannotBeSaved() throws Exception {
		// A directory in the file's place makes saving fail, yet start still succeeds. The
		// directory is removed so later tests can write the file.
		Files.createDirectory(SAVED_PORT);
		open();
		assertEquals("Click \"Select PIN\" to capture PIN", text("txtOutput"));
		assertTrue(enabled("btnPinSelection"));
		Files.delete(SAVED_PORT);
	}

	@Test
	public void startWithNoTerminalAnsweringThenResetOpensTheChosenPort() throws Exception {
		// With the terminal stopped, start fails and Select PIN stays disabled. Reset after
		// resuming opens the chosen port.
		terminal.hang(true);
		host = new AppletHost("com.zenmeza.PinApp");
		assertEquals("Error occured initialising App.", text("txtDeviceStatus"));
		assertFalse(enabled("btnPinSelection"));
		terminal.hang(false);
		click("btnReset");
		terminal.expect("SCREEN 0,0: Terminal Ready");
		waitFor("txtOutput", "Click \"Select PIN\" to capture PIN");
		assertTrue(enabled("btnPinSelection"));
	}

	@Test
	public void selectPinWithMagneticCard() throws Exception {
		open();
		presentCard("swipe " + TRACK);
		enterPins("1234", "1234");
		// BIN 400000 gives the product and the 4 to 6 limits. The page records the PAN with length
		// 4, worked out from the PIN block.
		waitFor("txtDeviceStatus", "PIN Selection complete.");
		assertEquals("Visa Classic", text("txtCardProduct"));
		assertEquals("400000", text("txtBinCode"));
		assertEquals("4 to 6", text("txtPinLength"));
		assertEquals(List.of("4000001234567899 4"), host.page.selections);
		terminal.expect("SCREEN 1,4: Finished");
		terminal.expect("SCREEN 2,3: Thank you!");
		terminal.expect("SCREEN 0,0: Terminal Ready");
	}

	@Test
	public void selectPinWithChipCard() throws Exception {
		open();
		presentCard("insert ;5100001111222233=27121010000?");
		// An inserted card makes the applet add an application on the pad before asking for the
		// PIN, then ask for the card's removal.
		terminal.expect("APPLICATION added");
		enterPins("98765", "98765");
		terminal.expect("PROMPT: Remove Card");
		terminal.type("remove");
		waitFor("txtDeviceStatus", "PIN Selection complete.");
		assertEquals("Mastercard Gold", text("txtCardProduct"));
		// Five digits entered, so the page records length 5.
		assertEquals(List.of("5100001111222233 5"), host.page.selections);
		terminal.expect("SCREEN 2,3: Thank you!");
		idle();
	}

	@Test
	public void selectPinRefused() throws Exception {
		open();
		presentCard("swipe " + TRACK);
		// Two different PINs end the selection with "PIN Mismatch" on the pad and in the status.
		// Nothing is recorded.
		enterPins("1234", "4321");
		terminal.expect("SCREEN 0,0: PIN Mismatch");
		assertEquals("PIN Mismatch", text("txtDeviceStatus"));
		idle();

		presentCard("swipe ;1234560000000006=2512?");
		// BIN 123456 is not in BankPage.BINS, so the page's refusal text becomes the status.
		waitFor("txtDeviceStatus", "This card was not issued by the bank.");
		idle();

		click("btnPinSelection");
		terminal.expect("PROMPT: Present Card");
		terminal.type("cancel");
		waitFor("txtDeviceStatus", "Error Code: 42 User cancelled request.");
		idle();
		assertTrue(host.page.selections.isEmpty());

		// The plug-in stops the applet when its page is left, and the button stays.
		host.applet.stop();
		click("btnPinSelection");
		waitFor("txtOutput", "No device available to perform action.");
		idle();
		assertEquals("No device available to perform action.", text("txtOutput"));

		host.close();
		terminal.close();
		// With this option the pad gives no usable serial, so the page refuses the session key and
		// the pad never prompts.
		terminal = new Terminal(PORT, "-s", "");
		open();
		click("btnPinSelection");
		waitFor("txtDeviceStatus", "The terminal's serial number could not be read.");
		idle();
		assertEquals(0, terminal.count("PROMPT"));
	}

	@Test
	public void pinLengthDefaultsWhenThePageLeavesItUnset() throws Exception {
		// BINS is static, so this entry stays for later tests in the same JVM. Null limits make
		// the applet show its 4 to 8 default.
		BankPage.BINS.put("999999", new String[] {"Staff Card", null, null});
		open();
		presentCard("swipe ;9999990000000001=2512?");
		terminal.expect("PROMPT: Enter PIN -- type pin <4 to 8 digits>");
		assertEquals("4 to 8", text("txtPinLength"));
		terminal.type("cancel");
		waitFor("txtDeviceStatus", "Error Code: 42 User cancelled request.");
		idle();
	}

	@Test
	public void resetRebootsThePadAndFindsItAgain() throws Exception {
		open();
		// Reset on a working pad shows Restarting, reboots it and opens it again.
		click("btnReset");
		terminal.expect("SCREEN 2,1: Restarting..");
		terminal.expect("REBOOT");
		terminal.expect("SCREEN 0,0: Terminal Ready");
		waitFor("txtOutput", "Click \"Select PIN\" to capture PIN");
		assertTrue(enabled("btnPinSelection"));
	}

	@Test
	public void closeReleasesThePadAndClosesThePage() throws Exception {
		open();
		// Cancel clears the pad's screen and makes the page run ClosePinApplet, which closes the
		// host window. After that getSerial gives an empty string.
		click("btnCancel");
		terminal.expect("SCREEN: cleared");
		assertFalse(host.applet.isDisplayable());
		assertEquals("", ((PinApp) host.applet).getSerial());
	}

	@Test
	public void getSerialGivesTheTerminalSerial() throws Exception {
		open();
		assertEquals("53000117", ((PinApp) host.applet).getSerial());
	}

	@Test
	public void leavingThePageStopsAndDestroysTheApplet() throws Exception {
		open();
		// Closing the host runs stop and destroy, which release the pad.
		host.close();
		terminal.expect("SCREEN: cleared");
		assertEquals("", ((PinApp) host.applet).getSerial());
	}
}
