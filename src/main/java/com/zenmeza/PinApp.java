/*
 * Runs a PIN pad attached to a serial port and links it to the hosting web page through JavaScript
 * calls on the page window. init builds the form with display, preselects the last saved port with
 * findDefault, and opens a device with findDevice. The Reset and Select PIN buttons each start a
 * new thread, which keeps device waits off the event thread. Reset reboots the pad and reconnects.
 * Select PIN reads a card, captures the PIN twice and passes both to the page. All paths share the
 * pinPad field, where null means no device is open, and the static components that display fills.
 */
package com.zenmeza;

import java.applet.Applet;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Scanner;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTextArea;

import netscape.javascript.JSObject;

public class PinApp extends Applet {

	private static final long serialVersionUID = 1L;
	/**
	 * Holds the last port that opened a device; findDevice writes it and findDefault reads it to
	 * preselect that port on the next launch.
	 */
	// It lies in the folder named by the system property pax.dir, by default C:/PAX.
	private static final String resourceFile = Paths.get(System.getProperty("pax.dir", "C:/PAX"), "default").toString();

	/**
	 * Fallback PIN length bounds, used when the page's parameters leave Parm3 or Parm4 unset.
	 */
	private int pinMin = 4;
	private int pinMax = 8;

	/**
	 * Null whenever no device is open; findDevice, cancel, stop and destroy dispose it before
	 * dropping it.
	 */
	private IPinDevice pinPad;

	private JButton btnReset;
	private JButton btnPinSelection;
	/**
	 * These components are static, so each call to display replaces what every instance and every
	 * worker thread sees.
	 */
	private static JComboBox<String> cbComPorts;


	private static JButton btnCancel;
	private static Label txtOutput;
	private static Label txtCardProduct;
	private static Label txtBinCode;
	private static Label txtPinLength;
	private static JTextArea txtDeviceStatus;


	/**
	 * Kept so stopThreads can interrupt the latest worker; each button click replaces the
	 * reference with a new thread.
	 */
	private Thread resetThread;
	private Thread pinSelectThread;


	@Override
	public void init() {
		// Must run first, since the combo box and labels used below only exist after display
		// builds them.
		display();

		try {
			// Setup serial ports
			String[] comPorts = new String[cbComPorts.getItemCount()];
			for(int i = 0; i < cbComPorts.getItemCount(); i++){
				comPorts[i] = cbComPorts.getItemAt(i);
			}

			if(comPorts.length > 0){
				cbComPorts.setSelectedIndex(findDefault(comPorts));
			}

			// Open the device on the selected port
			findDevice();
		}
		catch(IllegalArgumentException iaex){
			iaex.printStackTrace();
			txtOutput.setText("Problem setting up device.");
			txtDeviceStatus.setText(iaex.getMessage());
			btnPinSelection.setEnabled(false);
		}
		catch(Exception e){
			e.printStackTrace();
			txtDeviceStatus.setText("Error occured initialising App.");
			btnPinSelection.setEnabled(false);
		}
	}


