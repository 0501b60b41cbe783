package app.board;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import app.core.AppConfig;

/**
 * Draws a line from the start point to the style's posX/posY. The style also supplies the stroke
 * width, through strokeWidth, and the colour.
 */
public class LineSegment {

	private float startX = 0;
	private float startY = 0;
	
	private ColorEntry style = null;
	private boolean highlighted = false;
		
	public LineSegment(float startX, float startY,ColorEntry style) {
		this.startX = startX;
		this.startY = startY;
		this.style = style;
	}
	
	public void draw(Canvas canvas, Paint paint) {	
		try {			
			// The highlight colour takes the place of the style colour.
			paint.setColor(highlighted ? Color.parseColor("#" + AppConfig.HIGHLIGHT_COLOR) : this.style.getColor());
			paint.setStrokeWidth(style.strokeWidth);

			canvas.drawLine(startX, startY, style.posX, style.posY, paint);
		}catch(Exception ex) {}
	}
	
	public void setColorHex(String hex) {
		// Changes the colour on the style object itself, so anything else holding that object sees
		// the new colour.
		this.style.hexColor = hex;
	}
	
	public void setHighlighted(boolean highlighted) {
		this.highlighted = highlighted;
	}		
	
	@Override
	public String toString() {
		return this.startX+","+this.startY+","+this.style.hexColor+","+style.posX+","+style.posY+","+this.style.strokeWidth;
	}				
}
