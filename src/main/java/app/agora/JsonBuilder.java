/*
 * Builds a JsonObject with two string properties; it is used for the small g/k and group/datakey
 * requests.
 */
package app.agora;

import com.google.gson.JsonObject;

public final class JsonBuilder
{
   public static JsonObject buildJson
   (
      /** 属性名1 **/
      String name1,
      /** 属性值1 **/
      String value1,
      /** 属性名2 **/
      String name2,
      /** 属性值2 **/
      String value2
   )
   {
      JsonObject json = new JsonObject();

      json.addProperty(name1, value1);

      json.addProperty(name2, value2);

      return json;
   }
}
