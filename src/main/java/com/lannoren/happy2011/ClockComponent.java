package com.lannoren.happy2011;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.format.DateFormat;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Locale;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParser;

/*
 * Class holding details about a generic clock component,
 * included inside a wallpaper description file.
 */

public final class ClockComponent extends BaseLayer 
{
	private String[] componentNames;

	public ClockComponent(String prefix) 
	{
		super(prefix);
		
		// The index in this array becomes the LayerItem type. The switch cases in drawTime() and
		// draw() and the digit check in initComponent() depend on this exact order.
		this.componentNames = new String[] { "dial", "hour10", "hour1",
				"s1", "minute10", "minute1", "s2", "second10", "second1", "ampm", "cover",
				"day10", "day1", "expireimg"};
	}
	
	/**
	 * Empty means no style tag was read. onInit() then picks 12h or 24h from the device setting.
	 */
	private String timeFormat = "";
	
	// store the bitmap file associated with each digit,
	// i.e. 0.png, 1.png etc. (0-9), plus am.png and pm.png
	private Hashtable bitmaps = new Hashtable();
	/**
	 * Largest width and height among digit items only (types 1, 2, 4, 5, 7, 8, 11, 12). onInit()
	 * sizes every digit bitmap to this box.
	 */
	private int maxWidth; // max digit width
	private int maxHeight; // max digit height
	
	// AM or PM 
	private boolean isAm;
	
	// store the current date/time
	private String hour10, hour1;  
	private String min10, min1; 
	private String sec10, sec1;
	private int hrs, mins, secs;
	
	// the GMT offsets (minutes), used to adjust time if the configured GMT
	// is different from the device one
	private int gmtOffset; // configured GMT offset
	/**
	 * Raw offset in minutes, without daylight saving; for example UTC+1 gives 60. gmtOffset starts
	 * equal to it, so offsetMinutes stays 0 unless a gmt tag is read.
	 */
	private int defaultGmtOffset = gmtOffset = TimeZone.getDefault().
		getRawOffset()/1000/60; 
	private int offsetMinutes = 0; 
	
	// if set, show a countdown towards a given date
	private Calendar expireTime = null;
	
	// used to draw the clock/date
	private void drawTime(Canvas canvas)
	{
		int countC = this.getComponentCount();
		
        // Both formats give exactly six characters (HHmmss or hhmmss), which the fixed substrings
        // below rely on. Locale.US keeps ASCII digits for parseInt.
        SimpleDateFormat format = new SimpleDateFormat(
        		timeFormat, Locale.US);
        Calendar myCal = Calendar.getInstance();
        
        // adjust time by the configured GMT difference (minutes)
        if(offsetMinutes != 0)
        	myCal.add(Calendar.MINUTE, offsetMinutes);
        
        // store the formatted time
        String rTime = format.format(myCal.getTime());
        
        // get the formatted time digits
        hour10 = rTime.substring(0, 1);
        // Example: 09:05:07 formats as "090507", giving hour10 "0", hour1 "9", hrs 9, mins 5, secs
        // 7.
        hour1 = rTime.substring(1, 2);
        min10 = rTime.substring(2, 3);
        min1 = rTime.substring(3, 4);
        sec10 = rTime.substring(4, 5);
        sec1 = rTime.substring(5, 6);
        
        // get the two-digit values of hours, minutes and seconds
        hrs = Integer.parseInt(rTime.substring(0, 2));
        mins = Integer.parseInt(rTime.substring(2, 4));
        secs = Integer.parseInt(rTime.substring(4, 6));
        
        // get AM/PM
        isAm = (myCal.get(Calendar.AM_PM) == Calendar.AM); // am or pm
        
        // iterate all layeritems in this ClockComponent to draw
        for(int a = 0; a < countC; a++)
        {
        	LayerItem item = this.getComponent(a);
        	switch(item.getType())
        	{
        		// Dial and cover are always drawn. Items draw in the order they were added, not by
        		// type.
        		case 0: // dial
        		case 10: // cover
        			this.drawComponent(item, canvas);
        			break;
                case 1: // hour10
                	this.drawDigit(item, canvas, hour10, hrs, 10);
                	break;
                case 2: // hour1
                	this.drawDigit(item, canvas, hour1, hrs, 1);
                	break;
                // Separators show only when the last seconds digit is even, so they blink once per
                // second.
                case 3: // s1
				case 6: // s2
					// blink separators on even seconds
					if(Integer.parseInt(this.sec1) % 2 == 0)
						this.drawComponent(item, canvas);
                	break;
                case 4: // minute10
                	this.drawDigit(item, canvas, min10, mins, 10);
                	break;
                case 5: // minute1
                	this.drawDigit(item, canvas, min1, mins, 1);
                	break;
				case 7: // second10
					this.drawDigit(item, canvas, sec10, secs, 10);
					break;
				case 8: // second1
					this.drawDigit(item, canvas, sec1, secs, 1);
					break;
        		// Uses Calendar.AM_PM even in 24h format, and needs "am" and "pm" bitmap entries.
        		case 9: // ampm
        			item.setDrawable(host.getImageCache().getDrawable(
        				(String)this.bitmaps.get((
        				this.isAm ? "am" : "pm"))));
        			this.drawComponent(item, canvas);
        			break;
        	}
        }
	}
	
