/*
 * Converts between pixels and density-independent pixels using the display density; at density
 * 2.0, 30 px gives 15 dip and 15.3 dip rounds to 31 px.
 */
package com.altetro.mysqlclient;

import android.content.Context;

class dimension {
	
	private Context context;
	
	public dimension(Context c){
		this.context = c;
	}
	public float pxtodip(int px)
	{
		final float scale = context.getResources().getDisplayMetrics().density;
		float dips =  (px/scale);
		return dips;
	}
	public int diptopx(float dip) 
	{
		final float scale = context.getResources().getDisplayMetrics().density;
		int pixels = Math.round(dip*scale);
		return pixels;
	}
}
