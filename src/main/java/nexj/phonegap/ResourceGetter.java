package nexj.phonegap;

import android.content.Context;

/**
 * Implements R helper function getResourceId.
 */
public class ResourceGetter
{
   /**
    * Finds a resource id by its name.
    * @param ctx The application context.
    * @param sFileName The name of the resource.
    * @param sTag The resource tag for the file. Drawable, String, Layout, etc.
    */
   public static int getResourceId(Context ctx,String sFileName,String sTag)
   {
      // Resolves by name at run time against this app's package, so it returns 0 when no resource
      // of that name and type exists.
      return ctx.getResources().getIdentifier(sFileName,sTag,ctx.getPackageName());
   }
}