	// draw a single digit
	private void drawDigit(LayerItem item, 
			Canvas canvas, String newDigitStr, 
			int newDigitInt, int threshold)
	{
		// skip a "0" digit unless showzero is "1" or the value exceeds threshold
		if(!("0".equalsIgnoreCase(newDigitStr)) 
			|| "1".equalsIgnoreCase( 
					item.getAttribute("showzero")) 
				|| newDigitInt > threshold)
		{
			// A "0" is drawn when showzero is "1" or the value exceeds threshold. Example: hrs 9
			// skips the hour10 "0", and hrs 0 skips hour1 unless showzero is set.
			item.setDrawable(
				host.getImageCache().getDrawable(
				(String)this.bitmaps.get(
				newDigitStr)));
			this.drawComponent(item, canvas);
		}
	}

	@Override
	public final void onInit() 
	{
		// check if format set to 12h or 24h
		if("".equals(this.timeFormat)) 
		{
			// Only applies when no style tag set timeFormat.
			this.timeFormat = DateFormat.is24HourFormat(
				host.getContext()) ? "HHmmss" : "hhmmss";
		}
		
		// Only keys "0" to "9" are resized. The am/pm bitmaps keep their own size.
		for(int a = 0; a < 10; a++)
		{
			// get the file associated to each key (0123...), 
			// if available (ignore am/pm)
			String bmpFile = (String)this.bitmaps.get(String.valueOf(a));
			if(bmpFile != null)
			{
				this.getHost().getImageCache().setSize(bmpFile, this.maxWidth, this.maxHeight);
			}
		}
	}

