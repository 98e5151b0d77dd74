package QualeVo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

import com.zenmeza.Terminal;

/** The PINPadAPI calls that the applet does not make, over the spdh0160 stand-in and the terminal stand-in. */
public class PINPadAPITest {

	private static final String TRACK = ";4000001234567899=25121011000012345678?";

	@Test
	public void callsTheAppletDoesNotMake() throws Exception {
		try (Terminal terminal = new Terminal("/dev/ttyACM0")) {
			PINPadAPI api = new PINPadAPI();
			assertEquals(0, api.Init("/dev/ttyACM0"));
			String[] value = new String[1];
			String[] other = new String[1];

			assertEquals(200, api.GetAPIVersionNumber(value, other));
			assertEquals("0200", value[0]);
			assertEquals(0, api.GetAndSetVersion("0200", value));
			assertEquals("S300-2.08", value[0]);
			terminal.expect("VERSION asked by 0200");
			assertEquals(0, api.StopScreen());
			terminal.expect("SCREEN: off");

			assertEquals(19, api.PollCard("Card?", "3", value));
			terminal.type("insert " + TRACK);
			terminal.expect("CARD inserted");
			assertEquals(0, api.PollCard("Card?", "3", value));
			assertEquals(PINPadAPI.PINPadAPI_CardType_ICC, value[0]);
			assertEquals(0, api.GetTrackData(2, value));
			assertEquals(TRACK, value[0]);
			assertEquals(0, api.GetTrackData(2, value, 1));
			assertEquals(TRACK, value[0]);
			assertEquals(13, api.GetTrackData(1, value));

			terminal.answer("PROMPT: PIN", "pin 1234");
			assertEquals(0, api.GetPIN(value, "PIN", other, 4, 6, 20, true));
			assertEquals("041234FEDCBA9876", value[0]);
			assertEquals("FFFF5300010000000001", other[0]);

			assertEquals(0, api.DeleteApplication("A0000000031010"));
			terminal.expect("APPLICATION deleted: A0000000031010");
			assertEquals(0, api.SetDebugState(true));
			terminal.expect("DEBUG on");
			assertEquals(0, api.SetDebugPort("COM2"));
			terminal.expect("DEBUG port COM2");
			assertEquals(0, api.SendDebugData("step 1"));
			terminal.expect("DEBUG: step 1");
			assertEquals(0, api.SystemTest("Rules: \u0002;=?\u001c\u0010 end"));

			spdh layer = api.ReturnSPDHLayer();
			int transactions = layer.TranNumber();
			assertEquals(0, api.StartScreen());
			assertEquals(transactions + 1, layer.TranNumber());
			assertSame(layer, api.ReturnSPDHLayer());
			api.Term();
		}
	}
}
