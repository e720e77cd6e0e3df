/*
 * Carries one goods item's id, texts, price string, ordered count, checked items and modifier ids
 * between the screens and the saved basket. The JSON pair, toJSON and the JSONObject constructor,
 * leaves toppings out, so goods read back from the file have null toppings. The Parcel pair keeps
 * toppings, but only as unfetched pointers. Each pair must write and read the same fields, in the
 * same order or under the same keys.
 */
package pro.mivivel.scarletsails.helpers;

import android.os.Parcel;
import android.os.Parcelable;

import com.parse.ParseObject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * One goods item as the screens and the basket hold it. The basket file keeps it through
 * toJSON and the JSON constructor; fragment arguments carry it as a Parcelable, where each topping
 * travels as its class name and object id and comes back as a pointer to fetch.
 */
public class Goods implements Parcelable {
	/**
	 * These keys are what existing basket files hold, so renaming one makes older files fail to
	 * load or lose that field.
	 */
	private static final String JSON_ID = "id";
	private static final String JSON_NAME = "name";
	private static final String JSON_DESCRIPTION = "description";
	private static final String JSON_PRICE = "price";
	private static final String JSON_URL = "url";
	private static final String JSON_COUNT = "count";
	private static final String JSON_CHECKED = "checked";
	private static final String JSON_MODIFICATOR_IDS = "modificator";

	private String id;
	private String name;
	private String description;
	private String price;
	private String url;
	private int count;
	/**
	 * Null means no toppings are known, and writeToParcel sends -1 for it so the reader can tell
	 * null from an empty list.
	 */
	private ArrayList<ParseObject> toppings;
	private ArrayList<String> checkedItems = new ArrayList<>();
	private ArrayList<String> modificatorIds = new ArrayList<>();

	public Goods() {
	}

	/**
	 * id, name, price and count are required and throw JSONException when absent. description and
	 * url fall back to null, and a missing checked or modificator array gives an empty list.
	 */
	public Goods(JSONObject json) throws JSONException {
		id = json.getString(JSON_ID);
		name = json.getString(JSON_NAME);
		description = json.optString(JSON_DESCRIPTION, null);
		price = json.getString(JSON_PRICE);
		url = json.optString(JSON_URL, null);
		count = json.getInt(JSON_COUNT);
		checkedItems = toList(json.optJSONArray(JSON_CHECKED));
		modificatorIds = toList(json.optJSONArray(JSON_MODIFICATOR_IDS));
	}

	public JSONObject toJSON() throws JSONException {
		JSONObject json = new JSONObject();
		json.put(JSON_ID, id);
		json.put(JSON_NAME, name);
		// JSONObject.put with a null value removes the key, so a null description or url is simply
		// absent, and optString reads it back as null.
		json.put(JSON_DESCRIPTION, description);
		json.put(JSON_PRICE, price);
		json.put(JSON_URL, url);
		json.put(JSON_COUNT, count);
		json.put(JSON_CHECKED, new JSONArray(checkedItems));
		json.put(JSON_MODIFICATOR_IDS, new JSONArray(modificatorIds));
		return json;
	}

	private static ArrayList<String> toList(JSONArray array) throws JSONException {
		ArrayList<String> list = new ArrayList<>();
		for (int i = 0; array != null && i < array.length(); i++) list.add(array.getString(i));
		return list;
	}

	/**
	 * Reads the fields in exactly the order writeToParcel wrote them, so any added field must go
	 * in the same place in both.
	 */
	protected Goods(Parcel in) {
		id = in.readString();
		name = in.readString();
		description = in.readString();
		price = in.readString();
		url = in.readString();
		count = in.readInt();
		// readStringList fills the lists made by the field initializers, which run before this
		// constructor body.
		in.readStringList(checkedItems);
		in.readStringList(modificatorIds);
		// A size of -1 leaves toppings null, while 0 gives an empty list.
		int size = in.readInt();
		if (size >= 0) {
			toppings = new ArrayList<>();
			// Java evaluates the arguments left to right, so the class name is read before the
			// object id, matching the write order.
			for (int i = 0; i < size; i++)
				toppings.add(ParseObject.createWithoutData(in.readString(), in.readString()));
		}
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(name);
		dest.writeString(description);
		dest.writeString(price);
		dest.writeString(url);
		dest.writeInt(count);
		dest.writeStringList(checkedItems);
		dest.writeStringList(modificatorIds);
		dest.writeInt(toppings == null ? -1 : toppings.size());
		if (toppings != null) {
			for (ParseObject topping : toppings) {
				dest.writeString(topping.getClassName());
				dest.writeString(topping.getObjectId());
			}
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<Goods> CREATOR = new Creator<Goods>() {
		@Override
		public Goods createFromParcel(Parcel in) {
			return new Goods(in);
		}

		@Override
		public Goods[] newArray(int size) {
			return new Goods[size];
		}
	};

	/**
	 * n may be negative, for a decrease, and the result is not bounded here.
	 */
	public void addCount(int n) {
		count += n;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public ArrayList<ParseObject> getToppings() {
		return toppings;
	}

	public void setToppings(ArrayList<ParseObject> toppings) {
		this.toppings = toppings;
	}

	public ArrayList<String> getCheckedItems() {
		return checkedItems;
	}

	public void setCheckedItems(ArrayList<String> checkedItems) {
		this.checkedItems = checkedItems;
	}

	public ArrayList<String> getModificatorIds() {
		return modificatorIds;
	}

	public void setModificatorIds(ArrayList<String> modificatorIds) {
		this.modificatorIds = modificatorIds;
	}
}
