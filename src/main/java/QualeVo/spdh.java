/*
 * Wraps a native SPDH library through JNI. The constructor checks that four libraries exist under
 * the pax.dir folder, then loads them. Initialise asks the native side for a handle and keeps it
 * in SPDHHandle, and each handle-taking method passes that handle on unchanged. Results come back
 * as int error codes, with 0 treated as success; methods that return text do so through a
 * one-element String array that is filled only on success. SystemTest and the two conversion
 * methods take no handle.
 */
package QualeVo;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class spdh
{
	/**
	 * Native handle. It holds 0 until Initialise succeeds and is reset to 0 when Initialise fails,
	 * so calls made before a successful Initialise pass 0.
	 */
	int SPDHHandle;

	public static final int SPDH1_00_HEADERDATA_TRANTYPE_VAL      = 1;
	public static final int SPDH1_00_HEADERDATA_TIMEVAL_VAL       = 2;
	public static final int SPDH1_00_HEADERDATA_DATEVAL_VAL       = 3;
	public static final int SPDH1_00_HEADERDATA_PROCCODE_VAL      = 4;
	public static final int SPDH1_00_HEADERDATA_TERMINALID_VAL    = 5;
	public static final int SPDH1_00_HEADERDATA_RESPONSECODE_VAL  = 6;
	
	/**
	 * Every path is checked before any load. A missing file therefore fails with one message
	 * listing all absent paths, not with an error on the first one. HashMap has no fixed order, so
	 * the paths may be listed in any order.
	 */
	// The folder is the system property pax.dir, by default C:/PAX.
	private static final String paxDir = System.getProperty("pax.dir", "C:/PAX");
	private static final Map<String, String> libraries = new HashMap<String, String>() {{
	    put("msvcr70.dll", paxDir + "/msvcr70.dll");
	    put("MSVCR70d.dll", paxDir + "/MSVCR70d.dll");
	    put("msvci70.dll", paxDir + "/msvci70.dll");
	    put("spdh0160.dll", paxDir + "/spdh0160.dll");
	}};
	
	public spdh() throws Exception
	{		
		boolean missingFiles = false;
		// Built up only as a report; it is thrown only when at least one path is missing, and
		// otherwise discarded.
		StringBuilder message = new StringBuilder("Cannot find all required device libraries. Missing Libraries:");
		for (Map.Entry<String, String> library: libraries.entrySet()){
			File file = new File(library.getValue());
			if (!file.exists()) {
			    // file not present
			    missingFiles = true;
			    message.append("\n"); 
			    message.append(library.getValue());
			}
		}
		
		if (missingFiles) {
			throw new IllegalArgumentException(message.toString());
		}
		
		// The loads follow this fixed sequence rather than the map, so their order does not depend
		// on HashMap iteration.
		System.load(paxDir + "/msvcr70.dll");
		System.load(paxDir + "/MSVCR70d.dll");
		System.load(paxDir + "/msvci70.dll");
		System.load(paxDir + "/spdh0160.dll");
	}
	
	private native int SPDH1_00_TESTINTERNALS (java.lang.String R);
	/**
	 * Needs no handle, so it can be called before Initialise.
	 */
	public int SystemTest(java.lang.String Rules)
	{
		return SPDH1_00_TESTINTERNALS(Rules);			
	}	
	
	private native int SPDH1_00_INITJNI (int []H,java.lang.String P);
	public int Initialise(java.lang.String Port)
	{
		int error;
		// the native call returns the handle through this one-element array
		int [] CheatHandle = new int[1];
		
		// On a nonzero error, any value the native call wrote to CheatHandle[0] is ignored and the
		// handle becomes 0.
		error = SPDH1_00_INITJNI(CheatHandle,Port);
		
		if (error != 0)
			SPDHHandle = 0;
		else
			SPDHHandle = CheatHandle[0];
				
		return error;		
	}
	
	private native void SPDH1_00_TERMJNI (int Handle);
	public void Terminate()
	{
		// SPDHHandle keeps its value after this call, so later handle-taking calls still pass the
		// same number.
		SPDH1_00_TERMJNI(SPDHHandle);	
	}
	
	private native int SPDH1_00_SPDH_TRANNOJNI (int Handle);
	public int TranNumber()
	{
		return SPDH1_00_SPDH_TRANNOJNI(SPDHHandle);	
	}
	
	private native int SPDH1_00_GET_RESPONSE_CODEJNI (int Handle);
	public int GetLastRespCode()
	{
		return SPDH1_00_GET_RESPONSE_CODEJNI(SPDHHandle);			
	}
	
	private native void SPDH1_00_SET_RESPONSE_CODEJNI (int Handle,int RespCode);
	public void SetRespCode(int RespCode)
	{
		SPDH1_00_SET_RESPONSE_CODEJNI(SPDHHandle,RespCode);
	}
	
	private native int SPDH1_00_SPDH_PREPAREJNI (int Handle,java.lang.String TerminalID,byte MessageType,byte MessageSubType,int TransactionCode,boolean LastTransaction);
	public int Prepare(java.lang.String TerminalID,byte MessageType,byte MessageSubType,int TransactionCode,boolean LastTransaction)
	{
		return SPDH1_00_SPDH_PREPAREJNI(SPDHHandle,TerminalID,MessageType,MessageSubType,TransactionCode,LastTransaction);	
	}
	
	private native int SPDH1_00_SPDHSENDJNI (int Handle);
	public int Send()
	{
		return SPDH1_00_SPDHSENDJNI(SPDHHandle);	
	}
	
	private native int SPDH1_00_SPDHRECEIVEJNI (int Handle,boolean Last);
	public int Receive(boolean LastTransaction)
	{
		return SPDH1_00_SPDHRECEIVEJNI(SPDHHandle,LastTransaction);	
	}
	
	/*******************************************
	 * Fields functions
	 ******************************************/
	private native int SPDH1_00_SPDHGETFIDDATAJNI (int Handle,byte FID,byte SFID,Object [] Data);
	public int GetFIDData(byte FID, byte SFID, java.lang.String [] Data)
	{
		// One-element out-parameter for the native result. The caller's Data must also have at
		// least one element, and Data[0] is left untouched when the call fails.
		Object [] ObjectArray = new Object[1];

		int Error = SPDH1_00_SPDHGETFIDDATAJNI(SPDHHandle,FID,SFID,ObjectArray);
				
		// if successfull - copy data into array
		if (Error == 0)
			Data[0] = ObjectArray[0].toString();
		
		ObjectArray[0] = null;
		ObjectArray = null;
		
		return Error;
	}	

	private native int SPDH1_00_SPDHSETFIDDATAJNI (int Handle,byte FID,byte SFID,java.lang.String Data);
	public int SetFIDData(byte FID, byte SFID, java.lang.String Data)
	{
		return SPDH1_00_SPDHSETFIDDATAJNI(SPDHHandle,FID,SFID,Data);
	}
	
	private native void SPDH1_00_SPDHSETRECVTIMEOUTJNI (int Handle,int TimeOut);
	public void SetSPDHRecvTimeout(int TimeoutSecs)
	{
		SPDH1_00_SPDHSETRECVTIMEOUTJNI(SPDHHandle,TimeoutSecs);
	}
	
	private native int SPDH1_00_SPDHCLEARFIDSJNI (int Handle);
	public int ClearFIDData()
	{
		return SPDH1_00_SPDHCLEARFIDSJNI(SPDHHandle);
	}
	
	private native int SPDH1_00_SPDHSETHEADERDATAJNI (int Handle,int Element,java.lang.String Data);
	public int SetHeaderData(int Element, java.lang.String Data)
	{
		return SPDH1_00_SPDHSETHEADERDATAJNI(SPDHHandle,Element,Data);
	}
	
	private native int SPDH1_00_SPDHGETHEADERDATAJNI (int Handle,int Element,Object [] Data);
	public int GetHeaderData(int Element, java.lang.String [] Data)
	{
		// Same out-parameter pattern as GetFIDData, keyed by a header element number instead of an
		// FID and SFID pair.
		Object [] ObjectArray = new Object[1];

		int Error = SPDH1_00_SPDHGETHEADERDATAJNI(SPDHHandle,Element,ObjectArray);
		
		// if successfull - copy data into array
		if (Error == 0)
			Data[0] = ObjectArray[0].toString();
		
		ObjectArray[0] = null;
		ObjectArray = null;
		
		return Error;
	}

	private native int SPDH1_00_CONVERTTOASCII (byte [] Data,Object [] result);
	public int ConvertToASCII(byte [] BinaryData,java.lang.String [] ASCIIData)
	{
		// Takes no handle. ASCIIData[0] is set only when the native call returns 0, so a failing
		// conversion leaves the caller's earlier value in place.
		Object [] ObjectArray = new Object[1];

		int Error = SPDH1_00_CONVERTTOASCII(BinaryData,ObjectArray);

		// if successfull - copy data into array
		if (Error == 0)
			ASCIIData[0] = ObjectArray[0].toString();
		
		ObjectArray[0] = null;
		ObjectArray = null;
		
		return Error;
	}
	
	private native int SPDH1_00_CONVERTTOBINARY (java.lang.String Data,byte [] result);
	public int ConvertToBINARY (java.lang.String ASCIIData,byte [] BinaryData)
	{
		// The native side writes into the caller's BinaryData array, so the caller decides its
		// length before the call.
		return SPDH1_00_CONVERTTOBINARY(ASCIIData,BinaryData);
	}
	
	
}
