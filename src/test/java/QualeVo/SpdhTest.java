/*
 * Runs one spdh layer through a whole message on a live terminal port: Initialise, then
 * ClearFIDData and Prepare, header set, Send and Receive, then header and FID values read back.
 * Prepare counts as one transaction. The test also checks the response code setter, hex conversion
 * both ways, and that a failed Initialise sets the transaction number back to 0.
 */
package QualeVo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

import com.zenmeza.Terminal;

/** The spdh calls around a transaction, over the spdh0160 stand-in and the terminal stand-in. */
public class SpdhTest {

	@Test
	public void headerResponseCodeTransmissionNumberAndConversions() throws Exception {
		try (Terminal terminal = new Terminal("/dev/ttyACM0")) {
			spdh layer = new spdh();
			assertEquals(0, layer.Initialise("/dev/ttyACM0"));
			String[] value = new String[1];

			// Taken before Prepare so the check after it holds whatever number the layer started
			// at.
			int transactions = layer.TranNumber();
			assertEquals(0, layer.ClearFIDData());
			assertEquals(0, layer.Prepare("123456", (byte) 'A', (byte) 'O', 4, false));
			assertEquals(transactions + 1, layer.TranNumber());
			assertEquals(0, layer.SetHeaderData(spdh.SPDH1_00_HEADERDATA_TERMINALID_VAL, "654321"));
			assertEquals(0, layer.Send());
			assertEquals(0, layer.Receive(false));
			assertEquals(0, layer.GetHeaderData(spdh.SPDH1_00_HEADERDATA_TERMINALID_VAL, value));
			assertEquals("654321", value[0]);
			assertEquals(0, layer.GetHeaderData(spdh.SPDH1_00_HEADERDATA_PROCCODE_VAL, value));
			// The 4 given to Prepare as its fourth argument comes back as the processing code "4".
			assertEquals("4", value[0]);
			assertEquals(0, layer.GetFIDData((byte) '9', (byte) 'f', value));
			assertEquals("53000117", value[0]);
			// A failed lookup returns nonzero and leaves value[0] as it was, so callers must check
			// the return code before reading the value.
			assertNotEquals(0, layer.GetFIDData((byte) '9', (byte) 'z', value));
			assertEquals("53000117", value[0]);
			assertNotEquals(0, layer.SetHeaderData(7, "x"));

			assertEquals(0, layer.GetLastRespCode());
			layer.SetRespCode(42);
			assertEquals(42, layer.GetLastRespCode());

			// Each byte becomes two uppercase hex digits, so 0xAB gives "AB". ConvertToBINARY
			// takes either case and refuses a non-hex digit such as G.
			assertEquals(0, layer.ConvertToASCII(new byte[] {0x01, (byte) 0xAB, 0x7F}, value));
			assertEquals("01AB7F", value[0]);
			byte[] binary = new byte[3];
			assertEquals(0, layer.ConvertToBINARY("01ab7F", binary));
			assertArrayEquals(new byte[] {0x01, (byte) 0xAB, 0x7F}, binary);
			assertNotEquals(0, layer.ConvertToBINARY("01AG", binary));

			// A port with no terminal makes Initialise fail, and the transaction number drops to
			// 0.
			assertNotEquals(0, layer.Initialise("/dev/no-such-port"));
			assertEquals(0, layer.TranNumber());
			layer.Terminate();
		}
	}
}
