package com.zenmeza;

import com.zenmeza.pax.PinPadS300;

import jssc.SerialPortList;

/**
 * Factory for creating registered devices.
 *
 */
public class DeviceFactory {
	/**
	 * <p>Retrieves a device.</p>
	 * <p>Checks all COM ports to locate the device</p>
	 * @return the device
	 * @throws Exception generic exception thrown when attempting to retrieve the device
	 */
	public static IPinDevice CreateDevice() throws Exception
	{
		// When no port yields a device, this returns null rather than throwing.
		return findByCOMPort();
	}

	/**
	 * <p>Retrieves a device using the COM port it is attached to</p>
	 * @param comPort the COM port the device is connected to
	 * @return the device
	 * @throws Exception generic exception thrown when attempting to retrieve the device
	 */
	public static IPinDevice CreateDevice(String comPort) throws Exception
	{
		// Always builds a PinPadS300 and tries no other device type.
		return new PinPadS300(comPort);	
	}
	
	/**
	 * <p>Lists all active COM ports</p>
	 * @return a list of all active COM ports
	 */
	public static String[] activePorts(){
		// The port names come from jssc. An empty array means no port is probed.
		String portNames[] = SerialPortList.getPortNames();
        System.out.println("Number of serial ports:" + portNames.length);
		return portNames;
	}
	
	/**
	 * <p>Loops all active COM ports to locate the device</p>
	 * @return the pin device, or null if no port has one	  
	 * @throws Exception generic exception thrown when attempting to retrieve the device
	 */
	private static IPinDevice findByCOMPort() throws Exception{
		// Ports are tried in the order jssc lists them, and the first one that opens is returned.
		// Later ports are never probed.
		for(String port:activePorts()){
			System.out.println("Checking Serial Port: " + port);
			try{
				IPinDevice device = CreateDevice(port);
				System.out.println("Device Found!");
				return device;
			}
			catch(DeviceException dex ){
				dex.printStackTrace();
			}
		}
		System.out.println("No port found.");
		return null;
	}
}