	@Override
	public final void draw(Canvas canvas, Paint paint) 
	{
		if(this.enabled)
		{
			// expireTime is set, show a countdown towards it
			if(this.expireTime != null)
			{
				// no count-ups
				Calendar cal = Calendar.getInstance();
				
		        int countC = this.getComponentCount();
		        
		        // Countdown runs only while now is before expireTime. From then on only the expire
		        // image is drawn.
		        if(cal.before(this.expireTime))
		        {
		        	// compute difference between current date/time
			        // and expiration date/time
			        long now = cal.getTimeInMillis(); // base
			        long diffS = this.expireTime.getTimeInMillis() 
						- now;
			        long diffSeconds = diffS / 1000;
			        long diffMinutes = diffS / (60 * 1000);
			        long diffHours = diffS / (60 * 60 * 1000); 
			        // Integer division on milliseconds. Example: 90061000 ms gives 1 day, 1 hour,
			        // 1 minute and 1 second after the modulos below.
			        long diffDays = diffS / (24 * 60 * 60 * 1000);
			        
			        diffSeconds %= 60;
			        diffMinutes %= 60;
			        diffHours %= 24;
			        // Capping at 99 keeps diffDaysStr at two characters for the day10/day1
			        // substrings.
			        if(diffDays > 99) // default 2 digits are enough
			        	diffDays = 99;
			        
			        // Each value is padded to two characters, for example 7 becomes "07", so
			        // substring(0,1) and (1,2) stay valid.
			        String diffSecondsStr = String.valueOf(diffSeconds);
					if(diffSecondsStr.length() < 2)
					{
						diffSecondsStr = "0" + diffSecondsStr;
					}
			        
					String diffMinutesStr = String.valueOf(diffMinutes);
					if(diffMinutesStr.length() < 2)
					{
						diffMinutesStr = "0" + diffMinutesStr;
					}
					
					String diffHoursStr = String.valueOf(diffHours);
					if(diffHoursStr.length() < 2)
					{
						diffHoursStr = "0" + diffHoursStr;
					}
					
					String diffDaysStr = String.valueOf(diffDays);
					if(diffDaysStr.length() < 2)
					{
						diffDaysStr = "0" + diffDaysStr;
					}
					
					// In countdown mode the separators (3, 6), ampm (9) and expireimg (13) are not
					// drawn.
					for(int a = 0; a < countC; a++)
			        {
			        	LayerItem item = this.getComponent(a);
			        	switch(item.getType())
			        	{
			        		case 0: // dial
			        		case 10: // cover
			        			this.drawComponent(item, canvas);
			        			break;
							case 1: // hour10
			                	this.drawDigit(item, canvas, 
			                		diffHoursStr.substring(0, 1), 
			                		(int)diffHours, 10);
			                	break;
			                case 2: // hour1
			                	this.drawDigit(item, canvas, 
			                		diffHoursStr.substring(1, 2), 
			                		(int)diffHours, 1);
			                	break;
			                case 4: // minute10
			                	this.drawDigit(item, canvas, 
			                		diffMinutesStr.substring(0, 1), 
			                		(int)diffMinutes, 10);
			                	break;
			                case 5: // minute1
			                	this.drawDigit(item, canvas, 
			                		diffMinutesStr.substring(1, 2), 
			                		(int)diffMinutes, 1);
			                	break;
			                case 7: // second10
			                	this.drawDigit(item, canvas, 
			                		diffSecondsStr.substring(0, 1), 
			                		(int)diffSeconds, 10);
			                	break;
			                case 8: // second1
			                	this.drawDigit(item, canvas, 
			                		diffSecondsStr.substring(1, 2), 
			                		(int)diffSeconds, 1);
			                	break;
			                case 11: // day10
			                	this.drawDigit(item, canvas, 
			                		diffDaysStr.substring(0, 1), 
			                		(int)diffDays, 10);
			                	break;
			                case 12: // day1
			                	this.drawDigit(item, canvas, 
			                		diffDaysStr.substring(1, 2), 
			                		(int)diffDays, 1);
			                	break;
			        	}
			        }
		        }
		        else
		        {
		        	// once expired, draw only the expire image
		        	for(int a = 0; a < countC; a++)
			        {
			        	LayerItem item = this.getComponent(a);
			        	switch(item.getType())
			        	{
			        		case 13: // expireimg
			        			this.drawComponent(item, canvas);
			        			break;
			        	}
			        }
		        }
			}
			else
			{
				// default behavior, draw a 12 or 24h clock according to timeFormat
				this.drawTime(canvas);
			}
		}		
	}
	