	private void display(){
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));  
		
		// Comport selector
		cbComPorts = new JComboBox<String>(DeviceFactory.activePorts());
		add(cbComPorts);
		
		
		Font font = new Font("Verdana", Font.BOLD, 15);
		Font fontSmaller = new Font("Verdana", Font.BOLD, 12);

		// Output label
		txtOutput = new Label();
		txtOutput.setPreferredSize(new Dimension(1024, 70));
		txtOutput.setFont(font);
		add(txtOutput);

		// Buttons		
		JPanel panelButtons = new JPanel(new FlowLayout(FlowLayout.LEFT));
		btnPinSelection = new JButton("Select PIN");
		btnPinSelection.setPreferredSize(new Dimension(100, 30));
		btnPinSelection.setToolTipText("Capture card and customer PIN");
		btnReset = new JButton("Reset");
		btnReset.setPreferredSize(new Dimension(100, 30));
		btnReset.setToolTipText("Reset the terminal device");
		btnCancel = new JButton("Close");
		btnCancel.setPreferredSize(new Dimension(100, 30));
		btnCancel.setToolTipText("Exit Pin capture screen");
		
		panelButtons.add(btnPinSelection);
		panelButtons.add(btnReset);
		panelButtons.add(btnCancel);
		add(panelButtons);		
		
	
		// Card, bin and pinlength labels
		JPanel panelProduct = new JPanel(new GridLayout(3, 2));
		Label lblProduct = new Label("Card Product:");
		lblProduct.setPreferredSize(new Dimension(100, 30));
		lblProduct.setFont(fontSmaller);
		panelProduct.add(lblProduct);		
		
		txtCardProduct = new Label();
		txtCardProduct.setFont(fontSmaller);
		panelProduct.add(txtCardProduct);

		Label lblBinCode = new Label("BIN:");
		lblBinCode.setPreferredSize(new Dimension(100, 30));
		lblBinCode.setFont(fontSmaller);
		panelProduct.add(lblBinCode);	
		
		txtBinCode = new Label();
		txtBinCode.setFont(fontSmaller);
		panelProduct.add(txtBinCode);
		
		Label lblPinLength = new Label("Pin Length:");
		lblPinLength.setPreferredSize(new Dimension(100, 30));
		lblPinLength.setFont(fontSmaller);
		panelProduct.add(lblPinLength);		
		
		txtPinLength = new Label();
		txtPinLength.setFont(fontSmaller);
		panelProduct.add(txtPinLength);
		
		add(panelProduct);
		
	

		// Device Status
		txtDeviceStatus = new JTextArea();
		txtDeviceStatus.setPreferredSize(new Dimension(1024, 120));
		txtDeviceStatus.setFont(fontSmaller);
		txtDeviceStatus.setLineWrap(true);
		txtDeviceStatus.setWrapStyleWord(true);
		add(txtDeviceStatus);	        

		////////////////////////////////////////////////////////////////////////
		// BUTTON ACTIONS
		///////////////////////////////////////////////////////////////////////
		btnReset.addActionListener(new ActionListener() { 
			@Override
			public void actionPerformed(ActionEvent e) {
				// While this runs, the Close button reads Cancel so the user can stop it; finally
				// restores the caption.
				resetThread = new Thread(){
					@Override
					public void run(){
						try {
							btnCancel.setText("Cancel");
							txtOutput.setText("");
							txtCardProduct.setText("");
							txtPinLength.setText("");
							txtBinCode.setText("");
							txtDeviceStatus.setText("");
							btnPinSelection.setEnabled(false);
							btnReset.setEnabled(false);

							// An open device is rebooted and reconnected; without one, the
							// selected port is simply tried again.
							if(pinPad != null) {
								resetTerminal();
							}
							else{
								findDevice();
							}

						} 
						catch(Exception ex){
							ex.printStackTrace();
						}
						finally{
							// Select PIN is not re-enabled here; findDevice enables it only when a
							// device opens.
							btnCancel.setText("Close");
							btnReset.setEnabled(true);
						}
					}
				};   
				resetThread.start();
			}
		});


		btnPinSelection.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent e){
				pinSelectThread = new Thread(){
					@Override
					public void run(){
						// Decides how finally ends: Continue and a thank-you screen on success,
						// Close otherwise.
						boolean pinSelectSuccess = false;
						
						try {
							btnCancel.setText("Cancel");
							txtOutput.setText("");
							txtCardProduct.setText("");
							txtDeviceStatus.setText("");
							txtBinCode.setText("");
							txtPinLength.setText("");
							btnPinSelection.setEnabled(false);
							btnReset.setEnabled(false);
							
							if(pinPad != null){
								pinSelectSuccess = doPinSelection();
							}
							else{
								txtOutput.setText("No device available to perform action.");
							}
						}
						catch(PinSelectionException psex){
							// A PIN mismatch or similar failure is shown on the pad for five
							// seconds before the card-removal prompt.
							psex.printStackTrace();
							txtDeviceStatus.setText(psex.getMessage());
							
							try{
								pinPad.clearScreen();
								pinPad.beep(0);
								pinPad.displayText(0, 0, psex.getMessage());
								
								Thread.sleep(5000);
							}
							catch(Exception ex2){
								ex2.printStackTrace();
							}
						}
						catch(DeviceException dex){
							dex.printStackTrace();
							txtDeviceStatus.setText(dex.getMessage());
						}
						catch(InterruptedException e){
							// Raised when stopThreads interrupts this thread during a sleep.
							System.out.println("pinSelectThread interrupted");
						}
						catch(Exception ex){
							ex.printStackTrace();
							txtDeviceStatus.setText("Unexpected error occured.");
						}       
						finally{
							// Runs on every outcome, so the card is always asked back and the pad
							// returns to its ready screen.
							try{
								// With no device there is no card to remove, and "No device available" stays shown.
								if(pinPad != null){
									txtOutput.setText("Remove Card");
									pinPad.removeCard("Remove Card", 10);
									txtOutput.setText("PIN Selection complete.");
								
									if(pinSelectSuccess){
										btnCancel.setText("Continue");
										txtDeviceStatus.setText("PIN Selection complete.");
									
										pinPad.clearScreen();
										pinPad.displayText(1, 4, "Finished");
										pinPad.displayText(2, 3, "Thank you!");
										pinPad.displayText(3, 3, "^_^");
									
										Thread.sleep(3000);
									}
									else{
										btnCancel.setText("Close");
									}
								
									defaultDisplay();
								}
							}
							catch(Exception ex2){
								ex2.printStackTrace();
							}
							// Both buttons come back even when no device was found, so the user
							// can retry or reset.
							btnPinSelection.setEnabled(true);
							btnReset.setEnabled(true);
						}
					}
				};
				pinSelectThread.start();
			}
		});

		btnCancel.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent arg0) {
				// Runs on the event thread, so stopThreads blocks here until the reset worker
				// ends.
				try{
					txtOutput.setText("");
					txtCardProduct.setText("");
					txtDeviceStatus.setText("");
					txtBinCode.setText("");
					txtPinLength.setText("");
					
					stopThreads();
					cancel();
				}
				catch(Exception ex){
					ex.printStackTrace();
					txtOutput.setText("Error exiting, Please try again!");
				}
			}
		});    
	}


	/**
	 * Only the reset thread is joined; the PIN thread is interrupted but not waited for, so its
	 * finally may still touch the pad after this returns.
	 */
	private void stopThreads() throws InterruptedException{
		if((resetThread != null) && (resetThread.isAlive()))
		{
			System.out.println("Stopping resetThread");
			resetThread.interrupt();
			// Waited for, as its sleeps end at the interrupt; else its findDevice could open a
			// device after cancel.
			resetThread.join();
		}

		if((pinSelectThread != null) && (pinSelectThread.isAlive()))
		{
			System.out.println("Stopping pinSelectThread");
			pinSelectThread.interrupt();
		}
	}


	/**
	 * Called from outside the applet, so doPrivileged runs the device read with the applet's own
	 * permissions; with no device or on any error it returns an empty string.
	 */
	public String getSerial(){
		return AccessController.doPrivileged(new PrivilegedAction<String>() {
			@Override
			public String run() {
				String terminalSerialKey = "";

				try{
					if(pinPad != null){
						terminalSerialKey = pinPad.getTerminalSerial();
					}
				}
				catch(Exception e){
					e.printStackTrace();
				}

				return terminalSerialKey;
			}
		});
	}


	/**
	 * Always disposes the current device first, so only one port is held open at a time; a failed
	 * open leaves pinPad null and PIN selection disabled.
	 */
	private void findDevice()  throws Exception{

		if(pinPad != null) {
			pinPad.dispose(); 
			pinPad = null;
		}

		if(cbComPorts.getSelectedItem() != null){
			pinPad = DeviceFactory.CreateDevice(cbComPorts.getSelectedItem().toString());
		}

		if(pinPad != null) {
			// The port is saved only after a device opened on it. A port that cannot be saved is
			// only logged, so the device is still shown ready.
			try{
				// Overwrites the file with just the port name, which findDefault reads back on the
				// next launch.
				Files.write(Paths.get(resourceFile), cbComPorts.getSelectedItem().toString().getBytes());
			}
			catch(IOException e){
				e.printStackTrace();
			}

			defaultDisplay();
			btnPinSelection.setEnabled(true);
			txtOutput.setText("Click \"Select PIN\" to capture PIN");
		}
		else{
			btnPinSelection.setEnabled(false);
			txtOutput.setText("No device found.");
		}
	}



	/**
	 * Requires a non-null pinPad; resets both the pad's screen and the form's card fields to the
	 * idle state.
	 */
	private void defaultDisplay() throws Exception{		
		pinPad.clearScreen();
		pinPad.displayText(0, 0, "Terminal Ready");
		pinPad.displayText(11, 0, "          Powered By ", 6, 2);
		pinPad.displayText(12, 0, "            Acmecorp ", 6, 2);
		txtOutput.setText("Terminal Ready");
		txtCardProduct.setText("");
		txtPinLength.setText("");
		txtBinCode.setText("");
	}


	/**
	 * Each page call returns an object whose Status is 0 on success; any other value puts its
	 * Exception member in the status area and the method returns false. It returns true only after
	 * GetSessionKey, card read, LoadParameters, two PIN entries and DoPinSelection all succeed.
	 */
	private boolean doPinSelection() throws Exception {
		String displayText = "Starting PIN Selection.";
		System.out.println(displayText);
		txtOutput.setText(displayText);
		
		JSObject window = JSObject.getWindow(this);
		JSObject sessionKey = (JSObject) window.call("GetSessionKey", null);

		if ((Integer) sessionKey.getMember("Status") == 0) {
			String trackSessionKey = (String) sessionKey.getMember("TrackSessionKey");
			// The PIN session key goes to the pad, while the track key is passed with the
			// card-read request below.
			pinPad.setPinSessionKey((String) sessionKey.getMember("PinSessionKey"));

			// Get track
			displayText = "Present Card";
			System.out.println(displayText);
			txtOutput.setText(displayText);
			String encryptedTrack = pinPad.getTrackData(displayText, 20, trackSessionKey);

			// A null or blank track ends the attempt with false and no status message.
			if ((encryptedTrack != null) && (encryptedTrack.trim().length() > 0)) {
				JSObject parms = (JSObject) window.call("LoadParameters", encryptedTrack);

				if ((Integer) parms.getMember("Status") == 0) {
					// Get parameters
					txtCardProduct.setText(parms.getMember("Parm1") != null ? (String) parms.getMember("Parm1") : "");
					txtBinCode.setText(parms.getMember("Parm2") != null ? (String) parms.getMember("Parm2") : "");
					// For example Parm3 "4" and Parm4 "12" show "4 to 12"; both missing show "4 to
					// 8". A non-numeric value throws NumberFormatException, which the thread
					// reports as an unexpected error.
					int pinMinLength = parms.getMember("Parm3") != null ? Integer.parseInt((String) parms.getMember("Parm3")) : pinMin;
					int pinMaxLength = parms.getMember("Parm4") != null ? Integer.parseInt((String) parms.getMember("Parm4")) : pinMax;
					txtPinLength.setText(pinMinLength + " to " + pinMaxLength);

					displayText = "Enter PIN";
					System.out.println(displayText);
					txtOutput.setText(displayText);

					String encryptedPinBlock = pinPad.getPINBlock(displayText, pinMinLength, pinMaxLength, 20);

					// Get PIN
					displayText = "Re-enter PIN";
					System.out.println(displayText);
					txtOutput.setText(displayText);

					// Compare PINs
					String encryptedPinBlock2 = pinPad.getPINBlock(displayText, pinMinLength, pinMaxLength, 20);

					// The two encrypted blocks are compared as strings, so a match needs both
					// entries to produce identical output; a mismatch throws and is handled by the
					// PIN thread's catch.
					if (!encryptedPinBlock.equals(encryptedPinBlock2)) {
						throw new PinSelectionException("PIN Mismatch");
					}

					if ((encryptedTrack != null) && (encryptedTrack.trim().length() > 0)) {
						// Send the PIN
						JSObject pinSelection = (JSObject) window.call("DoPinSelection", encryptedTrack, encryptedPinBlock);
						if ((Integer) pinSelection.getMember("Status") == 0) {
							txtOutput.setText("PIN Selection Complete.");		
							btnPinSelection.setEnabled(true);
							return true;
						}
						else{
							System.out.println("PIN Selection Failed");
							System.out.println(pinSelection.getMember("Exception"));
							txtDeviceStatus.setText((String) pinSelection.getMember("Exception"));
						}
					}
				}
				else{
					System.out.println("Loading Parameters Failed");
					System.out.println(parms.getMember("Exception"));
					txtDeviceStatus.setText((String) parms.getMember("Exception"));

					// After a parameter failure the pad is put back on a ready screen here, since
					// the thread's finally only restores it after card removal.
					pinPad.clearScreen();
					pinPad.displayText(1, 0, "Terminal Ready");
				}

			}
		}
		else {
			System.out.println("Session Key Failed");
			txtDeviceStatus.setText((String) sessionKey.getMember("Exception"));
		}
		return false;
	}


	/**
	 * Releases the device before asking the page to close the applet, so the port is freed even if
	 * the page call fails.
	 */
	private void cancel(){
		try{
			System.out.println("Close Applet");
			btnPinSelection.setEnabled(false);
			if(pinPad !=  null){
				try{
					pinPad.clearScreen();
				}
				catch(Exception ex){
					ex.printStackTrace();
				}
				pinPad.dispose();
				pinPad = null;
			}
			
			JSObject window = JSObject.getWindow(this);

			window.eval("ClosePinApplet()");

		}
		catch(Exception ex){
			ex.printStackTrace();
			txtOutput.setText("Error exiting, Please try again!");
		}    	
	}


	/**
	 * The reference is dropped even when the reboot call fails, so findDevice does not dispose a
	 * device that is restarting. It then makes three attempts to reopen, each after 10 s made of
	 * 20 sleeps of 500 ms.
	 */
	private void resetTerminal() throws Exception{
		txtOutput.setText("Restarting Terminal, please wait.");    	
		try {
			try{
				pinPad.clearScreen();
				pinPad.displayText(2, 1, "Restarting..");
				pinPad.reboot();
				pinPad = null;
			}
			catch(DeviceException dex){
				dex.printStackTrace();				
			}
			finally{
				pinPad = null;
			}

			// Try 3 times, waiting 10 seconds before each attempt.
			for(int count = 0; count < 3; count++){
				int timewait = 500;
				// Wait 10 seconds, timewait milliseconds per cycle.
				for(int timer = 0; timer < (10000/ timewait); timer++){
					String str = txtOutput.getText();

					// The dots cycle from one to five: "wait....." is cut to "wait" and then gets
					// one dot back, "wait.".
					if(str.endsWith(".....")){
						str = str.substring(0, str.length() - 5);
					}

					str += ".";
					txtOutput.setText(str);

					Thread.sleep(timewait);
				}

				findDevice();

				if(pinPad != null){
					return;
				}

				txtOutput.setText("Looking for terminal, please wait.");
			}
		}
		catch(InterruptedException iex){
			// An interrupt from stopThreads ends the retries at once and falls through to "No
			// device found."
			iex.printStackTrace();
		}

		txtOutput.setText("No device found.");    	
	}


	/**
	 * Keeps the file's last line, then matches it against the ports ignoring case and surrounding
	 * spaces. A saved "com3" with ports COM1 and COM3 returns 1; a missing file, no match or a
	 * read error returns 0.
	 */
	private int findDefault(String[] comPorts){
		String defaultPort = "";
		Path path = Paths.get(resourceFile);

		if(Files.exists(path) && Files.isRegularFile(path)){
			try (Scanner scanner =  new Scanner(path)){
				while (scanner.hasNextLine()){      

					defaultPort = scanner.nextLine();
				}      

				for(int i = 0; i < comPorts.length; i++){
					if(comPorts[i].trim().toUpperCase().equals(defaultPort.trim().toUpperCase())){
						return i;
					} 	
				}      
			}
			catch(IOException e){
				e.printStackTrace();
			}
		}

		return 0;
	}    


	@Override
	public void stop(){
		System.out.println("Stopping Applet");
		if(pinPad !=  null){
			try{
				stopThreads();
				pinPad.clearScreen();
			}
			catch(Exception ex){
				ex.printStackTrace();
			}
			pinPad.dispose();
			pinPad = null;
		}
	}


	@Override
	public void destroy() {
		System.out.println("Destroy Applet");
		if(pinPad !=  null){
			try{
				stopThreads();
				pinPad.clearScreen();
			}
			catch(Exception ex){
				ex.printStackTrace();
			}
			pinPad.dispose();
			pinPad = null;
		}
	}
}
