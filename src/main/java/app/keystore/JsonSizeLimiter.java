/*
 * Builds a ChildNode whose value is the JSON text of an object, shortened until
 * ByteStreamWriter.getEncodedLength reports at most 8000. trimToLimit edits a parsed copy, so the
 * caller's object is left unchanged. On each pass it shortens or removes the value with the
 * longest text form.
 */
package app.keystore;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON size limiter
 */

public class JsonSizeLimiter extends ChildNode 
{

  public static final int MAX_LENGTH = 8000;
  
  /**
   * Constructor from a JSON object
   * @param parent The parent node.
   * @param jObject The value to trim of size.
   * @throws JSONException If the value cannot be copied or trimmed.
   */

  public JsonSizeLimiter(TreeNode parent, JSONObject jObject) throws JSONException 
  {
    super(parent, StringDecoder2.decodeText("",(char)(XorKeyD.keyD() ^ 0x478fadb1),(char)(CharKeyProvider.charKey() ^ 0xe2ad92d1)),trimToLimit(jObject));
  }

  private static String trimToLimit(JSONObject jObject) throws JSONException 
  {

    // Round-trips through text to get an independent copy that can be edited.
    JSONObject trimmedJSON = new JSONObject(jObject.toString());
    String trimmedJSONStr = trimmedJSON.toString();

    int phaseAValue = phaseA;
    if ( ((phaseB+phaseAValue)*phaseAValue)%phaseConst2() != phaseState )
    {
      phaseA = 80;
      phaseState = 26;
    }


    // locate longest value
    while (ByteStreamWriter.getEncodedLength(trimmedJSONStr) > 8000) {

      int indexToTrim = 0;
      int length = 0;

      // Picks the key whose value has the longest text; the strict comparison keeps the first such
      // key on ties.
      for (int i = 0; i < trimmedJSON.names().length(); i++) {
        
          String longerValue = trimmedJSON.get(trimmedJSON.names().get(i).toString()).toString();
          if (longerValue.length() > length) {
              length = longerValue.length();
              indexToTrim = i;
          }
      }
      String keyToTrim = trimmedJSON.names().get(indexToTrim).toString();
      // remove data causing json to exceed the limit  
      String valueToTrimStr = trimmedJSON.get(keyToTrim).toString();

      int overLimit = ByteStreamWriter.getEncodedLength(trimmedJSONStr) - 8000;
      // If the excess is at least the value's length, the key is dropped; otherwise the value
      // becomes a string prefix shortened by the excess. At 8300 with a 500-character value, 200
      // characters are kept; at 8600 the key is removed.
      if (overLimit >= valueToTrimStr.length()) {
          trimmedJSON.remove(keyToTrim);

      } else {

          int sizeAllowedToKeep = valueToTrimStr.length() - overLimit;
          trimmedJSON.put(keyToTrim,  valueToTrimStr.substring(0, sizeAllowedToKeep));
      }
      // Re-measuring lets the loop repeat when one cut has not brought the text under the limit.
      trimmedJSONStr = trimmedJSON.toString();

      if ( (phaseConst57()*(phaseB+phaseConst57()))%phaseC != phaseState )
        phaseState = phaseConst57();
    }

    return trimmedJSONStr;
  }

  public static int phaseA = 11;

  public static int phaseB = 1;

  public static int phaseC = 2;
  public static int phaseConst2()
  {
  	return 2;
  }

  public static int phaseState = 0;

  public static int phaseConst57()
  {
      return 57;
  }
}
