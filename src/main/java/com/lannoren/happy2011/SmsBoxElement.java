/*
 * Layer that draws a text message, built from sender and body, inside a text frame component and
 * scrolls it up and down when it is taller than the frame. onInit builds the paint and the frame
 * bitmap and then registers an SmsReceiver for SMS_RECEIVED broadcasts, which onStop unregisters.
 * initComponent reads the layer's XML tags for font, alignment and scroll speed, and it adds the
 * dial, cover and text components. While the host is active, sample text from resources is shown
 * instead, and the layer draws nothing when the body is empty and the host is inactive.
 */
package com.lannoren.happy2011;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import org.xmlpull.v1.XmlPullParser;

public final class SmsBoxElement extends BaseLayer {

	/**
	 * Created and registered in onInit; onStop unregisters it.
	 */
	private BroadcastReceiver smsReceiver;
	private final static Uri smsUri = Uri.parse("content://sms");
	private final static Uri inboxUri = Uri.withAppendedPath(smsUri, "inbox");
	
	/**
	 * buildText reads these message fields, and draw shows nothing while the body is empty unless
	 * the host is active.
	 */
	String senderNumber = "";
	String sender ="";
	String body = "";
	
	/**
	 * The index of a matched tag becomes the LayerItem type: dial is 0, cover is 1 and text is 2.
	 * The switch in draw depends on this order.
	 */
	private String[] tags = {"dial", "cover", "text"};
	
	Layout.Alignment alignment = Layout.Alignment.ALIGN_NORMAL;
	
	/**
	 * A font tag replaces this typeface, but paint copies it only once in onInit, so a font tag
	 * takes effect only if it is parsed before onInit.
	 */
	private Typeface typeface = Typeface.create((String)null, Typeface.NORMAL);
	private int textColor = Color.LTGRAY;
	private int textSize = 24;

	/**
	 * paint is built in onInit and copied into a new TextPaint for every layout; layout holds the
	 * latest text layout, whose height draw reads, so updateBitmap must run before draw.
	 */
	Paint paint;
	StaticLayout layout;
	
	/**
	 * Scroll state: the offset in pixels starts at 0 and mostly goes negative, the direction flips
	 * at each end, and the speed in pixels per draw comes from a speed tag.
	 */
	private boolean scrollDown = true;
	private int scrollOffset = 0;
	private int scrollSpeed = 3;
	
	
	public SmsBoxElement(String name) {
		super(name);
	}
	
	// redraws the message text into the existing bitmap of the text frame
	static void redrawText(SmsBoxElement element) {
		// Reuses the frame's existing bitmap, so its size stays whatever updateBitmap last chose;
		// nothing is drawn when there is no drawable or the bitmap is recycled.
		LayerItem frame = element.getComponentById(2);
		Rect destRect = frame.getBounds();
		BitmapDrawable drawable = (BitmapDrawable) frame.getDrawable();
		if (drawable != null) {
			Bitmap bm = drawable.getBitmap();
			if (bm != null && bm.isRecycled() == false) {
				bm.eraseColor(Color.TRANSPARENT);
				Canvas canvas = new Canvas(bm);
				element.layout = new StaticLayout(element.buildText(), new TextPaint(element.paint), bm.getWidth(), element.alignment, 1, 1, true);

				int offset = 0;
				// Text shorter than the frame is centered vertically: a frame 100 high with text
				// 40 high gives an offset of 30. Taller text starts at the top.
				if (destRect.height() > element.layout.getHeight())
					offset = (destRect.height()-element.layout.getHeight())/2;

				canvas.save();
				canvas.translate(0, offset);
				element.layout.draw(canvas);
				canvas.restore();
			}
		}
	}
	
	/**
	 * Returns the sample string while the host is active, an empty string when there is no body,
	 * and otherwise the from label, a space, the sender, a newline and the body.
	 */
	final 
    String buildText()
    {
      if(host.isActive()==true)	{
				return host.getContext().getString(R.string.samplesms);
	    	}

    	if(body.length()==0)	return "";

    	return host.getContext().getString(R.string.from)+" "+sender+"\n"+body;
      
    }
	/**
	 * Creates a bitmap the size of the text frame, lays out the text and draws it centered,
	 * installs the bitmap as the frame's drawable, and only after that swap recycles the old
	 * bitmap.
	 */
	private void updateBitmap() {
		LayerItem frame = getComponentById(2);
		Rect destRect = frame.getBounds();

	    // The frame bounds must be non-empty, because createBitmap rejects a zero width or height.
	    Bitmap bm = Bitmap.createBitmap(destRect.right-destRect.left,destRect.bottom-destRect.top,Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bm);
		
		layout = new StaticLayout(buildText(), new TextPaint(paint), bm.getWidth(), alignment, 1, 1, true);

		int offset = 0;
		if (destRect.height() > layout.getHeight())
			offset = (destRect.height()-layout.getHeight())/2;
		
		canvas.save();
		canvas.translate(0, offset);
	    layout.draw(canvas);
	    canvas.restore();
	    BitmapDrawable old = (BitmapDrawable) frame.getDrawable();
		frame.setDrawable(new BitmapDrawable(host.getContext().getResources(), bm));
		// The old bitmap is recycled only after the new drawable is set, so the frame never holds
		// a recycled bitmap.
		if (old != null && old.getBitmap() != null)
			old.getBitmap().recycle();
	}
	
