package pro.mivivel.scarletsails.helpers;

public class CountHelper {
		
		/**
		 * Throws NumberFormatException for null, empty or non-integer text such as "12.5".
		 */
		public static int getInt(String s){
			int i = Integer.parseInt(s);
			return i;
		}
		public static  String getStr(int i){
			String s = String.valueOf(i);
			return s;
		}
		

}
