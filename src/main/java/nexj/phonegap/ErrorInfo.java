package nexj.phonegap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An ErrorInfo class to store any errors with the login attempt, if any.
 */
public class ErrorInfo
{
   // parameters string
   public final static String PARAM_ERROR_CODE = "errorCode";
   public final static String PARAM_ERROR_KEY_STRING = "errorKeyString";
   public final static String PARAM_ERROR_DESCRIPTION = "errorDescription";
   public final static String PARAM_FAILING_URL = "failingUrl";

   // error code
   public int errorCode;

   // error key string, if found
   public String errorKeyString;

   // error description
   public String errorDescription;

   // original failing url
   public String failingUrl;

   /**
    * Constructor
    */
   public ErrorInfo(int errorCode, String errorDescription, String failingUrl)
   {
      // The key string is left null, so getInfo sends it as an absent value.
      this(errorCode, null, errorDescription, failingUrl);
   }

   /**
    * Constructor
    */
   public ErrorInfo(int errorCode, String errorKeyString, String errorDescription, String failingUrl)
   {
      this.errorCode = errorCode;
      this.errorKeyString = errorKeyString;
      this.errorDescription = errorDescription;
      this.failingUrl = failingUrl;
   }

   /**
    * Create a JSON object containing the errorCode, errorKeyString, errorDescription, and failingUrl
    * 
    * @return JSON object containing error info
    */
   public JSONObject getInfo()
   {
      // Keys come from the PARAM_ constants, which the script side reads by name.
      JSONObject info = new JSONObject();

      try
      {
         info.put(PARAM_ERROR_CODE, errorCode);
         info.put(PARAM_ERROR_KEY_STRING, errorKeyString);
         info.put(PARAM_ERROR_DESCRIPTION, errorDescription);
         info.put(PARAM_FAILING_URL, failingUrl);
      }
      catch (JSONException e)
      {
         e.printStackTrace();
      }

      return info;
   }
}
