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
	 * @param sessionKey the pin session key for encryption
	 * @return the check value the device returns for the loaded key
	 * @throws DeviceException exception thrown by device
	 * @throws Exception generic exception thrown when attempting to set the pin session key
	 */
	public String setPinSessionKey(String sessionKey) throws Exception;
	
	/**
	 * <p>Gets the track data from the card that has been swiped</p>
	 * @param prompt the prompt that is displayed when reading track data
	 * @param timeout the timeout when reading the track data in seconds
	 * @param sessionKey the session key the track data is encrypted with
	 * @return the track data as read from the swipe device
	 * @throws Exception generic exception thrown when reading the track data
	 */
	String getTrackData(String prompt, int timeout, String sessionKey) throws Exception;
	
	/**
	 * <p>Gets the PIN block</p>
	 * @param prompt the prompt that is displayed when reading the PIN
	 * @param min the minimum PIN length
	 * @param max the maximum PIN length
	 * @param timeout the timeout when reading the PIN in seconds
	 * @return the pin block / encrypted data
	 * @throws Exception generic exception thrown when reading the pin
	 */
	String getPINBlock(String prompt, int min, int max, int timeout) throws Exception;
	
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
	 * @param font the font to display the text with
	 * @param flags the display flags
	 * @throws Exception thrown when attempting to display the text
	 */
	void displayText(int row, int column, String text, int font, int flags) throws Exception;
	
	/**
	 * <p>Makes the pin pad beep</p>
	 * @throws Exception thrown when attempting to cause the pin pad to beep
	 */
	void beep() throws Exception;
	
	/**
	 * <p>Makes the pin pad beep</p>
	 * @param type the beep type: 0, 1 or 2
	 * @throws Exception thrown when attempting to cause the pin pad to beep
	 */
	void beep(int type) throws Exception;
	
	/**
	 * <p>Reboot the pin pad device</p>
	 * @throws Exception thrown when attempting to cause the pin pad to reboot
	 */
	void reboot() throws Exception;
}
