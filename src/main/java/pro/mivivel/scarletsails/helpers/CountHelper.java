/*
 * Converts between decimal strings and ints; getInt throws NumberFormatException on non-numeric or
 * null input.
 */
package pro.mivivel.scarletsails.helpers;

public class CountHelper {
		
		public static int getInt(String s){
			return Integer.parseInt(s);
		}
		public static  String getStr(int i){
			return String.valueOf(i);
		}
		

}
