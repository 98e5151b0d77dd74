package com.zenmeza;

/**
 * Contract for a PIN pad obtained through DeviceFactory. dispose, getLocation, getVendorId,
 * getProductId and getComPort declare no checked exceptions, so implementations cannot throw
 * checked exceptions from them. All other operations may throw. Timeouts are in seconds
 * throughout.
 */
public interface IPinDevice{
	
	/**
	 * <p>Disposes of the USB/COM Port connection. Should be called before exiting</p>
	 */
	void dispose();
	
	/**
	 * <p>Gets the serial number of the terminal being used</p>
	 * @return the serial number of the terminal being used
	 */
	public String getTerminalSerial() throws Exception;

	/**
	 * <p>Gets the USB location of the device that is currently being used</p>
	 * @return the USB location of the device that is currently being used
	 */
	public String getLocation();
	
	/**
	 * <p>Gets the vendor ID of the device that is currently being used</p>
	 * @return the vendor ID of the device that is currently being used
	 */
	public short getVendorId();
	
	/**
	 * <p>Gets the product ID of the device that is currently being used</p>
	 * @return the product ID of the device that is currently being used
	 */
	public short getProductId();
	
	/**
	 * <p>Sets the pin session key that will be used for encryption of the terminal session</p>
	 * @param KSN the key serial number for encryption
	 * @return the pin session key that will be encrypted. 
	 * The pin session key is in DUKPT format and is hex decoded
	 * @throws DeviceException exception thrown by device
	 * @throws Exception generic exception thrown when attempting to retrieve the pin session key
	 */
	public String setPinSessionKey(String KSN) throws Exception;
	
	/**
	 * <p>Gets the track data from the card that has been swiped</p>
	 * @param fixedInfo any fixed information to be added to the start of the track data.
	 *  A line break needs to be added at the end of the fixed information. Leave empty 
	 *  if not required.
	 * @param timeout the timeout when reading the track data in seconds
	 * @param prompt the prompt that is displayed when reading track data
	 * @return the track data as read from the swipe device
	 * @throws Exception generic exception thrown when reading the track data
	 */
	String getTrackData(String fixedInfo, int timeout, String prompt) throws Exception;
	
	/**
	 * <p>Gets the PIN block</p>
	 * @param pan the PAN that is used to format the PIN Block and prompt for PIN
	 * @param timeout the timeout when reading the PIN in seconds
	 * @param min the minimum PIN length
	 * @param max the maximum PIN length
	 * @return the pin block / encrypted data
	 * @throws Exception generic exception thrown when reading the pin
	 */
	String getPINBlock(String pan, int timeout, int min, int max) throws Exception;
	
	/**
	 * <p>Waits for the operator to remove the card</p>
	 * @param msg the message to display when waiting for removal of the card. If this param
	 * is null or empty the default message is displayed. 
	 * @param timeout the timeout in seconds waiting for the operator to remove the card
	 * @throws Exception generic exception thrown when awaiting the removal of the card
	 */
	void removeCard(String msg, int timeout) throws Exception;
	
	/**
	 * <p>Gets the COM Port that is currently being used by the device manager to talk to the device</p>
	 * @return the COM Port that is currently being used by the device manager to talk to the device
	 */
	String getComPort();	
	
	/**
	 * <p>Clears the screen</p>
	 * @throws Exception thrown when attempting to clear the screen
	 */
	void clearScreen() throws Exception;
	
	/**
	 * <p>Displays some text at a certain row and column</p>
	 * @param row the row to display the string against
	 * @param column the column to display the string against
	 * @param text the text to display
	 * @throws Exception thrown when attempting to display the text
	 */
	void displayText(int row, int column, String text) throws Exception;
	
	/**
	 * <p>Displays some text at a certain row and column</p>
	 * @param row the row to display the string against
	 * @param column the column to display the string against
	 * @param text the text to display
	 * @param fontSize the font size to display the text with
	 * @param duration the duration to display the text
	 * @throws Exception thrown when attempting to display the text
	 */
	void displayText(int row, int column, String text, int fontSize, int duration) throws Exception;
	
	/**
	 * <p>Makes the pin pad beep</p>
	 * @throws Exception thrown when attempting to cause the pin pad to beep
	 */
	void beep() throws Exception;
	
	/**
	 * <p>Makes the pin pad beep</p>
	 * @param duration the duration to beep for
	 * @throws Exception thrown when attempting to cause the pin pad to beep
	 */
	void beep(int duration) throws Exception;
	
	/**
	 * <p>Reboot the pin pad device</p>
	 * @throws Exception thrown when attempting to cause the pin pad to reboot
	 */
	void reboot() throws Exception;
}
