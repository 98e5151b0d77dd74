/*
 * Wraps a native PIN pad API object that the constructor opens on a serial port and dispose
 * releases. Each device call returns an int status and, where it yields data, writes it into slot
 * 0 of a one-element String array. Every status goes through ValidateErrorCode, which returns only
 * on 0 and otherwise throws DeviceException. Prompt text is checked against the 16-character row
 * limit before the device is asked to show it. Methods other than getComPort and the ID getters
 * need the API object, so they must not be called after dispose.
 */
package com.zenmeza.pax;

import QualeVo.PINPadAPI;

import com.zenmeza.DeviceException;
import com.zenmeza.IPinDevice;

public class PinPadS300 implements IPinDevice
{
    public static final short USB_VENDOR_ID = 0x1234;
    public static final short USB_PRODUCT_ID = 0x0101;
    private static final int TERMINAL_SCREEN_MAX_CHARS_PER_ROW = 16;
    private PINPadAPI pinPadAPI;

    public enum BeepType
    {
        HIGH,
        LOW,
        RIPPLE
    }

    private String comPort = "";

    /**
     * If Init fails, the API is released and comPort stays empty, and ValidateErrorCode then
     * throws. So any instance that is returned had Init report 0.
     */
    public PinPadS300(String comPort) throws Exception
    {
        pinPadAPI = new PINPadAPI();
        int error = pinPadAPI.Init(comPort);
        if (error != 0)
        {
            dispose();
            pinPadAPI = null;
        }
        else
        {
            this.comPort = comPort;
        }

        ValidateErrorCode(error);
    }

    public void dispose()
    {
        // The null check makes repeated dispose calls harmless after the first has run Term.
        if (pinPadAPI != null)
        {
            pinPadAPI.Term();
            pinPadAPI = null;
        }
    }

    public String getTerminalSerial() throws Exception
    {
        String[] serialNumber = new String[1];
        int error = pinPadAPI.GetSerialNumber(serialNumber);
        ValidateErrorCode(error);
        return serialNumber[0];
    }

    public String setPinSessionKey(String sessionKey) throws Exception
    {
        String[] checkVal = new String[1];
        int error = pinPadAPI.SetSessionKey(sessionKey, checkVal);
        ValidateErrorCode(error);
        return checkVal[0];
    }

    /**
     * A small state machine where Where advances 0, 1, 2 after each pass. The loop stops on the
     * first non-zero status or once step 2 sets Done. For example, WaitForCard returns 0,
     * GetTrackData returns 0, and then step 2 ends the loop. If WaitForCard returned 19, the loop
     * would exit at once and "Timed out waiting for card." would be thrown.
     */
    public String getTrackData(String terminalMessage, int timeout, String sessionKey) throws Exception
    {
        ValidateTerminalDisplay(terminalMessage);

        int Error = 0;
        boolean Done = false;
        // Reused throughout: step 0 stores the card type here, and step 1 overwrites it with the
        // card data that is returned.
        String[] ResultData = new String[1];
        int Where = 0;

        while (Error == 0 && !Done)
        {
            switch (Where)
            {
            case 0:
                Error = pinPadAPI.WaitForCard(terminalMessage, timeout, "3", ResultData);
                break;

            case 1:
                if (ResultData[0].equals(PINPadAPI.PINPadAPI_CardType_MAG)) // if mag stripe
                {
                    Error = pinPadAPI.GetTrackData(2, ResultData, sessionKey);
                }
                else // Chip
                // Return the chip card data
                {
                    // Each chip step runs only if the one before it returned 0, so the first
                    // failing status is the one reported.
                    Error = pinPadAPI.AddApplication("VISA CREDIT", "A0000000031010", "0", "0", "0", "1", "1", "1", "10000", "0", "0010000000", "D84004F800", "D84000A800", "00000123456", "039F3704", "0F9F02065F2A029A039C0195059F3704", "");
                    if (Error == 0)
                    {
                        Error = pinPadAPI.SelectApplication(1023);
                        if (Error == 0)
                        {
                            Error = pinPadAPI.ReadApplicationData();
                            if (Error == 0)
                            {
                                Error = pinPadAPI.GetTLVData("57", sessionKey, ResultData);
                            }
                        }
                    }

                }
                break;

            case 2:
                Done = true;
                break;

            default:
                Error = 1;
                break;

            }

            Where++;
        }

        ValidateErrorCode(Error);
        return ResultData[0];
    }