	@Override
	public final boolean initComponent(String localName, XmlPullParser parser) 
	{
		try
		{
			if("style".equalsIgnoreCase(localName))
			{
				// get timeformat, 12 or 24
				this.timeFormat = parser.getAttributeValue(null, "value");
				// Any value other than "24", including a missing one, selects 12h.
				if("24".equals(this.timeFormat))
					this.timeFormat = "HHmmss";
				else // "12"
					this.timeFormat = "hhmmss";
				return true;
			}
			else if("bitmap".equalsIgnoreCase(localName))
			{
				// get digit and assign to corresponding bitmap filename,
				// e.g. 1 -> one/1.png
				String key = parser.getAttributeValue(null, "key");
				String bmp = parser.getAttributeValue(null, "bmp");
				// A repeated key replaces the earlier file name.
				this.bitmaps.put(key, bmp);
				return true;
			}
			else if("gmt".equalsIgnoreCase(localName))
			{
				// Value in minutes, the same unit as defaultGmtOffset. A non-numeric value throws
				// and the tag returns false.
				this.gmtOffset = Integer.parseInt(
					parser.getAttributeValue(null, "value")
				);
				// compute time difference between the configured GMT
				// and the device one
				if(this.gmtOffset > this.defaultGmtOffset)
				{
					// The three branches reduce to gmtOffset - defaultGmtOffset. Example:
					// configured 60 on a device at 120 gives -60.
					this.offsetMinutes = this.gmtOffset - this.defaultGmtOffset;
				}
				else if(this.defaultGmtOffset > this.gmtOffset)
				{
					this.offsetMinutes = (this.defaultGmtOffset - this.gmtOffset) * -1;
				}
				else
				{
					this.offsetMinutes = 0;
				}
				return true;
			}
			else if("countdown".equalsIgnoreCase(localName))
			{
				// get countdown expiration (yyyyMMddHHmmss)
				String expirestr = parser.getAttributeValue(null, "expire");
				// expire needs at least 14 digits, yyyyMMddHHmmss, read in the device time zone.
				// Milliseconds keep the value from getInstance().
				this.expireTime = Calendar.getInstance();
				this.expireTime.set(Calendar.YEAR, Integer.parseInt(expirestr.substring(0, 4)));
				this.expireTime.set(Calendar.MONTH, Integer.parseInt(expirestr.substring(4, 6)) - 1); // zero base
				this.expireTime.set(Calendar.DATE, Integer.parseInt(expirestr.substring(6, 8))); // day in month
				this.expireTime.set(Calendar.HOUR_OF_DAY, Integer.parseInt(expirestr.substring(8, 10)));
				this.expireTime.set(Calendar.MINUTE, Integer.parseInt(expirestr.substring(10, 12)));
				this.expireTime.set(Calendar.SECOND, Integer.parseInt(expirestr.substring(12, 14)));
				return true;
			}
			else
			{
				// Tags matching no component name fall through and return false.
				int idx = TagMatcher.indexOfIgnoreCase(
						localName, this.componentNames);
				if(idx >= 0)
				{
					// idx is the item type the draw switches test, so it must stay in step with
					// componentNames.
					LayerItem newItem = new LayerItem(this, idx, parser);
					this.addComponent(newItem);
					// digit items: day1, day10, hour1, hour10, minute1, minute10, second1, second10
	                if(idx == 12 
	                		|| idx == 11 
	                		|| idx == 2 
	                		|| idx == 1 
	                		|| idx == 5 
	                		|| idx == 4 
	                		|| idx == 8 
	                		|| idx == 7)
	                {
	                	// store the maximum bitmap size for resize
	                	if(newItem.getWidth() > this.maxWidth)
	                		this.maxWidth = newItem.getWidth();
	                	if(newItem.getHeight() > this.maxHeight)
	                		this.maxHeight = newItem.getHeight();
	                }
					return true;
				}
			}
		}
		catch(Exception ex)
		{
			// Fields set before the exception stay set. The tag is reported as not handled.
			Log.e("OSLW2.4.0", 
				"SLDClock.initComponent() <" 
				+ localName + "> exception: " 
				+ ex.toString());
		}
		
		return false;
	}
}
