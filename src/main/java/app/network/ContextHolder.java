/*
 * Stores the Context it is built with; nothing in the class reads it.
 */
package app.network;

import android.content.Context;

public class ContextHolder {
	
	private Context context;
	
	public ContextHolder(Context context) {
		this.context = context;
	}

}
