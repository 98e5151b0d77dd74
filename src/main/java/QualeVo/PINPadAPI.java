/*
 * Exposes operations on a remote terminal reached through a port, one public method per operation,
 * all driven through a single message layer held in a field. Init creates that layer and opens the
 * port, and Term closes it. Each request method calls ClearFIDData, sets its inputs as string
 * values under two-byte field ids, and hands off to Transact, which prepares, sends and receives
 * the message and checks the response code. Outputs are then read from fields into element 0 of
 * caller-supplied arrays. The return value is 0 on success or the first nonzero code from any
 * step, and a nonzero response code also prints the terminal's last-error details.
 */
package QualeVo;

/**
 * Init must be called before any request method, because those methods call straight into the
 * layer field, which stays null until Init assigns it.
 */
public class PINPadAPI 
{
public static final String PINPadAPI_CardType_MAG            = "1";  
public static final String PINPadAPI_CardType_ICC            = "2";  
/**
 * GetAPIVersionNumber packs major and minor as major*100+minor, so 2 and 0 give 200 and a minor of
 * 5 would give 205.
 */
public static final int PINPadAPI_Major_Version              = 2;
public static final int PINPadAPI_Minor_Version              = 0;
public static final String PINPadAPI_BluidNumber             = "0200";
public static final String PINPadAPI_BluidDate               = "06/04/2015"; 
//  Terminal ID sent with every prepared SPDH request
private String PINPadAPI_TerminalID = "123456";

/**
 * The one layer that every request method, Term and ReturnSPDHLayer work on. Each public request
 * method calls ClearFIDData on it before setting its own fields, and Init replaces it with a new
 * instance.
 */
private spdh PINPadAPI_SPDHLayer;
private boolean PINPadAPI_TraceOn;

/**
 * Init calls this with false at the start of every attempt, so tracing is off after each Init.
 */
@SuppressWarnings("unused")
private void SetTracingState(boolean State)
  {
  PINPadAPI_TraceOn = State;
  }

//  Requests the details of the last error from the terminal
private int GetLastError(String[] Message, String[] File, String[] Line, String[] Pos, String[] ErrorVal)
  {
  // Runs its own exchange rather than going through Transact: it clears fields, prepares with the
  // fixed terminal ID and TranID 19, sends, receives, and then pulls five response fields into the
  // caller's arrays. No response code is checked, so a failure here never leads back into
  // DisplayError.
  int Error = 0;
  boolean Done = false;
  int Where = 0;
  
  // Each pass runs the step numbered Where and then advances it. The loop stops at the first
  // nonzero Error, which is returned unchanged, or when the last step sets Done. For example, if
  // Send returns 3 at step 2, Receive and every field read are skipped and 3 is returned. Every
  // step method in this class follows this same pattern.
  while ((Error == 0) && (!Done))
    {
    switch (Where)
      {
      case 0 :
        {
        Error = PINPadAPI_SPDHLayer.ClearFIDData();
        break;
        }  
      case 1 :
        {
        Error = PINPadAPI_SPDHLayer.Prepare(PINPadAPI_TerminalID, (byte) 65, (byte) 79, 19, false);
        break;
        }
      case 2 :
        {
        Error = PINPadAPI_SPDHLayer.Send();
        break;
        }
      case 3 :
        {
        Error = PINPadAPI_SPDHLayer.Receive(false);
        break;
        }
      case 4 :
        {
        // The fields are fetched in the order Message, File, Pos, ErrorVal, Line. The array that a
        // failing fetch was meant to fill, and all arrays after it, stay as the caller passed
        // them.
        Error = PINPadAPI_SPDHLayer.GetFIDData((byte) 66, (byte) 97, Message);
        break;
        }
      case 5 :
        {
        Error = PINPadAPI_SPDHLayer.GetFIDData((byte) 66, (byte) 98, File);
        break;
        }
      case 6 :
        {
        Error = PINPadAPI_SPDHLayer.GetFIDData((byte) 66, (byte) 99, Pos);
        break;
        }
      case 7 :
        {
        Error = PINPadAPI_SPDHLayer.GetFIDData((byte) 66, (byte) 100, ErrorVal);
        break;
        }
      case 8 :
        {
        Error = PINPadAPI_SPDHLayer.GetFIDData((byte) 66, (byte) 101, Line);
        break;
        }
      case 9 :
        {
        Done = true;
        break;  
        }  
      // Cannot be reached while the steps run in order, because step 9 ends the loop first. It
      // would turn any Where past the last step into error 1.
      default :
        {
        Error = 1;  
        }
      }
    Where++;
    }  
  return(Error);
  }

private void DisplayError()
  {
  // Prints the last-error fields to standard output. If GetLastError fails, nothing is printed,
  // and its code is dropped because this method returns nothing.
  int Error = 0;
  boolean Done = false;
  // One-element arrays serve as out parameters: GetLastError's field reads fill them, and the
  // print step reads element 0 of each.
  String Message[] = new String[1];
  String File[] = new String[1];
  String Line[] = new String[1];
  String Pos[] = new String[1];
  String ErrorVal[] = new String[1];
  int Where = 0;
  while ((Error == 0) && (!Done))
    {
    switch (Where)
      {
      case 0 :
        {
        Error = GetLastError(Message, File, Line, Pos, ErrorVal);
        break;
        }  
      case 1 :
        {
        System.out.println("LAST ERROR DETAILS");
        System.out.println("   Message  :"+Message[0]);
        System.out.println("   File     :"+File[0]);
        System.out.println("   Line     :"+Line[0]);
        System.out.println("   Pos      :"+Pos[0]);
        System.out.println("   ErrorVal :"+ErrorVal[0]);
        break; 
        }
      case 2 :  
        {
        Done = true;
        break;  
        }  
      default :
        {  
        Error = 1;
        }
      }
    Where++;
    }
  }  
  
private int Transact(byte TranType, byte TranMode, int TranID, boolean LastTransaction)
  {
  // Shared final stage of every request method. The caller clears and sets its fields first, then
  // calls this with its own TranType, TranMode and TranID. Output fields should only be read after
  // this returns 0.
  int Error = 0;
  boolean Done = false;
  int Where = 0;
  
  while ((Error == 0) && (!Done))
    {
    switch (Where)
      {
      case 0 :
        {
        // Every call from this class passes false for LastTransaction.
        Error = PINPadAPI_SPDHLayer.Prepare(PINPadAPI_TerminalID, TranType, TranMode, TranID,LastTransaction);
        break;
        }
      case 1 :
        {
        Error = PINPadAPI_SPDHLayer.Send();
        break;
        }
      case 2 :
        {
        Error = PINPadAPI_SPDHLayer.Receive(false);
        break;
        }
      case 3 :
        {
        // A nonzero response code becomes Transact's result, so the calling method stops before
        // reading any output field. Before returning, DisplayError runs a separate exchange on the
        // same layer. The caller therefore gets the layer back after that last-error exchange, not
        // as the failed request left it.
        Error = PINPadAPI_SPDHLayer.GetLastRespCode();
        if (Error != 0)
          {
          DisplayError();
          }
        break;
        }
      case 4 :  
        {
        Done = true;
        break;  
        }  
      default :
        {  
        Error = 1;
        }
      }
    Where++;
    }
  return(Error);  
  }  

public int GetAPIVersionNumber(String[] BuildNumber, String[] BuildDate)
{
  // Both arrays need at least one element; only element 0 of each is written.
  BuildNumber[0] = PINPadAPI_BluidNumber;
  BuildDate[0] = PINPadAPI_BluidDate;
  return(PINPadAPI_Major_Version*100+PINPadAPI_Minor_Version);
}  

/**
 * Sends no fields of its own. It uses TranID 1 with the same type and mode that StopScreen uses
 * with TranID 3 and the Display overloads use with TranID 2.
 */
public int StartScreen()
{
  int Error = 0;
  boolean Done = false;
  int Where = 0;
  
  while ((Error == 0) && (!Done))
  {
    switch (Where)
    { 
      case 0 :
      {
        Error = PINPadAPI_SPDHLayer.ClearFIDData();
        break;
      }
      case 1 :
      {
        Error = Transact((byte) 68, (byte) 79, 1, false);
        break;
      }
      case 2 :
      {
        Done = true;  
        break;  
      }  
      default :
      {  
        Error = 1;  
      }
    }
    Where++;
  }  
  return(Error);  
}

/**
 * Same request shape as StartScreen with TranID 3. It returns a ClearFIDData error or Transact's
 * code.
 */
public int StopScreen()
{
  int Error = 0;
  boolean Done = false;
  int Where = 0;
  
  while ((Error == 0) && (!Done))
    {
    switch (Where)
      {
      case 0 :
        {
        Error = PINPadAPI_SPDHLayer.ClearFIDData();
        break;
        }
      case 1 :
        {
        Error = Transact((byte) 68, (byte) 79, 3, false);
        break;
        }
      case 2 :
        {  
        Done = true;
        break;  
        }  
      default :
        {  
        Error = 1;
        }
      }
    Where++;
    }    
  return(Error);
  }  
  
/**
 * Row and Col go out as decimal strings, so Row 3 and Col 12 are sent as "3" and "12". The text
 * uses the field pair that the other overload uses for DisplayID, and that SendDebugData,
 * WaitForCard and GetPIN use for their strings.
 */
public int Display(int Row, int Col, String DisplayText)
  {
  int Error = 0;
  boolean Done = false;
  String StrValue;
  int Where = 0;

  while ((Error == 0) && (!Done))
    {
    switch (Where)
      {
      case 0 :
        {
        Error = PINPadAPI_SPDHLayer.ClearFIDData();
        break;
        }  
      case 1 :
        {
        StrValue = Integer.toString(Row);
        Error = PINPadAPI_SPDHLayer.SetFIDData((byte) 49, (byte) 97, StrValue);
        break;  
        }
      case 2 :
        {
        StrValue = Integer.toString(Col);
        Error = PINPadAPI_SPDHLayer.SetFIDData((byte) 49, (byte) 98, StrValue);
        break;  
        }
      case 3 :
        {
        Error = PINPadAPI_SPDHLayer.SetFIDData((byte) 49, (byte) 99, DisplayText);
        break;
        }  
      case 4 :
        {  
        Error = Transact((byte) 68, (byte) 79, 2, false);
        break;
        }  
      case 5 :
        {    
        Done = true;
        break;
        }    
      default :
        {  
        Error = 1;  
        }
      }
    Where++;
    }  
  return(Error);
  }

/**
 * Same request as the text overload (TranID 2), with two extra numeric fields. Font and Flags are
 * set before the ID, and the ID goes in the text's field pair. A failed set stops before the
 * exchange, so nothing is shown.
 */
public int Display(int Row, int Col, String DisplayID, int Font, int Flags)
  {
  int Error = 0;
  boolean Done = false;
  String StrValue;
  int Where = 0;

  while ((Error == 0) && (!Done))
    {
    switch (Where)
      {
      case 0 :
        {
        Error = PINPadAPI_SPDHLayer.ClearFIDData();
        break;
        }  
      case 1 :
        {
        StrValue = Integer.toString(Row);
        Error = PINPadAPI_SPDHLayer.SetFIDData((byte) 49, (byte) 97, StrValue);
        break;  
        }
      case 2 :
        {
        StrValue = Integer.toString(Col);
        Error = PINPadAPI_SPDHLayer.SetFIDData((byte) 49, (byte) 98, StrValue);
        break;  
        }
      case 3 :
        {
        StrValue = Integer.toString(Font);
        Error = PINPadAPI_SPDHLayer.SetFIDData((byte) 49, (byte) 108, StrValue);
        break;
        }
      case 4 :
        {
        StrValue = Integer.toString(Flags);
        Error = PINPadAPI_SPDHLayer.SetFIDData((byte) 49, (byte) 109, StrValue);
        break;
        }  
      case 5 :
        {
        Error = PINPadAPI_SPDHLayer.SetFIDData((byte) 49, (byte) 99, DisplayID);
        break;
        }  
      case 6 :
        {  
        Error = Transact((byte) 68, (byte) 79, 2, false);
        break;
        }  
      case 7 :
        {    
        Done = true;
        break;
        }    
      default :
        {  
        Error = 1;  
        }
      }
    Where++;
    }  
  return(Error);
  }

/**
 * BeepType is sent unchecked as a decimal string, for example 2 becomes "2". It uses TranID 11
 * with the same type and mode as the screen calls.
 */
public int BeepTerminal(int BeepType)
  {
  int Error = 0;
  boolean Done = false;
  String StrValue;
  int Where = 0;

  while ((Error == 0) && (!Done))
    {
    switch (Where)
      {
      case 0 :
        {
        Error = PINPadAPI_SPDHLayer.ClearFIDData();
        break;
        }
      case 1 :
        {
        StrValue = Integer.toString(BeepType);
        Error = PINPadAPI_SPDHLayer.SetFIDData((byte) 49, (byte) 105, StrValue);
        break; 
        }  
      case 2 :
        {  
        Error = Transact((byte) 68, (byte) 79, 11, false);
        break;
        }  
      case 3 :
        {    
        Done = true;
        break;
        }    
      default :
        {  
        Error = 1;  
        }
      }
    Where++;
    }  
  return(Error);
  }
  
/**
 * Sends SessionKey plus two fixed field values, then reads a check value into CheckVal[0], but
 * only after the exchange returned 0. The key's field pair is the one GetTrackData and GetTLVData
 * use for EncryptSessionKey.
 */
public int SetSessionKey(String SessionKey, String[] CheckVal)
  {
  int Error = 0;
  boolean Done = false;
  int Where = 0;

  while ((Error == 0) && (!Done))
    {
    switch (Where)
      {
      case 0 :
        {
        Error = PINPadAPI_SPDHLayer.ClearFIDData();
        break;
        }
      case 1 :
        {
        Error = PINPadAPI_SPDHLayer.SetFIDData((byte) 57, (byte) 98, SessionKey);
        break; 
        }  
      case 2 :
        {
        Error = PINPadAPI_SPDHLayer.SetFIDData((byte) 57, (byte) 113, "0800");
        break; 
        }  
      case 3 :
        {
        Error = PINPadAPI_SPDHLayer.SetFIDData((byte) 57, (byte) 112, "070501");
        break; 
        }  
      case 4 :
        {
        Error = Transact((byte) 65, (byte) 79, 2, false);
        break;
        }  
      case 5 :
        {
        Error = PINPadAPI_SPDHLayer.GetFIDData((byte) 57, (byte) 99, CheckVal);
        break;
        }  
      case 6 :
        {    
        Done = true;
        break;
        }    
      default :
        {  
        Error = 1;  
        }
      }
    Where++;
    }  
  return(Error);
  }

/**
 * Sends LocalVersion along with a fixed "3" in the field pair that WaitForCard and GetPIN use for
 * Timeout. It then reads the same version field pair into TerminalVersion[0] after a successful
 * exchange.
 */
public int GetAndSetVersion(String LocalVersion, String[] TerminalVersion)
  {
  int Error = 0;
  boolean Done = false;
  int Where = 0;

  while ((Error == 0) && (!Done))
    {
    switch (Where)
      {
      case 0 :
        {
        Error = PINPadAPI_SPDHLayer.ClearFIDData();
        break;
        }
      case 1 :
        {
        Error = PINPadAPI_SPDHLayer.SetFIDData((byte) 57, (byte) 109, LocalVersion);
        break;
        }  
      case 2 :
        {
        Error = PINPadAPI_SPDHLayer.SetFIDData((byte) 49, (byte) 116, "3");
        break;
        }
      case 3 :
        {  
        Error = Transact((byte) 65, (byte) 79, 5, false);
        break;
        }  
      case 4 :
        {
        Error = PINPadAPI_SPDHLayer.GetFIDData((byte) 57, (byte) 109, TerminalVersion);
        break;
        }  
      case 5 :
        {    
        Done = true;
        break;
        }    
      default :
        {  
        Error = 1;
        }
      }
    Where++;
    }  
  return(Error);
  }  

/**
 * Differs from PollCard only by also sending Timeout and by using TranID 1 instead of 3.
 * EventTypes goes out and EventType comes back through the same field pair. On any failure,
 * EventType is left as the caller passed it.
 */
public int WaitForCard(String Prompt, int Timeout, String EventTypes, String[] EventType)
{
  int Error = 0;
  boolean Done = false;
  String StrValue;
  int Where = 0;

  while ((Error == 0) && (!Done))
  {
    switch (Where)
    {
      case 0 :
      {
        Error = PINPadAPI_SPDHLayer.ClearFIDData();
        break;
      }
      case 1 :
      {
        Error = PINPadAPI_SPDHLayer.SetFIDData((byte) 49, (byte) 99, Prompt);
        break;
      }    
      case 2 :
      {
        StrValue = Integer.toString(Timeout);
        Error = PINPadAPI_SPDHLayer.SetFIDData((byte) 49, (byte) 116, StrValue);
        break;
      }  
      case 3 :
      {
        Error = PINPadAPI_SPDHLayer.SetFIDData((byte) 51, (byte) 97, EventTypes);
        break;
      }  
      case 4 :
      {    
        Error = Transact((byte) 70, (byte) 79, 1, false);
        break;
      }    
      case 5 :
      {  
        Error = PINPadAPI_SPDHLayer.GetFIDData((byte) 51, (byte) 97, EventType);
        break;
      }
      case 6 :
      {  
        Done = true;
        break;  
      }  
      default :
      {  
        Error = 1;  
      }
    }
    Where++;
  }
  return(Error);
  }

