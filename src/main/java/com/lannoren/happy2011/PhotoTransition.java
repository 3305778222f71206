/*
 * Shows photos in a framed area of a layered scene and animates each change of picture, drawing
 * every frame into one of two photo-sized bitmaps and then handing that bitmap to the photo layer.
 * initComponent builds the layers from config tags, and when a photo frame is on it also adds four
 * fading edge strips. computeBouncePoints must run before any drawing, because it creates both
 * buffers. showNextPhoto loads the next image from a file or over HTTP, may apply a random color
 * effect, and plays a random transition that draws to the back buffer, swaps, and sleeps
 * frameDelay. Separate threads draw a loading animation or a touch-started erase into the same
 * buffers, coordinated by the volatile loading flag and the interrupted flag.
 */
package com.lannoren.happy2011;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.xmlpull.v1.XmlPullParser;

public final class PhotoTransition extends BaseLayer {	
	/**
	 * Set only by a "globalmode" tag, and true only when its value attribute is exactly "1".
	 */
	private boolean globalMode;
	
	/**
	 * Tag names are matched against this list ignoring case, and the index becomes the LayerItem
	 * id, so "photobmp" gets id 1, the id swapBuffers looks up as 0x1.
	 */
	private String[] layerNames = {"background", "photobmp", "cover"};
	
	Paint paint = new Paint();
	
	/**
	 * Each canvases[i] draws into buffers[i]. bufferIndex marks the buffer the photo layer
	 * currently shows, and getBackBufferIndex names the other one, which all drawing targets.
	 */
	Bitmap[] buffers = new Bitmap[2];
	Canvas[] canvases = new Canvas[2];
	/**
	 * Created lazily by the first rotateTransition, reused by later ones, and recycled in onStop.
	 */
	private Bitmap eraseBitmap = null;
	private Canvas eraseCanvas = null;
	int bufferIndex = 0;
	private Rect srcRect = new Rect();
	private Rect dstRect = new Rect();
	/**
	 * Passed to every host.drawWallpaper call so the wallpaper is rendered with one shared matrix.
	 */
	private Matrix transformMatrix = new Matrix();
	/**
	 * The old* rects fit the outgoing picture into the photo area and the new* rects fit the
	 * incoming one. showPhoto fills them before each transition, and transitions copy them into
	 * srcRect/dstRect before changing those per frame.
	 */
	private Rect oldSrcRect = new Rect();
	private Rect oldDstRect = new Rect();
	private Rect newSrcRect = new Rect();
	private Rect newDstRect = new Rect();
	/**
	 * Used only by rotateTransition. Its save/restore around each frame keeps rotations from
	 * adding up between frames.
	 */
	private Camera camera = new Camera();
	private Matrix rotateMatrix = new Matrix();
	/**
	 * Set to a 20-pixel box around the middle of the photo area. For a 300x200 area it becomes
	 * left 140, right 160, top 90, bottom 110.
	 */
	private RectF centerRect = new RectF();
		
	/**
	 * Position and size of the photo layer's bounds. They are read in initComponent, only when a
	 * photo frame is enabled, and read again in computeBouncePoints after the border resize.
	 */
	private int originX, originY;
	private int photoWidth, photoHeight;	
	/**
	 * When true, the next showPhoto paints the wallpaper into its copy of the front buffer, so the
	 * first transition starts from the wallpaper instead of a blank buffer.
	 */
	private boolean firstDraw = true;
	private Bitmap photoBitmap;
	/**
	 * Milliseconds slept between animation frames.
	 */
	private int frameDelay = 10;	
	/**
	 * Set by erasePhoto and onStop, cleared by showNextPhoto. Transitions stop early on it unless
	 * they run in erase mode, and the erase thread's step loop stops on it.
	 */
	private boolean interrupted = false;
	private boolean photoError = true;
	
	/**
	 * Holds the left, top, right and bottom edge drawables, in that order.
	 */
	private BitmapDrawable[] edgeDrawables = new BitmapDrawable[4];

	public PhotoTransition(String id) {
		super(id);
	}
	
	/**
	 * Maps 0 to 1 and 1 to 0.
	 */
	final int getBackBufferIndex() {
		return bufferIndex == 0 ? 1 : 0;
	}
	
	/**
	 * Publishes the finished back buffer as a fresh BitmapDrawable on layer 1 while holding that
	 * layer item's monitor, then flips bufferIndex. The next frame is drawn into the buffer that
	 * was shown before this one, which still holds the frame before last, so each caller must
	 * repaint everything it needs.
	 */
	final void swapBuffers() {
		int backBufferIndex = getBackBufferIndex();

		BitmapDrawable bufferDrawable = 
				new BitmapDrawable(host.getContext().getResources(), 
						buffers[backBufferIndex]);
		LayerItem photoFrame = getComponentById(0x1);
		
		synchronized (photoFrame) {
			photoFrame.setDrawable(bufferDrawable);
		}
		
		bufferIndex = backBufferIndex;
	}
	
	// draws the given frame on the back buffer, optionally with an animated loading indicator
	private void drawLoadingFrame(Bitmap bitmap, boolean animate) {
		Canvas canvas = canvases[getBackBufferIndex()];
		canvas.drawBitmap(bitmap, 0.0f, 0.0f, paint);
		if (animate) {
			// Gives a frame number from 0 to 3 that advances every 250 ms. For example, a clock
			// value ending in 750 ms gives 750 / 250 = 3.
			long frame = System.currentTimeMillis() % 1000L / 250L;
			TagMatcher.drawLoadingIndicator(host.getContext(), canvas, paint, (int) frame);
		}
		swapBuffers();
	}
	