	/**
	 * paint must exist before updateBitmap lays out text, and both are in place before the SMS
	 * receiver is registered.
	 */
	@Override
	public final void onInit() {
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(textColor);
		paint.setTypeface(typeface);
		paint.setTextSize(textSize);
		
    	updateBitmap();
    	smsReceiver = new SmsReceiver(this);
    	host.getContext().registerReceiver(smsReceiver, new IntentFilter("android.provider.Telephony.SMS_RECEIVED"));
	}
	
	/**
	 * Draws nothing when the layer is disabled, or when there is no message and the host is
	 * inactive. Components of types 0 and 1 are drawn as they are. When the layout of the type 2
	 * text frame is taller than the frame, its bitmap is redrawn with the text shifted by
	 * scrollOffset on every call before the frame is drawn.
	 */
	@Override
	public final void draw(Canvas canvas, Paint paint) {
		if (enabled == false) return;
		if (body.length() > 0 || host.isActive() == true) {
		int componentCount = getComponentCount();
		for (int i = 0; i < componentCount; i++) {
			LayerItem frame = getComponent(i);
			switch (frame.getType()) {
				case 0: 
				case 1:
					drawComponent(frame, canvas);
					break;
				case 2:
					Rect destRect = frame.getBounds();
					// Text that fits keeps the centered bitmap from updateBitmap or redrawText and
					// is not redrawn here.
					if (layout.getHeight() > destRect.height()) {
						BitmapDrawable oldDrawable = (BitmapDrawable) frame.getDrawable();
						if (oldDrawable != null) {
							Bitmap bm = oldDrawable.getBitmap();
							if (bm != null && bm.isRecycled() == false) {
								bm.eraseColor(Color.TRANSPARENT);
								final Canvas textCanvas = new Canvas(bm);
								// Because the layout is rebuilt from buildText on every call, a
								// new message shows on the next draw; this.paint is the layer's
								// text paint, not the paint argument.
								layout = new StaticLayout(buildText(), new TextPaint(this.paint), bm.getWidth(), alignment, 1, 1, true);
								textCanvas.save();
								// Example with text 130 high, a frame 100 high and speed 3: the
								// offset falls 0, -3, ... -30, where 130-30 <= 100 flips the
								// direction, then rises back to 0 and flips again. A speed that
								// does not divide evenly can overshoot by less than one step.
								if (scrollDown==true) {
									scrollOffset-=scrollSpeed;
									if (layout.getHeight()+scrollOffset <= destRect.height())
										scrollDown=false;
								} 
								else 
								{
									scrollOffset+=scrollSpeed;
									if (scrollOffset >= 0)
										scrollDown=true;
								}
								textCanvas.translate(0, scrollOffset);
								layout.draw(textCanvas);
								textCanvas.restore();
							}
						}
					}
					drawComponent (frame, canvas);
					break;
				default: break;
			}
		}
		}
	}
	
	/**
	 * The frame bitmap is rebuilt only when the base resize reports a change, because the frame
	 * bounds set the bitmap's size.
	 */
	@Override
	public final boolean resize(float scale) {
		boolean changed = super.resize(scale);
		if (changed)
			updateBitmap();
		return changed;
	}

	/**
	 * Handles one config tag and returns true when the tag is recognized. font looks its type up
	 * in the host's font cache. align accepts center, normal or opposite and ignores any other
	 * value. speed parses an integer. dial, cover and text each add a LayerItem typed by the tag's
	 * index. Any exception, such as a missing or non-numeric speed value, is printed and the tag
	 * is reported as not handled.
	 */
	@Override
	public final boolean initComponent(String name, XmlPullParser parser) {
		try {
			if ("font".equalsIgnoreCase(name)) {
				String attrib = parser.getAttributeValue(null, "type");
				typeface = host.getFontCache().getTypeface(attrib);
				return true;
			}
			if ("align".equalsIgnoreCase(name)) {
				String attrib = parser.getAttributeValue(null, "value");
				if ("center".equalsIgnoreCase(attrib))
					alignment = Layout.Alignment.ALIGN_CENTER;
				else if ("normal".equalsIgnoreCase(attrib))
					alignment = Layout.Alignment.ALIGN_NORMAL;
				else if ("opposite".equalsIgnoreCase(attrib))
					alignment = Layout.Alignment.ALIGN_OPPOSITE;
				return true;
			}
			if ("speed".equalsIgnoreCase(name)) {
				String attrib = parser.getAttributeValue(null, "value");
				scrollSpeed = Integer.parseInt(attrib);
				return true;
			} else {
				int index = TagMatcher.indexOfIgnoreCase(name, tags);
				if (index >= 0) {
					addComponent(new LayerItem(this, index, parser));
					return true;
				}
			}
		} catch (Exception ex) { ex.printStackTrace(); }
		return false;
	}

	/**
	 * unregisterReceiver throws for a receiver that is not registered; any exception is swallowed
	 * here, so a second stop does not fail.
	 */
	@Override
	public final void onStop() {
		super.onStop();
		if (smsReceiver != null) {
			try {
				host.getContext().unregisterReceiver(smsReceiver);
			} catch (Exception ex) {
			}
		}
	}
	
	

}
