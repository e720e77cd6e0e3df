/*
 * Holds the app's C2D_MESSAGE permission name as a string constant.
 */
package pro.mivivel.scarletsails;

public final class Manifest 
{
    public static final class permission 
    {
        public static final String C2D_MESSAGE="pro.mivivel.scarletsails.permission.C2D_MESSAGE";
    }
}
