/*
 * Keeps one process-wide, in-memory list of Goods, loaded from goods.json on first access and
 * written back only by saveGoods or deleteAllGoods. Items are matched by id, so adding an item
 * with a known id replaces it. getGoods hands out the live list rather than a copy.
 */
package pro.mivivel.scarletsails.singlets;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;

import pro.mivivel.scarletsails.helpers.Goods;
import pro.mivivel.scarletsails.helpers.GoodsJSONSerializer;

public class GoodsBasket {
	private static final String TAG = "GoodsBasket";
	private static final String FILENAME = "goods.json";
	
	private ArrayList<Goods> goods;
	private static GoodsBasket sGoodsBasket;
	private GoodsJSONSerializer mSerializer;
	
	/**
	 * Any load failure, including malformed JSON, is logged and replaced by an empty list, so the
	 * next save overwrites the unreadable file.
	 */
	private GoodsBasket (Context appContext){
		mSerializer = new GoodsJSONSerializer(appContext, FILENAME);
		
		try{
			goods = mSerializer.loadGoods();
		}
		catch (Exception e) {
			Log.e(TAG, " e ",e);
			goods = new ArrayList<Goods>();
		}
	}
	
	/**
	 * Only the application context is passed on, so the single instance does not hold on to the
	 * caller's activity.
	 */
	public static GoodsBasket get(Context c) {
		if (sGoodsBasket == null){
			sGoodsBasket = new GoodsBasket(c.getApplicationContext());
		}
		return sGoodsBasket;
	}
	
	public boolean saveGoods(){
		boolean b;
		try{
			mSerializer.saveGoods(goods);
			Log.d(TAG, "goods saved to file");
			b = true;
		}
		catch (Exception e){
			Log.e(TAG, "Error saving goods: ", e);
			b= false;
		}
			return b;
		
	}
	
	public boolean addGoods(Goods g){
		if (getGoodsById(g.getId())==null){
			goods.add(g);
		}
		else{
			// Finds the stored entry's position with lastIndexOf and replaces it in the same slot.
			// The method returns true in both branches.
			goods.set(goods.lastIndexOf(getGoodsById(g.getId())), g);
		}
		return true;
	}
	
	public void deleteGoods(Goods g){
		// Removes by equals rather than by id, so g must be the stored entry or equal to it.
		goods.remove(g);
	}
	
	public int getSize(){
		return goods.size();
	}
	
	public ArrayList<Goods> getGoods() {
		return goods;
	}
	
	public void deleteAllGoods(){
		goods.clear();
		saveGoods();
	}
	
	public Goods getGoodsById(String id){
		for (Goods g: goods){
			if(g.getId().equals(id))
				return g;
		}
		return null;
	}
	
	/**
	 * Adds count times parsed price for each item. For example, prices "150" with count 2 and "40"
	 * with count 1 give 0+300=300, then 300+40=340, returned as "340". A non-numeric price throws
	 * NumberFormatException.
	 */
	public String getTotalPrice(){
		String total = "0";
		for (int i=0; i<goods.size(); i++){
			int s = Integer.parseInt(total);
			int p = Integer.parseInt(goods.get(i).getPrice());
			int cP = s + (goods.get(i).getCount()*p);
			total = String.valueOf(cP);
		}
		return total;
	}
}
