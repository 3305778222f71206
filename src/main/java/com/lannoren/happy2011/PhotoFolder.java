/*
 * Holds one album's name, photo count, modification time and selection flag, and builds a
 * 128-pixel square framed thumbnail from a sample photo once, in the constructor; the selection
 * flag is the only value changed afterwards.
 */
package com.lannoren.happy2011;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

/*
 * Wrapper class holding details for a given photo album: 
 * title, last modified date, number of photos, photo thumbnail.
 */

public final class PhotoFolder 
{
	private String name;
	private int count;
	private long modified;
	private Bitmap thumbnail;
	private boolean selected; // selection flag (to mark the currently selected album)
	private String filePath; // complete path to a sample photo in the album
	
	public PhotoFolder(String newName, int newCount, long newModified, String newFilePath)
	{
		this.name = newName;
		this.count = newCount;
		this.modified = newModified;
		this.filePath = newFilePath;
		
		// Any failure while loading or drawing, out-of-memory included, is swallowed and leaves
		// thumbnail null, which callers must handle.
		try
		{
			Bitmap tmpThumb = TagMatcher.loadScaledBitmap(
					this.filePath, 256, 256, false);
					
			int srcWidth = tmpThumb.getWidth();
			int srcHeight = tmpThumb.getHeight();
			int rDim = 128;
			
			// fitrect[0..3] is the source rectangle and fitrect[4..7] the destination rectangle,
			// both as left, top, right, bottom, as the drawBitmap call below uses them.
			int[] fitrect = TagMatcher.computeFitRect(1, srcWidth, 
       			srcHeight, rDim, rDim);		
			this.thumbnail = Bitmap.createBitmap(rDim, rDim, Bitmap.Config.RGB_565);
			Canvas tmpCanvas = new Canvas(this.thumbnail);
			
			Paint bgPaint = new Paint();
			bgPaint.setDither(true);
			bgPaint.setAntiAlias(true);
			bgPaint.setFilterBitmap(true);
			bgPaint.setStyle(Paint.Style.STROKE);
			// The 10-pixel stroke is centred on the square's edges, so about 5 pixels of white
			// frame fall inside the bitmap.
			bgPaint.setStrokeWidth(10);
			bgPaint.setColor(Color.WHITE);
			
			tmpCanvas.drawBitmap(tmpThumb, new Rect(fitrect[0], 
					fitrect[1], fitrect[2], fitrect[3]), new Rect(
					fitrect[4], fitrect[5], fitrect[6], fitrect[7]), bgPaint);
			
			// white border round thumbnail
			tmpCanvas.drawRect(0, 0, rDim, rDim, bgPaint);
			
			tmpThumb.recycle();
		} 
		catch(OutOfMemoryError e)
		{			
		}
		catch(Exception e)
		{
		}
	}

	public final void setSelected(boolean newSelected) 
	{
		this.selected = newSelected;
	}
	
	public final boolean isSelected()
	{
		return this.selected;
	}

	public final String getName() 
	{
		return this.name;
	}

	public final int getCount() 
	{
		return this.count;
	}
	
	public final long getModified() 
	{
		return this.modified;
	}

	public final Bitmap getThumbnail() 
	{
		return this.thumbnail;
	}
	
}
