/*
 * Checked exception that PIN capture throws for a failure whose message is shown both in the
 * applet's status area and on the pad; every constructor passes its arguments unchanged to
 * Exception.
 */
package com.zenmeza;

public class PinSelectionException extends Exception {
    private static final long serialVersionUID = 1L;
    
    public PinSelectionException(){ }
    
    public PinSelectionException(String message)
    {
        super(message);
    }

    public PinSelectionException(Throwable cause)
    {
        super(cause);
    }

    public PinSelectionException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public PinSelectionException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace)
    {
        super(message, cause, enableSuppression, writableStackTrace);
    }    
}
