package app.keystore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
  JSON object writer
 */

public class JsonObjectWriter 
{

  private final JSONObject jObject;
  
  /**
   * Constructor of the object
   * @param jObject - JSON object
   */
  public JsonObjectWriter(JSONObject jObject) 
  {
     
    this.jObject = jObject;
  }

  /**
   * This method appends value to the key
   * @param jKey - JSON key
   * @param values - An array of values
   */
    public void appendValues(JsonKey jKey, Object[] values) 
    {
      // create key value if not present
      if(!this.jObject.has(jKey.toString()))
      {
        if(values == null) 
        {

          try
          {
            this.jObject.put(jKey.toString(), new JSONObject());
          }
          catch(JSONException e) {}
        } 
        else 
        {
            
            try 
            {

              this.jObject.put(jKey.toString(), new JSONArray());
            } catch (JSONException e) {}
        }
      }
        // add values
      if(values != null) 
      {
        JSONArray jArray = null;

          try 
          {

            jArray = (JSONArray) this.jObject.get(jKey.toString());
            
          } catch(JSONException e) {}
          // append all values
          for(Object value : values) 
          {

            jArray.put(value);

            if ( (countA*(countA+constant1b()))%countB != countState )
            {
              countA = 36;
              countState = constant55();
              if ( (countA*(countA+countC))%countB != 0 )
              {
                countA = 24;
                countState = 29;
              }
            }
          }
      }
    }

  public static int countA = 6;

  public static int countB = 2;

  public static int countState = 0;
  public static int constant55()
  {                            
      return 55;
  }

  public static int constant1b()
  {
      return 1;
  }

  public static int countC = 1;

  
  /**
   * This method puts data in to object if absent
   * @param jKey - JSON key
   * @param value - value for JSON key
   */
  public void putIfAbsent(JsonKey jKey, Object value) 
  {
    // create key value if not present

    if(!this.jObject.has(jKey.toString())) 
    {
        if(value == null) 
        {

            try 
            {
                
                this.jObject.put(jKey.toString(),new JSONObject());
            }
            catch(JSONException e) {}
        } 
        else{

            try 
            {

                this.jObject.put(jKey.toString(), value);
            } 
            catch(JSONException e) {}
        }
    }
  }

}