    /**
     * Same exchange as WaitForCard but without a timeout field, using TranID 3. The result is read
     * into EventType[0] only when every earlier step returned 0.
     */
    @SuppressWarnings("SameParameterValue")
    public int PollCard(String Prompt, String EventTypes, String[] EventType)
  {
  int Error = 0;
  boolean Done = false;
  int Where = 0;
  
  while ((Error == 0) && (!Done))
    {
    switch (Where)
      {
      case 0 :
        {
        Error = PINPadAPI_SPDHLayer.ClearFIDData();
        break;
        }
      case 1 :
        {
        Error = PINPadAPI_SPDHLayer.SetFIDData((byte) 49, (byte) 99, Prompt);
        break;
        }    
      case 2 :
        {
        Error = PINPadAPI_SPDHLayer.SetFIDData((byte) 51, (byte) 97, EventTypes);
        break;
        }  
      case 3 :
        {
        Error = Transact((byte) 70, (byte) 79, 3, false);
        break;
        }  
      case 4 :
        {  
        Error = PINPadAPI_SPDHLayer.GetFIDData((byte) 51, (byte) 97, EventType);
        break;
        }  
      case 5 :  
        {  
        Done = true;
        break;  
        }  
      default :
        {  
        Error = 1;  
        }
      }
    Where++;
    }
  return(Error);
  }
  
/**
 * All three overloads use TranID 2 of the same type and read the result from the same field pair
 * into TrackData[0]. This one sends only TrackNumber, as a decimal string.
 */
public int GetTrackData(int TrackNumber, String[] TrackData)
  {
  int Error = 0;
  boolean Done = false;
  String StrValue;
  int Where = 0;

  while ((Error == 0) && (!Done))
    {
    switch (Where)
      {
      case 0 :
        {
        Error = PINPadAPI_SPDHLayer.ClearFIDData();
        break;
        }
      case 1 :
        {
        StrValue = Integer.toString(TrackNumber);
        Error = PINPadAPI_SPDHLayer.SetFIDData((byte) 49, (byte) 104, StrValue);
        break;
        }
      case 2 :
        {    
        Error = Transact((byte) 70, (byte) 79, 2, false);
        break;
        }
      case 3 : 
        {  
        Error = PINPadAPI_SPDHLayer.GetFIDData((byte) 51, (byte) 98, TrackData);
        break;
        }
      case 4 :
        {  
        Done = true;
        break;  
        }
      default :
        {
        Error = 1;
        }
      }
    Where++;
    }
  return(Error);
  }
  
/**
 * Adds Notation as a decimal string in its own field after TrackNumber. Otherwise it is identical
 * to the two-argument overload.
 */
public int GetTrackData(int TrackNumber, String[] TrackData, int Notation)
  {
  int Error = 0;
  boolean Done = false;
  String StrValue;
  int Where = 0;

  while ((Error == 0) && (!Done))
    {
    switch (Where)
      {
      case 0 :
        {
        Error = PINPadAPI_SPDHLayer.ClearFIDData();
        break;
        }
      case 1 :
        {
        StrValue = Integer.toString(TrackNumber);
        Error = PINPadAPI_SPDHLayer.SetFIDData((byte) 49, (byte) 104, StrValue);
        break;
        }  
      case 2 :
        {
        StrValue = Integer.toString(Notation);
        Error = PINPadAPI_SPDHLayer.SetFIDData((byte) 57, (byte) 121, StrValue);
        break;
        }  
      case 3 :
        {    
        Error = Transact((byte) 70, (byte) 79, 2, false);
        break;
        }  
      case 4 : 
        {  
        Error = PINPadAPI_SPDHLayer.GetFIDData((byte) 51, (byte) 98, TrackData);
        break;
        }  
      case 5 :  
        {  
        Done = true;
        break;  
        }  
      default :
        {
        Error = 1;  
        }
      }
    Where++;
    }
  return(Error);
  }

/**
 * Adds EncryptSessionKey in the field pair SetSessionKey uses for its key, passing the value to
 * SetFIDData exactly as given. Otherwise it matches the two-argument overload.
 */
public int GetTrackData(int TrackNumber, String[] TrackData, String EncryptSessionKey) {
  int Error = 0;
  boolean Done = false;  
  String StrValue;
  int Where = 0;

  while ((Error == 0) && (!Done))
    {
    switch (Where)
      {
      case 0 :
        {
        Error = PINPadAPI_SPDHLayer.ClearFIDData();
        break;
        }
      case 1 :
        {
        StrValue = Integer.toString(TrackNumber);
        Error = PINPadAPI_SPDHLayer.SetFIDData((byte) 49, (byte) 104, StrValue);
        break;
        }  
      case 2 :
        {
        Error = PINPadAPI_SPDHLayer.SetFIDData((byte) 57, (byte) 98, EncryptSessionKey);
        break;
        }  
      case 3 :
        {    
        Error = Transact((byte) 70, (byte) 79, 2, false);
        break;
        }  
      case 4 : 
        {  
        Error = PINPadAPI_SPDHLayer.GetFIDData((byte) 51, (byte) 98, TrackData);
        break;
        }  
      case 5 :  
        {  
        Done = true;
        break;  
        }  
      default :
        {
        Error = 1;  
        }
      }
    Where++;
    }
  return(Error);
  }

/**
 * Has no input fields. The serial number is read into SerialNumber[0] only after a zero response
 * code.
 */
public int GetSerialNumber(String[] SerialNumber)
  {
  int Error = 0;
  boolean Done = false;
  int Where = 0;
  
  while ((Error == 0) && (!Done))
    {
    switch (Where)
      {
      case 0 :
        {
        Error = PINPadAPI_SPDHLayer.ClearFIDData();
        break;
        }  
      case 1 :  
        {  
        Error = Transact((byte) 65, (byte) 79, 4, false);
        break;
        }  
      case 2 :  
        {  
        Error = PINPadAPI_SPDHLayer.GetFIDData((byte) 57, (byte) 102, SerialNumber);
        break;
        }  
      case 3  :    
        {    
        Done = true;
        break;
        }    
      default :
        {  
        Error = 1;  
        }
      }
    Where++;
    }  
  return(Error);
  }  

/**
 * A true State sends TranID 5 and a false State sends TranID 6. Both use the type and mode of the
 * screen calls and send no fields.
 */
public int SetDebugState(boolean State)
{
  int Error = 0;
  boolean Done = false;
  int Where = 0;
  while ((Error == 0) && (!Done))
  {
    switch (Where)
    {
      case 0 :
      {
        Error = PINPadAPI_SPDHLayer.ClearFIDData();
        break;
      }
      case 1 :
      {
        int TranNumber;
        if (State)
        {
          TranNumber = 5;
        } else
        {
          TranNumber = 6;
        }
        Error = Transact((byte) 68, (byte) 79, TranNumber, false);
        break;
      }
      case 2 :
      {
        Done = true;
        break;
      }
      default :
      {
        Error = 1;
      }
    }
    Where++;
  }
  return(Error);  
}

/**
 * Sends TranID 96 with no fields and waits for a reply like any other request. It returns the
 * reply's response code or an error from Prepare, Send or Receive.
 */
public int RebootTerminal()
  {  
  int Error = 0;  
  boolean Done = false;  
  int Where = 0;  
  while ((Error == 0) && (!Done))
    {  
    switch (Where)
      {  
      case 0 :
        {  
        Error = PINPadAPI_SPDHLayer.ClearFIDData();  
        break;  
        }
      case 1 :
        {        
        Error = Transact((byte) 65, (byte) 79, 96, false);
        break;
        }  
      case 2 :
        {  
        Done = true;  
        break;  
        }  
      default :
        {  
        Error = 1;  
        }
      }  
    Where++;  
    }  
  return(Error);  
  }
  
/**
 * DebugPort is sent as given in its own field, with TranID 7 of the screen calls' type and mode.
 */
public int SetDebugPort(String DebugPort)
  {  
  int Error = 0;  
  boolean Done = false;  
  int Where = 0;  
  while ((Error == 0) && (!Done))
    {  
    switch (Where)
      {  
      case 0 :
        {  
        Error = PINPadAPI_SPDHLayer.ClearFIDData();  
        break;  
        }
      case 1 :
        {    
        Error = PINPadAPI_SPDHLayer.SetFIDData((byte) 50, (byte) 97, DebugPort);
        break;
        }
      case 2 :
        {  
        Error = Transact((byte) 68, (byte) 79, 7, false);
        break;
        }  
      case 3 :
        {  
        Done = true;  
        break;  
        }  
      default :
        {  
        Error = 1;  
        }
      }  
    Where++;  
    }  
  return(Error);  
  }

/**
 * DebugString goes in the same field pair Display uses for its text. TranID 8, rather than
 * Display's 2, sets the two requests apart.
 */
public int SendDebugData(String DebugString)
  {  
  int Error = 0;  
  boolean Done = false;  
  int Where = 0;  
  while ((Error == 0) && (!Done))
    {  
    switch (Where)
      {  
      case 0 :
        {  
        Error = PINPadAPI_SPDHLayer.ClearFIDData();  
        break;  
        }
      case 1 :
        {    
        Error = PINPadAPI_SPDHLayer.SetFIDData((byte) 49, (byte) 99, DebugString);
        break;
        }
      case 2 :
        {  
        Error = Transact((byte) 68, (byte) 79, 8, false);
        break;
        }  
      case 3 :
        {  
        Done = true;  
        break;  
        }  
      default :
        {  
        Error = 1;  
        }
      }  
    Where++;  
    }  
  return(Error);  
  }

/**
 * Sets a fixed "0" in the field that the DUKPT overload varies, then the prompt, and then MinLen,
 * MaxLen and Timeout as decimal strings. It sends TranID 3 and reads the PIN block into
 * PINBlock[0].
 */
public int GetPIN(String[] PINBlock, String Prompt, int MinLen, int MaxLen, int Timeout)
  {  
  int Error = 0;  
  boolean Done = false;  
  int Where = 0;  
  while ((Error == 0) && (!Done))
    {  
    switch (Where)
      {  
      case 0 :
        {  
        Error = PINPadAPI_SPDHLayer.ClearFIDData();  
        break;  
        }
      case 1 :
        {    
        Error = PINPadAPI_SPDHLayer.SetFIDData((byte) 67, (byte) 97, "0");
        break;
        }
      case 2 :
        {    
        Error = PINPadAPI_SPDHLayer.SetFIDData((byte) 49, (byte) 99, Prompt);
        break;
        }
      case 3 :
        {    
        Error = PINPadAPI_SPDHLayer.SetFIDData((byte) 49, (byte) 102, Integer.toString(MinLen));
        break;
        }
      case 4 :
        {    
        Error = PINPadAPI_SPDHLayer.SetFIDData((byte) 49, (byte) 103, Integer.toString(MaxLen));
        break;
        }
      case 5 :
        {    
        Error = PINPadAPI_SPDHLayer.SetFIDData((byte) 49, (byte) 116, Integer.toString(Timeout));
        break;
        }
      case 6 :
        {  
        Error = Transact((byte) 65, (byte) 79, 3, false);
        break;
        }  
      case 7 :
        {  
        Error = PINPadAPI_SPDHLayer.GetFIDData((byte) 57, (byte) 101, PINBlock);
        break;
        }  
      case 8 :
        {  
        Done = true;  
        break;  
        }  
      default :
        {  
        Error = 1;  
        }
      }  
    Where++;  
    }  
  return(Error);  
  }

/**
 * Same request as the five-argument overload, except the mode field is set last: "2" when DUKPT is
 * true and "0" otherwise. With DUKPT false the fields match the other overload and KSN is never
 * touched.
 */
public int GetPIN(String[] PINBlock, String Prompt,String[] KSN, int MinLen, int MaxLen, int Timeout, boolean DUKPT)
  {  
  int Error = 0;  
  boolean Done = false;  
  int Where = 0;  
  while ((Error == 0) && (!Done))
    {  
    switch (Where)
      {  
      case 0 :
        {  
        Error = PINPadAPI_SPDHLayer.ClearFIDData();  
        break;  
        }
      case 1 :  
        {  
        break;
        }
      case 2 :
        {    
        Error = PINPadAPI_SPDHLayer.SetFIDData((byte) 49, (byte) 99, Prompt);
        break;
        }
      case 3 :
        {    
        Error = PINPadAPI_SPDHLayer.SetFIDData((byte) 49, (byte) 102, Integer.toString(MinLen));
        break;
        }
      case 4 :
        {    
        Error = PINPadAPI_SPDHLayer.SetFIDData((byte) 49, (byte) 103, Integer.toString(MaxLen));
        break;
        }
        case 5 :
            {
                Error = PINPadAPI_SPDHLayer.SetFIDData((byte) 49, (byte) 116, Integer.toString(Timeout));
                break;
            }
        case 6 :
        {    
            if (DUKPT)
            {
                Error = PINPadAPI_SPDHLayer.SetFIDData((byte) 67, (byte) 97, "2");
            } else {
                Error = PINPadAPI_SPDHLayer.SetFIDData((byte) 67, (byte) 97, "0");
            }
            break;
        }
      case 7 :
        {  
        Error = Transact((byte) 65, (byte) 79, 3, false);
        break;
        }  
      case 8 :
        { 
        Error = PINPadAPI_SPDHLayer.GetFIDData((byte) 57, (byte) 101, PINBlock);
        break;  
        }  
      case 9 :
        {  
        // KSN is read only in the DUKPT case, after the PIN block. A failed PIN block read skips
        // it, and so does a false DUKPT, which leaves KSN[0] unchanged.
        if (DUKPT)
          {
          Error = PINPadAPI_SPDHLayer.GetFIDData((byte) 67, (byte) 99, KSN);
          }  
        break;
        }  
      case 10 :
        {  
        Done = true;  
        break;  
        }  
      default :
        {  
        Error = 1;  
        }
      }  
    Where++;  
    }  
  return(Error);  
  }
  
/**
 * Sends all seventeen values in consecutive field ids of one group, in parameter order, and then
 * sends TranID 9. A failing SetFIDData on any field stops the sequence, so a partly filled request
 * is never sent.
 */
public int AddApplication(String ApplicationName,
                          String ApplicationId,
                          String SelectionFlag,
                          String TargetPercent,  
                          String MaximumTargetPercent,
                          String FloorLimitCheck,
                          String RandomOnlineCheck,
                          String VelocityCheck,
                          String FloorLimit,
                          String Threshold,
                          String TACDenial,
                          String TACOnline,
                          String TACDefault,
                          String AcquirerId,
                          String DDOL,
                          String TDOL,
                          String RiskManagementData)
{
int Error = 0;
boolean Done = false;
int Where = 0;
while ((Error == 0) && (!Done))
{
  switch (Where)
  {
    case 0 :
    {  
      Error = PINPadAPI_SPDHLayer.ClearFIDData();  
      break;  
    }
    case 1 :
    {  
      break;
    }
    case 2 :
    {    
      Error = PINPadAPI_SPDHLayer.SetFIDData((byte) 69, (byte) 68, ApplicationName);
      break;
    }
    case 3 :
    {    
      Error = PINPadAPI_SPDHLayer.SetFIDData((byte) 69, (byte) 69, ApplicationId);
      break;
    }
    case 4 :
    {    
      Error = PINPadAPI_SPDHLayer.SetFIDData((byte) 69, (byte) 70, SelectionFlag);
      break;
    }
    case 5 :
    {
      Error = PINPadAPI_SPDHLayer.SetFIDData((byte) 69, (byte) 71, TargetPercent);
      break;
    }
    case 6 :
    {
      Error = PINPadAPI_SPDHLayer.SetFIDData((byte) 69, (byte) 72, MaximumTargetPercent);
      break;
    }
    case 7 :
    {
      Error = PINPadAPI_SPDHLayer.SetFIDData((byte) 69, (byte) 73, FloorLimitCheck);
      break;
    }
    case 8 :
    {
      Error = PINPadAPI_SPDHLayer.SetFIDData((byte) 69, (byte) 74, RandomOnlineCheck);
      break;
    }
    case 9 :
    {
      Error = PINPadAPI_SPDHLayer.SetFIDData((byte) 69, (byte) 75, VelocityCheck);
      break;
    }
    case 10 :
    {
      Error = PINPadAPI_SPDHLayer.SetFIDData((byte) 69, (byte) 76, FloorLimit);
      break;
    }
    case 11 :
    {
      Error = PINPadAPI_SPDHLayer.SetFIDData((byte) 69, (byte) 77, Threshold);
      break;
    }
    case 12 :
    {
      Error = PINPadAPI_SPDHLayer.SetFIDData((byte) 69, (byte) 78, TACDenial);
      break;
    }
    case 13 :
    {
      Error = PINPadAPI_SPDHLayer.SetFIDData((byte) 69, (byte) 79, TACOnline);
      break;
    }
    case 14 :
    {
      Error = PINPadAPI_SPDHLayer.SetFIDData((byte) 69, (byte) 80, TACDefault);
      break;
    }
    case 15 :
    {
      Error = PINPadAPI_SPDHLayer.SetFIDData((byte) 69, (byte) 81, AcquirerId);
      break;
    }
    case 16 :
    {
      Error = PINPadAPI_SPDHLayer.SetFIDData((byte) 69, (byte) 82, DDOL);
      break;
    }
    case 17 :
    {
      Error = PINPadAPI_SPDHLayer.SetFIDData((byte) 69, (byte) 83, TDOL);
      break;
    }
    case 18 :
    {
      Error = PINPadAPI_SPDHLayer.SetFIDData((byte) 69, (byte) 84, RiskManagementData);
      break;
    }
    case 19 :
    {  
      Error = Transact((byte) 69, (byte) 79, 9, false);
      break;
    }  
    case 20 :
    {  
      Done = true;  
      break;  
    }  
    default :
    {  
      Error = 1;  
    }
  }  
  Where++;  
}  
return(Error);  
}  
   
/**
 * AID goes in the field that AddApplication fills with ApplicationId, and the request uses TranID
 * 11 of the same type and mode.
 */
public int DeleteApplication(String AID)
{  
  int Error = 0;  
  boolean Done = false;  
  int Where = 0;  
  while ((Error == 0) && (!Done))
  {  
    switch (Where)
    {  
      case 0 :
      {  
        Error = PINPadAPI_SPDHLayer.ClearFIDData();  
        break;  
      }
      case 1 :
      {    
        Error = PINPadAPI_SPDHLayer.SetFIDData((byte) 69, (byte) 69, AID);
        break;
      }
      case 2 :
      {  
        Error = Transact((byte) 69, (byte) 79, 11, false);
        break;
      }  
      case 3 :
      {  
        Done = true;  
        break;  
      }  
      default :
      {  
        Error = 1;  
      }
    }  
    Where++;  
  }  
  return(Error);  
  }  
/**
 * SequenceNumber goes out as a decimal string, for example 1 becomes "1", with TranID 15.
 */
public int SelectApplication(int SequenceNumber)
{  
  int Error = 0;  
  boolean Done = false;  
  int Where = 0;  
  while ((Error == 0) && (!Done))
  {  
    switch (Where)
    {  
      case 0 :
      {  
        Error = PINPadAPI_SPDHLayer.ClearFIDData();  
        break;  
        }
      case 1 :
      {    
        Error = PINPadAPI_SPDHLayer.SetFIDData((byte) 69, (byte) 89, Integer.toString(SequenceNumber));  
        break;
      }
      case 2 :
      {  
        Error = Transact((byte) 69, (byte) 79, 15, false);
        break;
      }  
      case 3 :
      {  
        Done = true;  
        break;  
      }  
      default :
      {  
        Error = 1;  
      }
    }  
    Where++;  
  }  
return(Error);  
}

/**
 * Sends no fields, uses TranID 16 and reads no outputs. It returns only the exchange's result
 * code.
 */
public int ReadApplicationData()
{  
  int Error = 0;  
  boolean Done = false;  
  int Where = 0;  
  while ((Error == 0) && (!Done))
  {  
    switch (Where)
    {  
      case 0 :
      {  
        Error = PINPadAPI_SPDHLayer.ClearFIDData();  
        break;  
      }
      case 1 :
      {  
        Error = Transact((byte) 69, (byte) 79, 16, false);
        break;
      }  
      case 2 :
      {  
        Done = true;  
        break;  
      }  
      default :
      {  
        Error = 1;  
      }
    }  
    Where++;  
  }  
  return(Error);  
}   

/**
 * Sends Tag and EncryptSessionKey with TranID 4. It then reads the value from a different field id
 * of the same group into Data[0], only after a zero response code.
 */
public int GetTLVData(String Tag, String EncryptSessionKey, String[] Data)
{
  int Error = 0;  
  boolean Done = false;  
  int Where = 0;  
  while ((Error == 0) && (!Done))
  {  
    switch (Where)
    {  
      case 0 :
      {  
        Error = PINPadAPI_SPDHLayer.ClearFIDData();  
        break;  
      }
      case 1 :
      {  
        Error = PINPadAPI_SPDHLayer.SetFIDData((byte) 69, (byte) 114, Tag);
        break;
      }
      case 2 :
      {  
        Error = PINPadAPI_SPDHLayer.SetFIDData((byte) 57, (byte) 98, EncryptSessionKey);
        break;
      }
      case 3 :
      {  
        Error = Transact((byte) 69, (byte) 79, 4, false);
        break;
      }  
      case 4 :
      {  
        Error = PINPadAPI_SPDHLayer.GetFIDData((byte) 69, (byte) 115, Data);
        break;
      }  
      case 5 :
      {  
        Done = true;  
        break;  
      }  
      default :
      {  
        Error = 1;        
      }
    }  
    Where++;  
  }  
return(Error);
}

/**
 * Timeout goes out as a decimal string in its own field pair, not the pair WaitForCard and GetPIN
 * use. The request uses TranID 36.
 */
public int RemoveCard(String Prompt, int Timeout)
  {
  int Error = 0;  
  boolean Done = false;  
  int Where = 0;  
  while ((Error == 0) && (!Done))
    {
    switch (Where)
      {  
      case 0 :
        {  
        Error = PINPadAPI_SPDHLayer.ClearFIDData();  
        break;  
        }
      case 1 :
        {  
        //  An empty prompt is not sent
        if ((Prompt == null) || (Prompt.length() > 0))
          {
          // A null Prompt passes the test above and is handed to SetFIDData as null.
          Error = PINPadAPI_SPDHLayer.SetFIDData((byte) 67, (byte) 107, Prompt);  
          }
        break;
        }
      case 2 :
        {  
        Error = PINPadAPI_SPDHLayer.SetFIDData((byte) 84, (byte) 49, Integer.toString(Timeout));
        break;
        }
      case 3 :
        {
        Error = Transact((byte) 65, (byte) 79, 36, false);
        break;
        }  
      case 4 :
        {  
        Done = true;  
        break;  
        }  
      default :
        {  
        Error = 1;
        }
      }  
    Where++;  
    }  
  return(Error);
  }

/**
 * Runs on a new spdh instance rather than on the layer Init opened, so it does not need Init and
 * does not touch the shared layer. Any exception from it propagates to the caller.
 */
public int SystemTest(String Rules)  throws Exception
  {
  return(new spdh().SystemTest(Rules));
  }
  
/**
 * Each call terminates the layer of an earlier call, then creates a new layer and opens Port. The
 * receive timeout is short while Initialise runs and is raised only after it succeeds.
 */
public int Init(String Port) throws Exception
  {
  int Error = 0;  
  boolean Done = false;  
  int Where = 0;  
  while ((Error == 0) && (!Done))
    {
    switch (Where)
      {  
      case 0 :
        {
        SetTracingState(false);
        // On the first call the field is still null, so Term is skipped.
        if (PINPadAPI_SPDHLayer != null)
          {
          Term();
          }
        PINPadAPI_SPDHLayer = new spdh();
        PINPadAPI_SPDHLayer.SetSPDHRecvTimeout(5);
        // A nonzero result here ends the loop and is returned, with the receive timeout left at 5.
        Error = PINPadAPI_SPDHLayer.Initialise(Port);
        break;
        }
      case 1 : 
        {
        PINPadAPI_SPDHLayer.SetSPDHRecvTimeout(60);
        break;
        }
      case 2 :
        {
        // After a successful open, a last-error exchange is run and printed. Its outcome is not
        // kept, so Init returns 0 here even if that exchange fails.
        DisplayError();
        Done = true;
        break;
        }  
      default :
        {  
        Error = 1;
        }
      }  
    Where++;  
    }  
   return(Error);
   }  
  
public void Term()   
  {  
  // The field keeps its reference after this call, so a later Init calls Terminate on the same
  // instance again before replacing it.
  PINPadAPI_SPDHLayer.Terminate(); 
  }  
  
 public spdh ReturnSPDHLayer() 
  {  
  // Returns the same instance the request methods use, so calls made on it, such as setting the
  // receive timeout, act on that shared layer.
  return(PINPadAPI_SPDHLayer);
  }
}