	/**
	 * Handles one config tag. "globalmode" sets the flag and returns true. A name in layerNames
	 * adds a LayerItem and returns true. Any other name, or any exception, returns false.
	 */
	@Override
	public final boolean initComponent(String name, XmlPullParser parser) {
		try {
			if ("globalmode".equalsIgnoreCase(name)) {
				globalMode = "1".equals(parser.getAttributeValue(null, "value"));
			} else {
				int layerIndex = TagMatcher.indexOfIgnoreCase(name, layerNames);
				if (layerIndex >= 0) {
					LayerItem imageLayer = new LayerItem(this, layerIndex, parser);
					addComponent(imageLayer);
					if (layerIndex == 1) {
						if (AppConfig.photoFrame == 1) {
							// The edge strips need the photo geometry now to set their bounds.
							// computeBouncePoints later moves them to match the resized layer.
							Rect photoRect = imageLayer.getBounds();
							originX = photoRect.left;
							originY = photoRect.top;
							photoWidth = photoRect.width();
							photoHeight = photoRect.height();						
							// The 10x1 strips serve the left and right edges and the 1x10 strips
							// serve the top and bottom. Their LayerItem bounds stretch each one
							// along the whole edge.
							Bitmap[] edgeBitmap = {
								Bitmap.createBitmap(10, 1, Bitmap.Config.ARGB_8888),
								Bitmap.createBitmap(1, 10, Bitmap.Config.ARGB_8888),
								Bitmap.createBitmap(10, 1, Bitmap.Config.ARGB_8888),
								Bitmap.createBitmap(1, 10, Bitmap.Config.ARGB_8888)
							};
							for(int i = 0; i < 4; i++) {
								edgeDrawables[i] = new BitmapDrawable(edgeBitmap[i]);
							}
							Canvas[] edgeCanvases = new Canvas[4];
							for(int i = 0; i < 4; i++ ) {
								edgeCanvases[i] = new Canvas(edgeDrawables[i].getBitmap());
							}
							Paint lPaint = new Paint();
							lPaint.setColor(AppConfig.photoFrameColor);
							lPaint.setStyle(Paint.Style.STROKE);
							lPaint.setStrokeWidth(3);
							// Draws ten lines inward from the outer edge with alpha 255/(i+1), so
							// i=0 gives 255, i=1 gives 127 and i=9 gives 25, fading the frame
							// color toward the inside. Strips 2 and 3 start at pixel 9, which
							// mirrors the fade for the right and bottom edges.
							for(int i = 0; i < 10; i++) {
								lPaint.setAlpha(255/(i+1));
								edgeCanvases[0].drawLine(
										i, 0, i, 1, lPaint
								);
								edgeCanvases[1].drawLine(
										0, i, 1, i, lPaint
								);
								edgeCanvases[2].drawLine(
										9 -i, 0, 9-i, 1, lPaint
								);
								edgeCanvases[3].drawLine(
										0, 9-i, 1, 9-i, lPaint
								);
							}
							// Ids 100 to 103 are the keys computeBouncePoints uses to reposition
							// the strips. With an origin of (20,40) and a 300x200 photo, the right
							// strip sits at x=310 and the bottom strip at y=230.
							LayerItem overlay[] = {
								new LayerItem(this, 100, edgeDrawables[0], originX,originY, 10, photoHeight),
								new LayerItem(this, 101, edgeDrawables[1], originX,originY, photoWidth, 10),
								new LayerItem(this, 102, edgeDrawables[2], originX + photoWidth -10, originY, 10, 
										photoHeight),
								new LayerItem(this, 103, edgeDrawables[3], originX,originY +photoHeight -10, photoWidth, 10)									
							};
							for(LayerItem f: overlay) {
								addComponent(f);
							}
						}
					}
					return true;
				}
				return false;
			}
		} catch (Exception ex) {
			return false;
		}
		// Reached only through the "globalmode" branch.
		return true;
	}

	@Override
	public final void onInit() {}

