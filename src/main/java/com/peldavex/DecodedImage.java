/*
 * Decodes part of a byte array into an RGB_565 Bitmap at construction; the size getters return 0
 * when no bitmap came out.
 */
package com.peldavex;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public final class DecodedImage 
{
	public Bitmap bitmap;

	public DecodedImage( byte[] imageData, int offset, int length )
	{
		
		BitmapFactory.Options options;
	    options = new BitmapFactory.Options();
	    options.inPreferredConfig = Bitmap.Config.RGB_565;
	    options.inPurgeable = true;
	    options.inInputShareable = true; 
	    
	    // decodeByteArray returns null for bytes it cannot decode, which leaves bitmap null.
	    bitmap = BitmapFactory.decodeByteArray( imageData, offset, length, options );

		
	}
	
	public final int getWidth()
	{
		return bitmap == null ? 0 : bitmap.getWidth();
	}

	public final int getHeight()
	{
		return bitmap == null ? 0 : bitmap.getHeight();
	}
}
