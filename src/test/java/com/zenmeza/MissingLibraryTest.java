/*
 * Starts PinApp with pax.dir pointing at an empty temporary directory, so none of the four device
 * libraries can be found. The test checks that the applet reports a setup problem, names each
 * missing library path in its device status and leaves PIN selection disabled.
 */
package com.zenmeza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JButton;

import org.junit.Test;

import pluginhost.AppletHost;

/** Runs in a JVM of its own, since spdh reads pax.dir once. */
public class MissingLibraryTest {

	@Test
	public void startWithTheDeviceLibrariesMissing() throws Exception {
		Path empty = Files.createTempDirectory("pax");
		try (Terminal terminal = new Terminal(PinAppTest.PORT)) {
			// Must be set before AppletHost loads the applet, because the value is taken when spdh
			// is first loaded.
			System.setProperty("pax.dir", empty.toString());
			AppletHost host = new AppletHost("com.zenmeza.PinApp");
			assertEquals("Problem setting up device.", PinAppTest.text(host, "txtOutput"));
			String status = PinAppTest.text(host, "txtDeviceStatus");
			for (String library : new String[] {"msvcr70.dll", "MSVCR70d.dll", "msvci70.dll", "spdh0160.dll"}) {
				// The status is the failure message, so a missing path shows the whole status.
				assertTrue(status, status.contains(empty + "/" + library));
			}
			assertFalse(((JButton) PinAppTest.field(host, "btnPinSelection")).isEnabled());
			host.close();
		}
	}
}
