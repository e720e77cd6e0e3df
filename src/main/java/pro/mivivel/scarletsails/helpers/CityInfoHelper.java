/*
 * Copies one city record from a Parse object into SharedData under fixed string keys, and clears
 * those same eleven keys again. Both methods write literal keys that equal values in Const, so
 * changing a value in Const does not change what is stored or cleared here.
 */
package pro.mivivel.scarletsails.helpers;

import android.content.Context;

import com.parse.ParseObject;

public class CityInfoHelper {
	
	/**
	 * The Parse field names differ from the stored keys in four places: NAME goes to "city",
	 * "curency" to "currency", "vk" to "vkontakte" and "inst" to "instagram". getString yields
	 * null for an absent field, and that null is passed on to SharedData as is.
	 */
	public static void saveCity(ParseObject cityObj,Context context){
		String city = cityObj.getString(Const.NAME);
		String curency = cityObj.getString("curency");
		String text_1 = cityObj.getString(Const.TEXT_1);
		String text_2 = cityObj.getString(Const.TEXT_2);
		String discount = cityObj.getString(Const.DISCOUNT);
		String minimal = cityObj.getString(Const.MINIMAL);
		String site = cityObj.getString(Const.SITE);
		String phone_1 = cityObj.getString(Const.PHONE_1);
		String phone_2 = cityObj.getString(Const.PHONE_2);
		String inst = cityObj.getString("inst");
		String vk = cityObj.getString("vk");
		
		SharedData.setDefaults("city", city, context);
		SharedData.setDefaults("currency", curency, context);
		SharedData.setDefaults("text_1", text_1, context);
		SharedData.setDefaults("text_2", text_2, context);
		SharedData.setDefaults("site", site, context);
		SharedData.setDefaults("phone_1", phone_1, context);
		SharedData.setDefaults("phone_2", phone_2, context);
		SharedData.setDefaults("discount", discount, context);
		SharedData.setDefaults("minimal", minimal, context);
		SharedData.setDefaults("vkontakte", vk, context);
		SharedData.setDefaults("instagram", inst, context);
	}
		
	/**
	 * Writes null for exactly the keys saveCity writes, in a different order; a key added to
	 * saveCity must also be added here to be cleared.
	 */
	public static void removeDefaults(Context context){
		SharedData.setDefaults("city", null, context);
		SharedData.setDefaults("currency", null, context);
		SharedData.setDefaults("text_1", null, context);
		SharedData.setDefaults("text_2", null, context);
		SharedData.setDefaults("discount", null, context);
		SharedData.setDefaults("minimal", null, context);
		SharedData.setDefaults("phone_2", null, context);
		SharedData.setDefaults("phone_1", null, context);
		SharedData.setDefaults("site", null, context);
		SharedData.setDefaults("vkontakte", null, context);
		SharedData.setDefaults("instagram", null, context);
		
	}

}