    public String getPINBlock(String terminalMessage, int pinMin, int pinMax, int timeout) throws Exception
    {
        ValidateTerminalDisplay(terminalMessage);

        String[] pinBlock = new String[1];
        int error = pinPadAPI.GetPIN(pinBlock, terminalMessage, pinMin, pinMax, timeout);
        ValidateErrorCode(error);
        return pinBlock[0];
    }

    public void removeCard(String terminalMessage, int timeout) throws Exception
    {
        ValidateTerminalDisplay(terminalMessage);

        int error = 0;
        int count = 0;
        // Beeps before every attempt and ignores the beep's status. A timeout (5) is retried up to
        // three attempts in total, so 5, 5, 5 ends by throwing the timeout error.
        do
        {
            pinPadAPI.BeepTerminal(0);
            error = pinPadAPI.RemoveCard(terminalMessage, timeout);
            ++count;
        } while ((error == 5) && (count < 3));

        ValidateErrorCode(error);
    }

    public String getComPort()
    {
        return comPort;
    }

    public void clearScreen() throws Exception
    {
        ValidateErrorCode(pinPadAPI.StartScreen());
    }

    public void displayText(int row, int column, String displayText) throws Exception
    {
        // Only negative rows are rejected here; column and text length are left to the device.
        if (row < 0)
        {
            throw new IllegalArgumentException("Row position must be greater than 0");
        }

        ValidateErrorCode(pinPadAPI.Display(row, column, displayText));
    }

    public void displayText(int row, int column, String displayText, int font, int flags) throws Exception
    {
        ValidateErrorCode(pinPadAPI.Display(row, column, displayText, font, flags));
    }

    public void beep() throws Exception
    {
        ValidateErrorCode(pinPadAPI.BeepTerminal(0));
    }

    public void beep(int type) throws Exception
    {
        // Accepts 0 to 2, which match the ordinals of HIGH, LOW and RIPPLE.
        if (type < 0 || type > 2)
        {
            throw new IllegalArgumentException("Invalide beep type, must be 0, 1 or 2.");
        }

        ValidateErrorCode(pinPadAPI.BeepTerminal(type));
    }

    /**
     * Relies on the enum's declaration order, so reordering BeepType changes the value sent to the
     * device.
     */
    public void Beep(BeepType beepType) throws Exception
    {
        beep(beepType.ordinal());
    }

    public void reboot() throws Exception
    {
        ValidateErrorCode(pinPadAPI.RebootTerminal());
    }

    private void ValidateTerminalDisplay(String terminalMessage)
    {
        // Exactly 16 characters are accepted. A null message throws NullPointerException from
        // length().
        if (terminalMessage.length() > TERMINAL_SCREEN_MAX_CHARS_PER_ROW)
        {
            throw new IllegalArgumentException("Max number of character per line supported on terminal is " + TERMINAL_SCREEN_MAX_CHARS_PER_ROW);
        }
    }

    /**
     * The numeric code becomes the exception's first argument as a string, so callers can still
     * tell the codes apart. Any code not listed here gets the generic message.
     */
    private void ValidateErrorCode(int errorCode) throws DeviceException
    {
        switch (errorCode)
        {
        case 0:
            // Success
            break;
        case 5:
            throw new DeviceException(errorCode + "", "Timed out wating for response.");
        case 13:
            throw new DeviceException(errorCode + "", "Error reading card.");
        case 19:
            throw new DeviceException(errorCode + "", "Timed out waiting for card.");
        case 42:
            throw new DeviceException(errorCode + "", "User cancelled request.");
        default:
            throw new DeviceException(errorCode + "", "An unknown device error has occured.");
        }
    }

    @Override
    public short getVendorId()
    {
        return USB_VENDOR_ID;
    }

    @Override
    public short getProductId()
    {
        return USB_PRODUCT_ID;
    }

    @Override
    public String getLocation()
    {
        // No location is reported for this device.
        return null;
    }
}
