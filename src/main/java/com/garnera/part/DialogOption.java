/*
 * Pairs a button label with the listener that receives the button's boolean result.
 */
package com.garnera.part;

public class DialogOption {

	String text;
	OptionResultListener listener;
	
	public DialogOption(String text, OptionResultListener listener){
		this.text = text;
		this.listener  = listener;
	}
	
	public interface OptionResultListener {
		public void onResult(boolean playLater);
	}
}