	/**
	 * The join has no timeout, and it must finish before the buffers are recycled, since the erase
	 * thread draws into them. Each recycle sits in its own try, so a failure on one bitmap still
	 * lets the others be released.
	 */
	@Override
	public final void onStop() {
		// the erase transition ends early; its thread draws the buffers until it has ended
		interrupted = true;
		try {
			if (eraseThread != null)
				eraseThread.join();
		} catch (InterruptedException ex) {
		}
		try {
			if (buffers[0] != null) {
				buffers[0].recycle();
			}
		} catch (Exception ex) {
		}
		try {
			if (buffers[1] != null) {
				buffers[1].recycle();
			}
		} catch (Exception ex) {
		}
		try {
			if (eraseBitmap != null) {
				eraseBitmap.recycle();
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Shrinks the layer by photoBorder on every side, so a border of 5 removes 10 from both width
	 * and height. It then reads the new photo bounds, moves any edge strips that exist, and
	 * creates both buffers at photo size. Errors, including running out of memory, are only
	 * logged, which can leave the buffers null.
	 */
	@Override
	public final void computeBouncePoints() {
		try {
			super.resizeBy(-2*AppConfig.photoBorder, -2*AppConfig.photoBorder);			
			paint.setDither(true);
			paint.setAntiAlias(true);
			paint.setFilterBitmap(true);
			Rect photoRect = getComponentById(0x1).getBounds();
			originX = photoRect.left;
			originY = photoRect.top;
			photoWidth = photoRect.width();
			photoHeight = photoRect.height();
			LayerItem frame = getComponentById(100);
			// The strips exist only when initComponent built them, which happens when photoFrame
			// was 1.
			if (frame != null) {
				frame.setBounds(originX, originY, 10, photoHeight);
			}
			frame = getComponentById(101);
			if (frame != null) {
				frame.setBounds(originX, originY, photoWidth, 10);
			}
			frame = getComponentById(102);
			if (frame != null) {
				frame.setBounds(originX + photoWidth -10, originY, 10, photoHeight);
			}
			frame = getComponentById(103);
			if (frame != null) {
				frame.setBounds(originX, originY + photoHeight -10, photoWidth, 10);
			}
			centerRect.left = photoWidth/2 - 10;
			centerRect.right = photoWidth/2 + 10;
			centerRect.top = photoHeight/2 - 10;
			centerRect.bottom = photoHeight/2 + 10;		
			for (int i = 0; i < buffers.length; i++) {
				buffers[i] = Bitmap.createBitmap(photoWidth, photoHeight,
						Bitmap.Config.RGB_565);
				canvases[i] = new Canvas(buffers[i]);
			}
		}  catch (OutOfMemoryError err) {
			TagMatcher.logDebug("SLPhoto.initDone: out of memory exp:" + err.toString());			
		} catch (Exception ex) {
			TagMatcher.logDebug("SLPhoto.initDone: exp:" + ex.toString());
		}
	}
	
	/**
	 * Starts an erase only when touch-erase is enabled and no photo is loading, and returns true
	 * in that case. A Thread can start only once, so a finished thread (no longer in state NEW) is
	 * replaced, while a running one is left alone.
	 */
	@Override
	public final boolean onTouch(int rawX, int rawY) {
		super.onTouch(rawX, rawY);
		if (AppConfig.photoTouchErase == 1 && !loading) { 
			if (eraseThread == null) {
				eraseThread = new Thread(eraseTask);
			}
			if (!eraseThread.isAlive()) {				
				if (eraseThread.getState() != Thread.State.NEW) {
					eraseThread = new Thread(eraseTask);
				}
				TagMatcher.logDebug("onsingletap: start erasethread");
				eraseThread.start();
			}
			return true;
		}
		return false;
	}
	
	private File downloadPhoto(String lUrl) {
		String lPhotoPath = lUrl.substring("http://".length());
		String lCachedName = lPhotoPath.replaceAll("/", "_") + ".cache";
		File lResult = null;
		TagMatcher.existsOrCreateDir(AppConfig.cacheDir, true);
		lResult = new File(AppConfig.cacheDir + File.separator + lCachedName);
		// length() is also 0 for a file that does not exist, so this deletes only empty or absent
		// cache files.
		if (lResult.length() == 0) {
			lResult.delete();
		}
		FileOutputStream lFileStream = null;
		InputStream lSockStream = null;
		try {
			HttpResponse lResponse = TagMatcher.httpGet(lUrl);
			if (lResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				lResponse.getEntity().getContentLength();
				lSockStream = lResponse.getEntity().getContent();
				lFileStream = new FileOutputStream(lResult);				
				byte[] lBuffer = new byte[2048];
				int bytesRead = 0;			
				Bitmap bmpProgress = Bitmap.createBitmap(buffers[bufferIndex]);
				// read returns -1 at end of stream, which ends the loop. A zero-length read writes
				// nothing and loops again.
				while (bytesRead >= 0) {
					bytesRead = lSockStream.read(lBuffer);
					if (bytesRead < 0) {
						break;
					}
					if (bytesRead > 0) {
						lFileStream.write(lBuffer, 0, bytesRead);
					}					
				}
				lSockStream.close();
				lFileStream.close();
				if (bmpProgress != null) {
					bmpProgress.recycle();
				}
				return lResult;
			}
		} catch (Exception e) {
			lResult.delete();
			return null;
		} finally {
			// These close again after the normal path. An exception from closing a closed stream,
			// or from a stream that is still null after a non-200 response, is swallowed.
			try {
				lSockStream.close();
			} catch (Exception e) { /* ignored */ }
			try {
				lFileStream.close();
			} catch (Exception e) { /* ignored */ }
		}
		return null;
	}	
	
	/**
	 * Written by the thread in showNextPhoto and read by the loader thread's loop and by onTouch.
	 * volatile makes the cleared value visible to the loader so it stops.
	 */
	volatile boolean loading = false;
	// shows a loading animation while the next photo is being loaded
	private Runnable loaderTask = new Runnable() {
		@Override
		public void run() {
			Bitmap loadingBitmap = Bitmap.createBitmap(buffers[bufferIndex]);
			while (loading) {
				drawLoadingFrame(loadingBitmap, true);
				try {
					Thread.sleep(frameDelay);
				} catch (Exception ex) { /* ignored */ }
			}
			loadingBitmap.recycle();
		}
	};
	private Thread loaderThread = null;
	
	// erase thread
	private Runnable eraseTask = new Runnable() {
		@Override
		public void run() {
			Bitmap eraseLayer = null;
			try {
				Canvas eraseCanvas = null;
				try {
					eraseLayer = Bitmap.createBitmap(photoWidth, photoHeight, 
							Bitmap.Config.RGB_565);
					eraseCanvas = new Canvas(eraseLayer);
					host.drawWallpaper(eraseCanvas,
							 originX + (customPosition.x >= 0? 
									 customPosition.x - AppConfig.offsetX : posX), 
							 originY + (customPosition.y >= 0? 
									 customPosition.y - AppConfig.offsetY : posY),
							rotation, paint, transformMatrix);
					TagMatcher.logDebug("erase background drawn");
				} catch (OutOfMemoryError err) {
					return;
				}
				Bitmap topLayer = Bitmap.createBitmap(eraseLayer);
				if (topLayer != null) {					
					Canvas topCanvas = new Canvas(topLayer);
					topCanvas.drawBitmap(buffers[bufferIndex], 0, 0, null);
					Bitmap destLayer = Bitmap.createBitmap(topLayer);
					if (destLayer != null) {
						Canvas destCanvas = new Canvas(destLayer);
						int i = 0;
						// Decides which steps show topLayer. With 20 steps, step is 5, so i = 0,
						// 5, 10 and 15 show the wallpaper composite and every other i redraws
						// topLayer. With fewer than 8 steps, step is 1 and topLayer is never
						// drawn.
						int step = Math.max(1, AppConfig.photoTransitionStep / 4);
						Rect eraseSrcRect1 = null, eraseDstRect1 = null, eraseSrcRect2 = null, 
								eraseDstRect2 = null;
						Rect dstRect = new Rect(oldDstRect);
						while (i < AppConfig.photoTransitionStep 
								&& interrupted == false) {
							TagMatcher.logDebug("erase step: " + i 
									+ " out of " + AppConfig.photoTransitionStep);
							// Offsets grow linearly with i. For a 300x200 area in 10 steps, i=3
							// gives leftStep 90 and topStep 60.
							int leftStep = (int) ((double) i * ((double) photoWidth
									/ (double) (AppConfig.photoTransitionStep)));
							int topStep = (int) ((double) i * ((double) photoHeight
									/ (double) (AppConfig.photoTransitionStep)));
							// Copy 1 takes the wallpaper from leftStep onward and places it
							// shifted left and down by the offsets. Copy 2 places it shifted right
							// and down.
							eraseSrcRect1 = new Rect(leftStep, 0,
									photoWidth, photoHeight - topStep);
							eraseDstRect1 = new Rect(0, topStep, photoWidth - 
									leftStep, photoHeight);
							eraseSrcRect2 = new Rect(0,0, photoWidth - leftStep,
									photoHeight - topStep);
							eraseDstRect2 = new Rect(leftStep, topStep, 
									photoWidth, photoHeight);							
							host.drawWallpaper(canvases[getBackBufferIndex()],  
									 originX + (customPosition.x >= 0? 
											 customPosition.x - AppConfig.offsetX : posX), 
									 originY + (customPosition.y >= 0? 
											 customPosition.y - AppConfig.offsetY : posY),
									rotation, paint, transformMatrix);							
							destCanvas.drawBitmap(buffers[getBackBufferIndex()], 0, 0, paint);							
							// On the last step the shifted copies are left out, so destLayer is
							// just the back buffer's wallpaper.
							if (i + 1 < AppConfig.photoTransitionStep) {
								destCanvas.drawBitmap(eraseLayer, eraseSrcRect1, eraseDstRect1, paint);
								destCanvas.drawBitmap(eraseLayer, eraseSrcRect2, eraseDstRect2, paint);
							}
							canvases[getBackBufferIndex()].
									drawBitmap(destLayer, dstRect, dstRect, 
											paint);
							if (i % step > 0) {
								try {
									canvases[getBackBufferIndex()].drawBitmap(topLayer, 0, 0, 
											paint);
									destCanvas.drawBitmap(eraseLayer, eraseSrcRect1, eraseDstRect1, paint);
									destCanvas.drawBitmap(eraseLayer, eraseSrcRect2, eraseDstRect2, paint);									
									Thread.sleep(10);
								} catch (Exception ex) {}
							}
							swapBuffers();
							i++;
							try {
								// Copies the frame just shown into the new back buffer, so the
								// next step starts from the latest frame and not from the one two
								// swaps earlier.
								canvases[getBackBufferIndex()].drawBitmap(buffers[bufferIndex], 0,0, paint);
							} catch (Exception err) {}							
						}
						try {
							destLayer.recycle();
						} catch (Exception err) {}
						destLayer = null;
					}
					if (topLayer != null) {
						try {
						topLayer.recycle();
						} catch (Exception err) {}
						topLayer = null;
					}
					if (eraseLayer != null) {
						try {
						eraseLayer.recycle();
						} catch (Exception err) {}
						eraseLayer = null;
					}
				}
			} finally {
				try {
					if (eraseLayer != null) {
						eraseLayer.recycle();
					}
				} catch (Exception ex) {}
			}
		}
	};
	private Thread eraseThread = null;	
	
	/**
	 * Waits at most 200 ms for the loader to see the cleared flag. Its loop sleeps only
	 * frameDelay, so it normally ends well within that. If no loader was ever started, the join on
	 * null throws and the exception is ignored.
	 */
	private void stopLoaderThread() {
		loading = false;
		try {
			loaderThread.join(200);
		} catch (Exception ex) { /* ignored */ }
	}
	
	/**
	 * synchronized with erasePhoto, so two transitions on this object never draw into the buffers
	 * at the same time. A loader animation runs only when a non-zero photo source reports that it
	 * needs a download.
	 */
	public final synchronized void showNextPhoto() {
		try {
			if (AppConfig.photoSource != 0) {
				if (host.getPhotoSource().needsDownload()) {
					// launch loaderThread
					loaderThread = new Thread(loaderTask);
					loading = true;
					loaderThread.start();
				}
			}
			String path = host.getPhotoSource().getNextImageUrl();			
			// An empty path draws nothing. The finally block still stops the loader. A null path
			// goes on, and loadPhotoBitmap draws a message bitmap for it.
			if ("".equals(path)) {
				TagMatcher.logDebug("next photo empty, just return");
				return;
			} else {
				photoBitmap = loadPhotoBitmap(path);
				// photoEffect is a semicolon-separated list of effect numbers, and one is picked
				// at random. For example, "0;2;3" gives each of 0, 2 and 3 a chance. A non-numeric
				// entry throws and is caught below, so no photo is shown.
				if (AppConfig.photoEffect.length() > 0) {
					String[] photoEffects = AppConfig.photoEffect.split(";");
					int randEffect = TagMatcher.nextRandom(photoEffects.length);
					photoBitmap = doColorEffect(photoBitmap,
							Integer.parseInt(photoEffects[randEffect]));
				}
				// The loader must stop drawing into the buffers before the transition starts
				// drawing into them, or both would swap the same buffers.
				stopLoaderThread();
				if (photoBitmap != null) {
					// Clears a stop flag left over from erasePhoto or onStop, so the new
					// transition is not cut short at its first frame.
					interrupted = false;
					showPhoto(photoBitmap, false);
				} else {
					TagMatcher.logDebug("SLPhoto.goNext(): unable to loadphotobmp");
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			stopLoaderThread();
		}
	}
	
	/**
	 * Also makes the erase thread's step loop stop. The wallpaper then comes in as the new picture
	 * through erase mode, which the transitions play in full even though interrupted is set.
	 */
	public final synchronized void erasePhoto() {
		interrupted = true;
		showPhoto(null, true);
	}

	/**
	 * backupBitmap is a copy of the shown frame and serves as the outgoing picture. In erase mode
	 * the incoming picture is a fresh wallpaper render of the photo area. Otherwise it is
	 * srcBitmap. Both the incoming picture and the copy are recycled once the transition returns.
	 */
	private void showPhoto(Bitmap srcBitmap, boolean eraseMode) {
		Bitmap backupBitmap = Bitmap.createBitmap(buffers[bufferIndex]); 
		if (backupBitmap != null) {
			if (firstDraw) {
				host.drawWallpaper(new Canvas(backupBitmap),originX + (customPosition.x >= 0? 
						customPosition.x - AppConfig.offsetX : posX), 
						originY + (customPosition.y >= 0? 
								customPosition.y - AppConfig.offsetY : posY),
								rotation, paint, transformMatrix);
				firstDraw = false; 
			}
			Bitmap srcBitmapx;
			if (eraseMode) {
				try {
					TagMatcher.logDebug("create erase background"); 
					srcBitmapx = Bitmap.createBitmap(photoWidth, photoHeight, 
							Bitmap.Config.RGB_565);
					Canvas tmpCanvas = new Canvas(srcBitmapx);							
					host.drawWallpaper(tmpCanvas,originX + (customPosition.x >= 0? 
									customPosition.x - AppConfig.offsetX : posX), 
									originY + (customPosition.y >= 0? 
											customPosition.y - AppConfig.offsetY : posY),
									rotation, 
											paint, transformMatrix);
					TagMatcher.logDebug("erase background drawn");
					if (srcBitmapx == null) {
						return;
					}
				} catch (OutOfMemoryError err) {
					return;
				} catch (Exception ex) {
					return;
				}
			} else {
				srcBitmapx = srcBitmap;
			}
			// computeFitRect returns eight ints: source left, top, right and bottom, then
			// destination left, top, right and bottom. These are unpacked into the old* and new*
			// rects in that order.
			int[] res = TagMatcher.computeFitRect(1, backupBitmap.getWidth(), 
					backupBitmap.getHeight(),
					photoWidth, photoHeight);
			oldSrcRect.left = res[0]; oldSrcRect.top = res[1];
			oldSrcRect.right = res[2]; oldSrcRect.bottom = res[3];
			oldDstRect.left = res[4]; oldDstRect.top = res[5];
			oldDstRect.right = res[6]; oldDstRect.bottom = res[7];
			res = TagMatcher.computeFitRect(1, srcBitmapx.getWidth(),
					srcBitmapx.getHeight(),
					photoWidth, photoHeight);
			newSrcRect.left = res[0]; newSrcRect.top = res[1];
			newSrcRect.right = res[2]; newSrcRect.bottom = res[3];
			newDstRect.left = res[4];newDstRect.top = res[5];
			newDstRect.right = res[6];newDstRect.bottom = res[7];
			int transitionType = 0;
			// photoTransition lists transition numbers separated by semicolons. An empty list
			// means 0, and any number without a case falls to the default, which also draws
			// plainly.
			if (AppConfig.photoTransition.length() > 0) {
				String[] listTransitions = AppConfig.photoTransition.split(";");				
				transitionType = Integer.parseInt(listTransitions[
				             						TagMatcher.nextRandom(listTransitions.length)]);
			}
			switch (transitionType) {
			case 0:
				drawFrame(srcBitmapx);
				break;
			case 1:
				fadeTransition(eraseMode, backupBitmap, srcBitmapx);
				break;
			case 2:
				shrinkTransition(eraseMode, backupBitmap, srcBitmapx);
				break;
			case 3:
				zoomTransition(eraseMode, backupBitmap, srcBitmapx);
				break;
			case 4:
				expandTransition(eraseMode, backupBitmap, srcBitmapx, true);
				break;
			case 5:
				expandTransition(eraseMode, backupBitmap, srcBitmapx, false);
				break;
			case 6:
				slideTransition(eraseMode, backupBitmap, srcBitmapx, true);
				break;
			case 7:
				slideTransition(eraseMode, backupBitmap, srcBitmapx, false);
				break;
			case 8:
				rotateTransition(eraseMode, backupBitmap, srcBitmapx, true, false);
				break;
			case 9:
				rotateTransition(eraseMode, backupBitmap, srcBitmapx, true, true);
				break;
			case 10:
				rotateTransition(eraseMode, backupBitmap, srcBitmapx, false, true);
				break;
			case 11:
				rotateTransition(eraseMode, backupBitmap, srcBitmapx, false, false);
				break;
			default:
				drawFrame(srcBitmapx);
				break;
			}
			if (srcBitmapx != null) {
				srcBitmapx.recycle();
			}
			if (backupBitmap != null) {
				backupBitmap.recycle();
			}
		}		
	}

	/**
	 * step255 is 255 divided by the step count. With 10 steps it is 25.5, and at i=3 the old
	 * picture is drawn with alpha 255-102=153 and the new one with alpha 102.
	 */
	private void fadeTransition(boolean eraseMode, Bitmap backupBitmap,
			Bitmap srcBitmap) {
		float step255 = 255.0f / AppConfig.photoTransitionStep; 
		int i = 0;
		
		while (i < AppConfig.photoTransitionStep) {
			if (interrupted && eraseMode == false) {
				break;
			}
			// paint is shared by every draw in this class, so alpha is reset at the start of each
			// frame. The last frame skips the old picture and draws the new one at full alpha.
			paint.setAlpha(255);
			if (i + 1 < AppConfig.photoTransitionStep) {
				paint.setAlpha(255 - (int) (step255 * (i + 1)));
				srcRect.set(oldSrcRect);
				dstRect.set(oldDstRect);
				canvases[getBackBufferIndex()].drawBitmap(backupBitmap, srcRect, dstRect, paint);
				paint.setAlpha((int) (step255 * (i + 1)));
			}
			srcRect.set(newSrcRect);
			dstRect.set(newDstRect);
			canvases[getBackBufferIndex()].drawBitmap(srcBitmap, srcRect, dstRect,
								paint);
			swapBuffers();
			try {
				Thread.sleep(frameDelay);
			} catch (Exception ex) { /* ignored */ }
			i++;
		}		
	}

	/**
	 * The old picture moves up (bottomToTop) or down by (i+1) steps of its height. The new one
	 * enters from the opposite side. With a new height of 200 and 10 steps, bottomToTop puts its
	 * top at 180 for i=0, 100 for i=4, and 0 on the last frame.
	 */
	private void slideTransition(boolean eraseMode, Bitmap backupBitmap,
			Bitmap srcBitmap, boolean bottomToTop) {
		int i;
		
		i = 0;
		float slideStepOld = ((float) oldDstRect.height())/AppConfig.photoTransitionStep;
		float slideStepNew = ((float) newDstRect.height())/AppConfig.photoTransitionStep;
		while (i < AppConfig.photoTransitionStep) {
			if (interrupted && eraseMode == false) {
				break;
			}
			// first image slide
			srcRect.set(oldSrcRect);
			dstRect.set(oldDstRect);
			if (bottomToTop) {
				dstRect.top = (int) (dstRect.top - (float) (i + 1) * slideStepOld);
				dstRect.bottom = (int) (dstRect.bottom - (float) (i + 1) * slideStepOld);
			} else {
				dstRect.top = (int) (dstRect.top + (float) (i + 1) * slideStepOld);
				dstRect.bottom = (int) (dstRect.bottom +  (float) (i + 1) * slideStepOld);
			}
			canvases[getBackBufferIndex()].drawBitmap(backupBitmap, srcRect, dstRect, paint);
			// second image slide
			srcRect.set(newSrcRect);
			dstRect.set(newDstRect);
			if (bottomToTop) {
				if (i+1 < AppConfig.photoTransitionStep) {
					// New positions are measured from 0, not from newDstRect.top, and the last
					// frame pins the edge exactly so rounding cannot leave a gap.
					dstRect.top = newDstRect.height() - (int) ((float) (i + 1) * slideStepNew);
				} else {
					dstRect.top = 0;
				}
				dstRect.bottom = dstRect.top + newDstRect.height();
			} else {
				if (i+1 < AppConfig.photoTransitionStep) {
					dstRect.bottom = (int) ((float) (i + 1) * slideStepNew);
				} else {
					dstRect.bottom = newDstRect.height();
				}
				dstRect.top = dstRect.bottom - newDstRect.height();
			}
			canvases[getBackBufferIndex()].drawBitmap(srcBitmap, srcRect, dstRect, paint);
			swapBuffers();
			try {
				Thread.sleep(frameDelay);				
			} catch (Exception ex) { /* ignored */ }
			i++;
		}		
	}

	/**
	 * Plays two halves of photoTransitionStep/2 frames each. The old picture turns from 0 to 90
	 * degrees, then the new one turns from 270 to 360. With 10 steps, halfTransition is 5 and
	 * rotateStep is 18, giving angles 0, 18, 36, 54 and 90, then 270 to 360. With fewer than 2
	 * steps, both loops run zero times.
	 */
	private void rotateTransition(boolean eraseMode, Bitmap backupBitmap,
			Bitmap srcBitmap, boolean aroundYAxis, boolean clockwise) {
		if (eraseBitmap == null) {
			eraseBitmap = Bitmap.createBitmap(photoWidth, photoHeight, 
					Bitmap.Config.RGB_565);
			eraseCanvas = new Canvas(eraseBitmap);
		}
		int i = 0;
		int halfTransition = AppConfig.photoTransitionStep/2;
		float rotateStep = (float) 90/ (float) halfTransition;
		float endAngle;
		int factor = clockwise == true ? 1: -1;
		while (i < halfTransition) {
			if (interrupted && eraseMode == false) {
				break;
			}
			srcRect.set(oldSrcRect);
			dstRect.set(oldDstRect);
			camera.save();
			camera.translate(0.0f, 0.0f, 0.0f);
			// The final frame of each half is forced to the end angle, because rotateStep*i stops
			// one step short of it.
			endAngle = i+1 < halfTransition? rotateStep*i : 90;
			if (aroundYAxis) {
				camera.rotateY(endAngle*factor);
			} else {
				camera.rotateX(endAngle*factor);
			}
			camera.getMatrix(rotateMatrix);
			camera.restore();
			float centerX = dstRect.exactCenterX();
			float centerY = dstRect.exactCenterY();
			// The pre and post translations move the pivot of the camera rotation to the center of
			// the picture's destination rect.
			rotateMatrix.preTranslate(-1.0f * centerX, -1.0f * centerY);
			rotateMatrix.postTranslate(centerX, centerY);
			canvases[getBackBufferIndex()].drawBitmap(backupBitmap, srcRect, dstRect, paint);
			// Captures the frame with the picture drawn flat, covers the back buffer with
			// wallpaper, then draws the capture back through the rotation matrix, so the wallpaper
			// shows around the turned picture.
			eraseCanvas.drawBitmap(buffers[getBackBufferIndex()], 0.0f, 0.0f, paint);
			host.drawWallpaper(canvases[getBackBufferIndex()],  
					 originX + (customPosition.x >= 0? 
							 customPosition.x - AppConfig.offsetX : posX), 
					 originY + (customPosition.y >= 0? 
							 customPosition.y - AppConfig.offsetY : posY),
							rotation, 
					paint, transformMatrix);
			canvases[getBackBufferIndex()].save();
			canvases[getBackBufferIndex()].concat(rotateMatrix);
			canvases[getBackBufferIndex()].drawBitmap(eraseBitmap, 0.0f, 0.0f, paint);
			canvases[getBackBufferIndex()].restore();
			swapBuffers();
			try {
				Thread.sleep(frameDelay);
			} catch (Exception ex) { /* ignored */ }
			i++;
		}
		i = 0;
		while (i < halfTransition) {
			if (interrupted && eraseMode == false) {
				break;
			}		
			srcRect.set(newSrcRect);
			dstRect.set(newDstRect);
			camera.save();
			camera.translate(0.0f, 0.0f, 0.0f);			
			endAngle = i+1 < halfTransition? rotateStep*i : 90;
			endAngle += 270;
			if (aroundYAxis) {
				camera.rotateY(endAngle*factor);
			} else {
				camera.rotateX(endAngle*factor);
			}
			camera.getMatrix(rotateMatrix);
			camera.restore();
			float centerX = dstRect.exactCenterX();
			float centerY = dstRect.exactCenterY();
			rotateMatrix.preTranslate(-1.0f * centerX, -1.0f * centerY);
			rotateMatrix.postTranslate(centerX, centerY);
			canvases[getBackBufferIndex()].drawBitmap(
					srcBitmap, srcRect, dstRect, paint);
			eraseCanvas.drawBitmap(buffers[getBackBufferIndex()], 0.0f, 0.0f, paint);			
			host.drawWallpaper(canvases[getBackBufferIndex()],  
					 originX + (customPosition.x >= 0? 
							 customPosition.x - AppConfig.offsetX : posX), 
					 originY + (customPosition.y >= 0? 
							 customPosition.y - AppConfig.offsetY : posY),
							rotation, 
					paint, transformMatrix);
			canvases[getBackBufferIndex()].save();
			canvases[getBackBufferIndex()].concat(rotateMatrix);			
			canvases[getBackBufferIndex()].drawBitmap(eraseBitmap, 0.0f, 0.0f, paint);
			canvases[getBackBufferIndex()].restore();
			swapBuffers();
			try {
				Thread.sleep(frameDelay);
			} catch (Exception ex) { /* ignored */ }
			i++;
		}
	}

	/**
	 * The new picture grows around the point (halfWidth, halfHeight), while the old one stays
	 * drawn full underneath. For a new width of 300 and 10 steps, expandStepX is 15: i=0 spans 135
	 * to 165, i=8 spans 15 to 285, and the last frame uses newDstRect unchanged.
	 */
	private void zoomTransition(boolean eraseMode, Bitmap backupBitmap,
			Bitmap srcBitmap) {
		int i;
		i = 0;
		float expandStepX = ((float) newDstRect.width())/AppConfig.photoTransitionStep/2.0f;
		float expandStepY = ((float) newDstRect.height())/AppConfig.photoTransitionStep/2.0f;
		int halfWidth = newDstRect.width()/2;
		int halfHeight = newDstRect.height()/2;
		while (i < AppConfig.photoTransitionStep) {
			if (interrupted && eraseMode == false) {
				break;
			}			
			srcRect.set(oldSrcRect);
			dstRect.set(oldDstRect);
			canvases[getBackBufferIndex()].drawBitmap(backupBitmap, srcRect, dstRect, 
					paint);
			srcRect.set(newSrcRect);			
			dstRect.set(newDstRect);
			if (i +1 < AppConfig.photoTransitionStep) {
				dstRect.left = halfWidth - (int) ((float) (i + 1) * expandStepX);
				dstRect.right = (int) ((float) (i + 1) * expandStepX) + halfWidth;
				dstRect.top = halfHeight - (int) ((float) (i + 1) * expandStepY);
				dstRect.bottom = (int) ((float) (i + 1) * expandStepY) + halfHeight;
			}
			canvases[getBackBufferIndex()].drawBitmap(srcBitmap, srcRect, dstRect, 
					paint);
			swapBuffers();
			try {
				Thread.sleep(frameDelay);
			} catch (Exception ex) { /* ignored */ }
			i++;
		}
	}

	/**
	 * Moves the old picture sideways by (i+1) steps of its width while the new one enters from the
	 * other side. With rightToLeft, a width of 300 and 10 steps, the new picture's left edge goes
	 * 270, 240, and so on, and is pinned to 0 on the last frame.
	 */
	private void expandTransition(boolean eraseMode, Bitmap backupBitmap,
			Bitmap srcBitmap, boolean rightToLeft) {
		float expandStepX1 = ((float) oldDstRect.width())/AppConfig.photoTransitionStep;
		float expandStepX2 = ((float) newDstRect.width())/AppConfig.photoTransitionStep;
		int i = 0;
		while (i < AppConfig.photoTransitionStep) {
			if (interrupted && eraseMode == false) {
				break;
			}			
			srcRect.set(oldSrcRect);
			dstRect.set(oldDstRect);
			if (rightToLeft) {
				dstRect.left = (int) (dstRect.left - (float) (i + 1) * expandStepX1);
				dstRect.right = (int) (dstRect.right - (float) (i + 1) * expandStepX1);
			} else {
				dstRect.left = (int) (dstRect.left + (float) (i + 1) * expandStepX1);
				dstRect.right = (int) (dstRect.right +  (float) (i + 1) * expandStepX1);
			}
			canvases[getBackBufferIndex()].drawBitmap(backupBitmap, srcRect, dstRect, paint);
			srcRect.set(newSrcRect);
			dstRect.set(newDstRect);
			if (rightToLeft) {
				if (i+1 < AppConfig.photoTransitionStep) {
					dstRect.left = newDstRect.width() - (int) ((float) (i + 1) * expandStepX2);
				} else {
					dstRect.left = 0;
				}
				dstRect.right = dstRect.left + newDstRect.width();
			} else {
				if (i+1 < AppConfig.photoTransitionStep) {
					dstRect.right = (int) ((float) (i + 1) * expandStepX2);
				} else {
					dstRect.right = newDstRect.width();
				}
				dstRect.left = dstRect.right - newDstRect.width();
			}
			canvases[getBackBufferIndex()].drawBitmap(srcBitmap, srcRect, dstRect, paint);
			swapBuffers();
			try {
				Thread.sleep(frameDelay);
			} catch (Exception ex) { /* ignored */ }
			i++;
		}		
	}

	/**
	 * Draws the new picture full, then the old one inset on every side by (i+1) steps. Since each
	 * side loses a step, the width shrinks by twice the step per frame: 300 wide in 10 steps gives
	 * 240 at i=0 and 0 at i=4, and later steps make the rect inverted. The last frame draws only
	 * the new picture.
	 */
	private void shrinkTransition(boolean eraseMode,
			Bitmap backupBitmap, Bitmap srcBitmap) {
		float shrinkStepX = ((float) oldDstRect.width())/AppConfig.photoTransitionStep;
		float shrinkStepY =((float) oldDstRect.height())/AppConfig.photoTransitionStep;
		int i = 0;
		while (i < AppConfig.photoTransitionStep) {
			if (interrupted && eraseMode == false) {
				break;
			}			
			srcRect.set(newSrcRect);
			dstRect.set(newDstRect);
			canvases[getBackBufferIndex()].drawBitmap(srcBitmap, srcRect, dstRect, paint);
			if (i + 1 < AppConfig.photoTransitionStep) {
				srcRect.set(oldSrcRect);
				dstRect.set(oldDstRect);		
				dstRect.left += (int) ((float) (i + 1) * shrinkStepX);
				dstRect.right -= (int) ((float) (i + 1) * shrinkStepX);
				dstRect.top += (int) ((float) (i + 1) * shrinkStepY);
				dstRect.bottom -= (int) ((float) (i + 1) * shrinkStepY);
				canvases[getBackBufferIndex()].drawBitmap(backupBitmap, srcRect, dstRect, paint);
			}			
			swapBuffers();
			try {
				Thread.sleep(frameDelay);
			} catch (Exception ex) { /* ignored */ }
			i++;
		}	
	}

	/**
	 * Draws one frame and swaps without sleeping. It serves both transition 0 and any unknown
	 * transition number.
	 */
	private void drawFrame(Bitmap srcBitmap) {
		srcRect.set(newSrcRect);
		dstRect.set(newDstRect);
		canvases[getBackBufferIndex()].drawBitmap(srcBitmap, srcRect, dstRect, paint);
		swapBuffers();
	}
	
	private Bitmap loadPhotoBitmap(String imgName) {
		Bitmap bitmap = null;
		try {			
			if (imgName == null) { // no image, create default bitmap	
				bitmap = Bitmap.createBitmap(photoWidth, photoHeight, 
						Bitmap.Config.RGB_565);
				Canvas tmpCanvas = new Canvas(bitmap);	
				tmpCanvas.drawColor(Color.BLACK);
				paint.setStyle(Paint.Style.FILL_AND_STROKE);
				paint.setTextSize(20);
				paint.setColor(0xff << 24 | 128 << 16 | 128 << 8 | 128);
				paint.getFontMetrics();
				String photoErrText = null;
				
				Context cx = host.getContext();
				
				switch (AppConfig.photoSource) {
				case 0:
					photoErrText = cx.getString(R.string.nophoto);
					break;
				case 1:
					photoErrText = cx.getString(R.string.nophoto_picasa);
					break;
				case 2:
					photoErrText = cx.getString(R.string.nophoto_flickr);
					break;
				default:
					photoErrText = cx.getString(R.string.nophoto);
					break;
				}
				// append detailed information for web sources
				if (AppConfig.photoSource == 1 || AppConfig.photoSource == 2) {
					if (AppConfig.photoWebSource == 0) {
						photoErrText += " "+cx.getString(R.string.photo_web_keyword_title)
								+ ": "+ AppConfig.photoWebKeyword;
					} else {
						photoErrText += " "+cx.getString(R.string.photo_web_username_title)
								+ ": "+ AppConfig.photoWebUsername;
					}
				}
				StaticLayout layout = new StaticLayout(
						photoErrText, new TextPaint(paint), photoWidth, 
						Layout.Alignment.ALIGN_CENTER, 1.0f, 1.0f, true);
				tmpCanvas.save();
				tmpCanvas.translate(0,  photoHeight / 3);
				layout.draw(tmpCanvas);
				tmpCanvas.restore();
				return bitmap;
			} else {
				if (imgName.startsWith("http://") == false) {
					int scale = TagMatcher.calcSampleSize(imgName,
							photoWidth, photoHeight);					
					BitmapFactory.Options lOpt = new BitmapFactory.Options();
					lOpt.inSampleSize = scale;
					photoError = false;
					return BitmapFactory.decodeFile(imgName, lOpt);
				} else {
					File cachedFile = null;
					Bitmap lResult = null;
					InputStream lIs = null;
					try {
						// If downloadPhoto returns null, the FileInputStream constructor throws,
						// and this method returns null.
						cachedFile = downloadPhoto(imgName);
						lIs = new FileInputStream(cachedFile);
						BitmapFactory.Options lOpt = new BitmapFactory.Options();
						lOpt.inPurgeable = true;
						photoError = false;
						lResult = BitmapFactory.decodeStream(lIs, null, lOpt);
					} catch (OutOfMemoryError err) {
						return null;
					} catch (Exception ex) {
						return null;
					} finally {
						try {
							lIs.close();
						} catch (Exception ex) {}
						try {
							cachedFile.delete();
						} catch (Exception ex) {}
					}
					return lResult;		
				}
			}
		} catch (OutOfMemoryError err) {
			TagMatcher.logDebug("SLPhoto.loadPhotoBmp out of memory exp=" + err.toString());	
			photoError = true;
			return null;
		} catch (Exception ex) {
			TagMatcher.logDebug("SLPhoto.loadPhotoBmp exp=" + ex.toString());
			photoError = true;
			return null;
		}
	}
	
	/**
	 * Effect 0 returns the bitmap unchanged. For 1 to 6, it applies a 4x5 color matrix to a
	 * mutable copy, draws the copy onto itself through the filter, and recycles the source. The
	 * caller's reference therefore must be replaced with the returned bitmap.
	 */
	private Bitmap doColorEffect(Bitmap srcBmp, int effectType) {
		float[][] colorMatrix = new float[7][];
		ColorMatrix matrix;
		Canvas srcCanvas;
		// effect 0: none
		if (effectType == 0)
			return srcBmp;
		colorMatrix[0] = new float[] {
		};
		// Each output channel becomes 0.5R+0.5G+0.5B, clamped to 255, so gray 100 becomes 150.
		colorMatrix[1] = new float[] {
			0.5f, 0.5f, 0.5f, 0, 0, 0.5f, 0.5f, 0.5f, 0, 0, 0.5f, 0.5f, 0.5f, 0, 
			0, 0, 0, 0, 1, 0,
		};
		// Sepia weights. ColorMatrix.set reads only the first 20 values, so the fifth row is not
		// used.
		colorMatrix[2] = new float[] {
				// R  G  B  A  K
				0.393f, 0.769f, 0.189f, 0, 0, 0.349f, 0.686f, 
				0.168f, 0, 0, 0.272f, 0.534f, 0.131f, 0, 0,			
				0, 0, 0, 1, 0, 
				0, 0, 0, 0, 1
		};
		// Inverts each color channel: red 200 becomes -200+255=55.
		colorMatrix[3] = new float[] {
				-1, 0, 0, 0, 255, 0, -1, 0, 0, 255, 0, 0, -1, 0, 255, 0, 0, 0, 1, 0
		};
		// Doubles each channel, clamped to 255. Entry 5 halves each channel.
		colorMatrix[4] = new float[] {
				2, 0, 0, 0, 0, 0, 2, 0, 0, 0, 0, 0, 2, 0, 0, 0, 
				0, 0, 1, 0
		};
		colorMatrix[5] = new float[] {
				0.5f, 0, 0, 0, 0, 0, 0.5f, 0, 0, 0, 0, 0, 0.5f, 0, 0, 0,
				0, 0, 1, 0
		};
		// Inverts the color channels like entry 3, and also sets alpha to A-R-G-B+255.
		colorMatrix[6] = new float[] {
				-1, 0, 0, 0, 255, 0, -1, 0, 0, 255, 0, 0, -1, 0, 255, -1, -1, -1, 1, 255
		};		
		matrix = new ColorMatrix();
		matrix.set(colorMatrix[effectType]);		
		ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);	
		// The copy is made mutable because a Canvas can only draw into a mutable bitmap.
		Bitmap resultBmp = srcBmp.copy(srcBmp.getConfig(), true);
		Paint p = new Paint();
		p.setColorFilter(filter);
		srcCanvas = new Canvas(resultBmp);
		srcCanvas.drawBitmap(resultBmp, 0, 0, p);
		srcBmp.recycle();
		return resultBmp;
	}
	
}
