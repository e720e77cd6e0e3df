/*
 * Holds string constants used as keys. CITY and CURRENCY through INST equal the literal SharedData
 * keys written by CityInfoHelper. NAME and TEXT_1 through MINIMAL are also the Parse field names
 * it reads. Changing one of those changes which field is read but not the key stored under, since
 * those keys are written as literals.
 */
package pro.mivivel.scarletsails.helpers;

public class Const {
		public final static String EXTRA_CATEGORY_NAME = "category";
		public final static String EXTRA_SEARCH_NAME = "search";
		public final static String EXTRA_DETAIL_GOODS = "goods_detail";
		public final static String EXTRA_MODIFICATOR_GOODS = "extra_goods";
		public final static String MODIFICATOR_TAG_CONSIST = "consist";
		public final static String NAME = "name";
		public final static String CITY = "city";
		public final static String STREET = "street";
		public final static String HOUSENUMBER = "housenumber";
		public final static String FLAT = "flat";
		public final static String EMAIL = "email";
		public final static String TELEPHONE = "telephone";
		public final static String CURRENCY = "currency";
		public final static String TEXT_1 = "text_1";
		public final static String TEXT_2 = "text_2";
		public final static String SITE = "site";
		public final static String PHONE_1 = "phone_1";
		public final static String PHONE_2 = "phone_2";
		public final static String DISCOUNT = "discount";
		public final static String MINIMAL = "minimal";
		public final static String VK = "vkontakte";
		public final static String INST = "instagram";
		


}
