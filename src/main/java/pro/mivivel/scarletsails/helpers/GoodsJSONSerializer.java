/*
 * Stores a list of Goods as one JSON array in a private app file named at construction, and reads
 * it back. saveGoods turns each item into JSON through Goods.toJSON and replaces the file.
 * loadGoods joins the file's lines, parses the array and rebuilds each item through the Goods JSON
 * constructor.
 */
package pro.mivivel.scarletsails.helpers;

import android.content.Context;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONTokener;

public class GoodsJSONSerializer {
	private Context mContext;
	private String mFilename;
	
	public GoodsJSONSerializer(Context c, String f){
		mContext = c;
		mFilename = f;
	}
	
	/**
	 * A missing file yields an empty list rather than an error, so a first run before any save
	 * starts empty. Malformed JSON throws JSONException, and a top-level value that is not an
	 * array fails the cast.
	 */
	public ArrayList<Goods> loadGoods() throws IOException, JSONException{
		ArrayList<Goods> goods = new ArrayList<Goods>();
		BufferedReader reader = null;
		try{
			//open and read
			InputStream in = mContext.openFileInput(mFilename);
			reader = new BufferedReader(new InputStreamReader(in));
			StringBuilder jsonString = new StringBuilder();
			String line = null;
			// readLine drops line breaks, which is harmless because breaks between JSON tokens are
			// optional and saveGoods writes none.
			while ((line = reader.readLine())!=null){
				jsonString.append(line);
			}
			//parse the JSON using JSONTokener
			JSONArray array = (JSONArray) new JSONTokener(jsonString.toString())
				.nextValue();
			//build the array of goods from JSONOBjects
			for (int i = 0; i<array.length(); i++){
				goods.add(new Goods(array.getJSONObject(i)));
			}
		}
		catch(FileNotFoundException e){
			//we will ignore file not found
		}
		finally{
			if (reader!=null)
				reader.close();
		}
		
		return goods;
	}
	
	/**
	 * The whole array is built before the file is opened, so a toJSON failure leaves the previous
	 * file untouched.
	 */
	public void saveGoods (ArrayList<Goods> goods) throws JSONException, IOException{
		//build an array in JSON
		JSONArray array = new JSONArray();
		for (Goods g: goods)
			array.put(g.toJSON());
		
		//write
		Writer writer = null;
		try{
			// MODE_PRIVATE truncates any existing file, so each save replaces the whole list.
			// Closing the writer in finally flushes the buffered text to the file.
			OutputStream out = mContext
				.openFileOutput(mFilename, Context.MODE_PRIVATE);
			writer = new OutputStreamWriter(out);
			writer.write(array.toString());
		}
		finally{
			if (writer != null)
				writer.close();
		}
	}
}
