/*
 * Shows a wallpaper preview on a SurfaceView, either for viewing (tap and pan) or for editing
 * (select, drag and page through elements). redraw is the frame loop: it reposts itself through
 * the activity's handler, and on its first run it loads the wallpaper while a second thread
 * running run() paints a progress message. That thread keeps going as long as loading or saving is
 * true. Touch handling and drawing both lock the SurfaceHolder, so a frame is never drawn while an
 * event is changing offsets or selection. The view offset lives in static AppConfig fields that
 * recenter, the touch handlers and surfaceChanged all rewrite.
 */
package com.lannoren.happy2011;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class OSLWPreviewSurface extends SurfaceView implements SurfaceHolder.Callback, Runnable {
	  
    OSLWPreview preview;
    AppConfig settings;
    Handler handler;
    private boolean barsShownBefore;
    /**
     * 0 means the wallpaper loaded or no load has been tried yet; any other value is the result of
     * a failed load, passed to getErrorMessage and never retried.
     */
    int loadStatus;
    public boolean loading, saving;
    static boolean loadFinished;
    private boolean dragging;
    private int page, lastX, lastY, downX, downY;
    private long downTime;
    private Context context;

    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    
    // direction of the last page flip while dragging a selected element
    private int flipDirection;

    public OSLWPreviewSurface(Context context, AttributeSet attrs) {
    	super(context, attrs);
    	this.context = context;
		// The view is assumed to sit inside an OSLWPreview activity; any other context fails this
		// cast.
		preview = ((OSLWPreview)context);
		settings = preview.getEngine();
		handler = preview.getHandler();
		getHolder().addCallback(this);
		loadStatus = 0;
    }

	// draws the wallpaper once loaded, otherwise loads it or shows the load result, then schedules the next frame
	void redraw() {
		if (settings.isLoaded()) {
			SurfaceHolder holder = getHolder();
			Canvas canvas = null;
			try {
				canvas = holder.lockCanvas();
				if (canvas != null) {
					synchronized (holder) {
						settings.draw(canvas);
					}
				}
			} finally {
				if (canvas != null) holder.unlockCanvasAndPost(canvas);
			}
			handler.removeCallbacks(redrawTask);
			// Reposting keeps the loop going at about AppConfig.fps frames per second; removing
			// the callback first keeps only one task pending.
			handler.postDelayed(redrawTask, 1000 / AppConfig.fps);
			return;
		}
		if (loadStatus != 0) {
			// A failed load shows its error on every frame instead of trying to load again.
			TagMatcher.drawMessage(preview, paint, getHolder(), settings.getErrorMessage(loadStatus));
		}
		else {
			loading = true;
			// The message thread starts before the load because load runs on this thread and
			// blocks it; the thread ends once loading becomes false.
			new Thread(this).start();
			loadStatus = settings.load(preview.getLwpPath());
			loading = false;
			if (loadStatus == 0) {
				if (preview.showHelp && preview.isEditMode()) preview.showDialog(0);
				// After a successful load, the view is positioned on the current page before the
				// first real frame is drawn.
				recenter();
				loadFinished = true;
			}
			if (preview.isEditMode()) preview.setBarsShown(true);
			else preview.onLoaded();
		}
		handler.removeCallbacks(redrawTask);
		handler.postDelayed(redrawTask, 1000 / AppConfig.fps);
	}

    /**
     * Redraws stop and the saving message is painted until surfaceDestroyed clears saving.
     */
    public final void startSaving() {
    	handler.removeCallbacks(redrawTask);
		saving = true;
		new Thread(this).start();
		settings.close();
		loading = false;
    }

	public final void scrollPage(int dir) {
		if (dir < 0) {
			if (page > 0) {
				page--;
				recenter();
			}
		}
		else {
			if (page < OSLWPreview.getPageCount() - 1) {
				page++;
				recenter();
			}
		}
	}

	public final int getPage() {
		return page;
	}


	final void recenter() {
		// If the device is at least as wide as the screen, the screen is centred. Otherwise the
		// offset moves across in proportion to the page: with 5 pages, page 2, screenWidth 960 and
		// deviceWidth 480, offsetX = -(2/4)*480 = -240.
		if (AppConfig.deviceWidth >= AppConfig.screenWidth) AppConfig.offsetX = (AppConfig.deviceWidth - AppConfig.screenWidth) / 2;
		else AppConfig.offsetX = (int) (1f / (OSLWPreview.getPageCount() - 1) * page * (AppConfig.screenWidth - AppConfig.deviceWidth) * -1d);
		if (AppConfig.deviceHeight >= AppConfig.screenHeight) AppConfig.offsetY = (AppConfig.deviceHeight - AppConfig.screenHeight) / 2;
		else AppConfig.offsetY = (int) (-1 * 0 * (AppConfig.screenHeight - AppConfig.deviceHeight));
	}


	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!preview.isEditMode()) {
			synchronized (getHolder()) {
				int touchAction = event.getAction();
				int currentX = (int)event.getX(0);
				int currentY = (int)event.getY(0);
				switch(touchAction & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_DOWN:
					downX = currentX;
					downY = currentY;
					downTime = System.currentTimeMillis();
					break;
				case MotionEvent.ACTION_UP:
					// A release counts as a tap only if it comes within 1000 ms of the press and
					// moves less than 20 px on each axis; the tap is reported at the press
					// position.
					if (System.currentTimeMillis() - downTime < 1000) {
						int dx = Math.abs(currentX - downX);
						int dy = Math.abs(currentY - downY);
						if (dx < 20 && dy < 20) settings.onTouchDown(downX, downY);
					}
					break;
	            case MotionEvent.ACTION_MOVE:
	                int moveX = (int)event.getX(0) - lastX;
	                int moveY = (int)event.getY(0) - lastY;
                    // Panning keeps offsetX between deviceWidth - screenWidth and 0, for example
                    // between -480 and 0 when the device is 480 wide and the screen 960.
                    if (AppConfig.screenWidth > AppConfig.deviceWidth) {
            			AppConfig.offsetX += moveX;
            			if (AppConfig.offsetX < AppConfig.deviceWidth - AppConfig.screenWidth) AppConfig.offsetX = AppConfig.deviceWidth - AppConfig.screenWidth;
                		else if (AppConfig.offsetX > 0) AppConfig.offsetX = 0;
                    }

                    if (AppConfig.screenHeight > AppConfig.deviceHeight) {
            			AppConfig.offsetY += moveY;
            			if (AppConfig.offsetY < AppConfig.deviceHeight - AppConfig.screenHeight) AppConfig.offsetY = AppConfig.deviceHeight - AppConfig.screenHeight;
                		else if (AppConfig.offsetY > 0) AppConfig.offsetY = 0;
                    }
                    break;
				}
				lastX = currentX;
				lastY = currentY;
				try {
					// Sleeping 16 ms while holding the holder lock slows event handling to roughly
					// 60 events a second.
					Thread.sleep(16);
				} catch (Exception e) {
				}
				return true;
			}
		}
		else {
			synchronized (getHolder()) {
				int touchAction = event.getAction();
				int currentX = (int)event.getX(0);
				int currentY = (int)event.getY(0);
				settings.stopAnimation();
				settings.setActive(true);
				if (settings.getSelectedIndex() >= 0) {
					// While an element is selected, touches over the top or bottom bar are passed
					// back so the bars can handle them.
					if (currentY <= this.preview.getTopBarHeight()) return false;
					else if (currentY >= getHeight() - this.preview.getBottomBarHeight()) return false;
				}
				switch(touchAction & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_DOWN:
					settings.clearSelection();
		            settings.selectElementAt(currentX, currentY);
		            barsShownBefore = preview.areBarsShown();
		            preview.setBarsShown(false);
		            if (settings.getSelectedIndex() >= 0) {
		            	dragging = true;
		            	flipDirection = 0;
		            }
		            downX = currentX;
		            downY = currentY;
					break;
				case MotionEvent.ACTION_UP:
		            boolean flipped = false;
		            if (!dragging) {
		            	int dx = currentX - downX;
		            	// With nothing being dragged, a horizontal swipe longer than half the view
		            	// width turns the page: swiping right goes back, swiping left goes
		            	// forward.
		            	if (Math.abs(dx) > getWidth() / 2) {
		            		scrollPage(dx > 0 ? -1 : 1);
		            		flipped = true;
		            	}
		            }
		            dragging = false;
		            // The bars show while an element is selected. After a page flip they return to
		            // their state before the touch; otherwise a plain tap toggles them.
		            preview.setBarsShown(settings.getSelectedIndex() >= 0 ? true : flipped ? barsShownBefore : !barsShownBefore);
		            break;
				case MotionEvent.ACTION_MOVE:
	                if (dragging) {
		                int moveX = (int)event.getX(0) - lastX;
		                int moveY = (int)event.getY(0) - lastY;
		                settings.moveSelected(moveX, moveY);
		                handler.removeCallbacks(redrawTask);
		    			// Posting with no delay redraws the moved element at once instead of
		    			// waiting for the next frame.
		    			handler.postDelayed(redrawTask, 0);
		    			int direction = settings.getSelectedScreenSide();
		    			if (direction < 0 && page > 0) {
		            		// flipDirection allows only one flip per direction during a drag, so
		            		// keeping the element at the edge does not flip through every page.
		            		if (flipDirection != -1) {
		            			scrollPage(-1);
		            			flipDirection = -1;
		            		}
		    			}
		    			else if (direction > 0 && page < OSLWPreview.getPageCount() - 1) {
		    				if (flipDirection != 1) {
		    					scrollPage(1);
		    					flipDirection = 1;
		    				}
		    			}
	                }
	            	break;
				}
				// Deltas on MOVE are measured from these values, so they are stored after every
				// event.
				lastX = currentX;
				lastY = currentY;
				try {
					Thread.sleep(16);
				} catch (Exception e) {
				}
				return true;
			}
		}
	}

	@Override
	public void run() {
		while (loading || saving) {
			TagMatcher.drawMessage(preview, paint, getHolder(), preview.getString(loading ? R.string.loadlwp : R.string.saving2));
			try {
				Thread.sleep(1000 / AppConfig.fps);
			} catch (Exception e) {
			}
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int newDeviceWidth, int newDeviceHeight) {
		// The new surface size replaces the device size, and the offsets are reset before the next
		// frame is scheduled.
		AppConfig.deviceWidth = newDeviceWidth;
		AppConfig.deviceHeight = newDeviceHeight;
		AppConfig.offsetX = 0;
		AppConfig.offsetY = 0;
		handler.postDelayed(redrawTask, 1000 / AppConfig.fps);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		handler.removeCallbacks(redrawTask);
		settings.close();
		// Clearing saving ends the message thread that startSaving began.
		saving = false;
	}

	final Runnable redrawTask = new SurfaceRedrawTask(this);

}
