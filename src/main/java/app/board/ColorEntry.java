/*
 * Holds one colored point with a stroke width; the color is a hex string without the leading '#',
 * which getColor adds before parsing.
 */
package app.board;

import android.graphics.Color;

public class ColorEntry
{
   public float posX = 0;
   public float posY = 0;
   public String hexColor = null;
   public int strokeWidth = 0;
   
   public ColorEntry(float X, float Y, String hexStr, int width) 
   {
      posX = X;
      posY = Y;
      strokeWidth = width;
      hexColor = hexStr;
   }
   
   public int getColor() 
   {
      int iBgColor = Color.parseColor("#" + hexColor);
      return iBgColor;
   }
}
