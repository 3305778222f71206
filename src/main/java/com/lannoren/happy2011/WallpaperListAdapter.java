package com.lannoren.happy2011;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Stack;

/**
 * Wallpaper list adapter
 */
public final class WallpaperListAdapter extends ArrayAdapter implements Comparator {

	/** The context */
	private Context context;
	/** Is this list in simple mode? */
	private boolean simpleMode;
	/** The queue of items to load */
	Stack loadQueue;
	/** Loader thread */
	private ListHolder loaderThread;
	/** Page index */
	private int page;
	/** The default lwp name */
	private String defaultName;
	/** Selected item index */
	private int selectedIndex;
	/** Is the loading the queue paused? */
	private boolean paused;
	/** The layout inflater */
	private static LayoutInflater inflater = null;
	/** Is the user logged in to the store? */
	private boolean loggedIn;

	/**
	 * Constructor
	 * 
	 * @param context
	 *            The context
	 * @param layoutId
	 *            Id of the layout
	 * @param simple
	 *            Use simple mode?
	 */
	public WallpaperListAdapter(Context context, int layoutId, boolean simple) {
		super(context, layoutId);
		this.context = context;
		this.simpleMode = simple;
		this.defaultName = "";
		this.page = 1;
		this.selectedIndex = -1;
		// The inflater is static, so every new adapter replaces the one all instances use.
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The queue and loader thread exist only in detail mode. stopLoading, reload and
		// clearLoadQueue need them.
		if (!simple) {
			loadQueue = new Stack();
			loaderThread = new ListHolder(this);
		}
	}

	/**
	 * Build a simple row
	 * 
	 * @param position
	 *            Position in the list
	 * @param convertView
	 *            The view to use or null
	 * @return The created view
	 */
	private View buildSimpleView(int position, View convertView) {
		View vi = convertView;
		if (convertView == null) {
			vi = inflater.inflate(R.layout.rowsimple, null);
		}
		ThumbnailInfo item = (ThumbnailInfo) getItem(position);
		if (item != null) {
			TextView wallpaperNameTextView = (TextView) vi
					.findViewById(R.id.lwpname);
			wallpaperNameTextView.setText(item.getTitle());
			ImageView wallpaperPreviewImageView;
			try {
				wallpaperPreviewImageView = (ImageView) vi
						.findViewById(R.id.lwppreview);
				Bitmap bitmap = item.getBitmap();
				if (bitmap != null && !bitmap.isRecycled()) {
					wallpaperPreviewImageView.setImageBitmap(bitmap);
				} else {
					wallpaperPreviewImageView
							.setImageResource(R.drawable.loadicon);
				}
				wallpaperPreviewImageView = (ImageView) vi
						.findViewById(R.id.lwpdefault);
				// Only the row whose id equals the name read from the default file shows the
				// marker.
				if (item.getId().equals(defaultName)) {
					wallpaperPreviewImageView.setVisibility(View.VISIBLE);
				} else {
					wallpaperPreviewImageView.setVisibility(View.GONE);
				}
			} catch (OutOfMemoryError e) {
				// Do nothing
			} catch (Exception e) {
				// Do nothing
			}
		}
		return vi;
	}

	/**
	 * Build a detail view
	 * 
	 * @param position
	 *            Position in the list
	 * @param convertView
	 *            The view to use or null
	 * @return The created view
	 */
	private View buildDetailView(int position, View convertView) {
		View vi = convertView;
		ItemViewHolder holder;
		if (convertView == null) {
			vi = inflater.inflate(R.layout.row, null);
			holder = new ItemViewHolder();
			holder.nameView = (TextView) vi.findViewById(R.id.lwpname);
			holder.authorView = (TextView) vi.findViewById(R.id.lwpowner);
			holder.ratingBar = (RatingBar) vi.findViewById(R.id.lwprating);
			holder.ageView = (TextView) vi.findViewById(R.id.lwpago);
			holder.usedView = (TextView) vi.findViewById(R.id.lwpviewed);
			holder.thumbnailView = (ImageView) vi.findViewById(R.id.lwppreview);
			holder.soundView = (TextView) vi.findViewById(R.id.lwpsound);
			holder.touchView = (TextView) vi.findViewById(R.id.lwptouch);
			holder.animView = (TextView) vi.findViewById(R.id.lwpanimate);
			vi.setTag(holder);
		} else {
			holder = (ItemViewHolder) convertView.getTag();
		}
		ThumbnailInfo item = (ThumbnailInfo) getItem(position);
		if (item != null) {
			holder.nameView.setText(item.getTitle());
			holder.authorView.setText(item.getAuthor());
			// A rate sum of 14 over 4 ratings shows 3.5 stars. A count of zero gives NaN or
			// infinity from the float division rather than an exception.
			holder.ratingBar.setRating((item.getRateSum()) / ((float) item.getRateCount()));
			holder.ageView.setText(TagMatcher.formatTimeAgo(this.context,
					item.getAge()));
			holder.soundView
					.setTextColor(item.hasSound() ? 0xFF8CCB39 : 0xFF404040);
			holder.touchView
					.setTextColor(item.hasTouch() ? 0xFF8CCB39 : 0xFF404040);
			holder.animView.setTextColor(item.isAnimated() ? 0xFF8CCB39 : 0xFF404040);
			// 1234567 prints as 1,234,567, using the default locale's grouping separator.
			NumberFormat formatter = new DecimalFormat("#,###,###");
			holder.usedView.setText(formatter.format(item.getUseCount()) + " "
					+ context.getString(R.string.used));
			try {
				try {
					Bitmap bitmap = item.getBitmap();
					if (bitmap != null && !bitmap.isRecycled()) {
						holder.thumbnailView.setImageBitmap(bitmap);
					} else {
						holder.thumbnailView.setImageResource(R.drawable.loadicon);
						ListEntry entry = new ListEntry(this);
						entry.thumbUrl = item.getPath();
						entry.position = position;
						// notifyAll must be called while holding the queue's monitor, so push,
						// trim and notify all stay in this block.
						synchronized (loadQueue) {
							// The flag keeps a row that is redrawn while loading from being pushed
							// again.
							if (!item.queued) {
								loadQueue.push(entry);
								// Pushes go to the end, so index 0 holds the oldest request, and
								// the 21st push drops it.
								if (loadQueue.size() > 20) {
									// the dropped entry is queued again when shown
									ListEntry dropped = (ListEntry) loadQueue.remove(0);
									// The position check covers a list that shrank after the entry
									// was queued.
									if (dropped.position < getCount())
										((ThumbnailInfo) getItem(dropped.position)).queued = false;
								}
								loadQueue.notifyAll();
								item.queued = true;
								// A Java thread can be started only once, so a finished loader
								// must be replaced by a new one.
								if (loaderThread.getState() == Thread.State.NEW) {
									loaderThread.start();
								} else if (loaderThread.getState() == Thread.State.TERMINATED) {
									loaderThread = new ListHolder(this);
									loaderThread.start();
								}
							}
						}
					}
				} catch (OutOfMemoryError e) {
					// Do nothing
				}
			} catch (Exception e) {
				// Do nothing
			}
		}
		return vi;
	}

	/**
	 * Reset the list
	 */
	public final void reset() {
		// Only the items, page and selection are reset; the load queue is left as it is.
		this.clear();
		this.page = 1;
		this.selectedIndex = -1;
	}

	/**
	 * Release the bitmap at a position
	 * 
	 * @param position
	 *            Position to release the bitmap
	 */
	public final void releaseBitmap(int position) {
		ThumbnailInfo item = (ThumbnailInfo) getItem(position);
		Bitmap bitmap = item.getBitmap();
		if (bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
		}
		// Nulling the bitmap makes rows fall back to the load icon instead of a recycled bitmap.
		item.setBitmap(null);
	}

	/**
	 * Recycle all bitmaps
	 * 
	 * @param forceUpdate
	 *            Force update after recycle?
	 */
	public final void recycleBitmaps(boolean forceUpdate) {
		ThumbnailInfo item;
		Bitmap bitmap;
		for (int idx = 0; idx < this.getCount(); idx++) {
			item = (ThumbnailInfo) getItem(idx);
			bitmap = item.getBitmap();
			if (bitmap != null && !bitmap.isRecycled()) {
				bitmap.recycle();
				// With forceUpdate, one notify is sent per recycled bitmap, and none if nothing
				// was recycled.
				if (forceUpdate) {
					notifyDataSetChanged();
				}
			}
			item.setBitmap(null);
		}
	}

	/**
	 * Load the wallpapers
	 * 
	 * @return The count of wallpapers
	 */
	public final int loadWallpapers() {
		try {
			// The list is cleared first. A failure partway keeps the entries added so far, and
			// their count is returned.
			reset();
			defaultName = TagMatcher.readFirstLine(AppConfig.defaultFile);
			Properties props = TagMatcher
					.loadPropertiesFile(AppConfig.listFile);
			Enumeration<Object> keys = props.keys();
			String title;
			String path;
			while (keys.hasMoreElements()) {
				// Keys are paths and values are titles; key sea loads the preview lwpDir/sea.p.
				path = (String) keys.nextElement();
				title = props.getProperty(path);
				try {
					BitmapDrawable drawable = new BitmapDrawable(
							context.getResources(), AppConfig.lwpDir + "/"
									+ path + ".p");
					add(new ThumbnailInfo(path, title, "", "", drawable
							.getBitmap()));
				} catch (java.lang.OutOfMemoryError e) {
					// Do nothing
				}
			}
			// Properties keys come in hash order, so the list is sorted by title here.
			this.sort(this);
		} catch (Exception e) {
			// do nothing
		} catch (java.lang.Throwable e) {
			// Do nothing
		}
		return this.getCount();
	}

	/**
	 * Set the selected index
	 * 
	 * @param idx
	 *            The idx to set
	 */
	public final void setSelectedIndex(int idx) {
		selectedIndex = idx;
	}

	/**
	 * Set the paused status
	 * 
	 * @param paused
	 *            The paused status to set
	 */
	public final void setPaused(boolean paused) {
		this.paused = paused;
	}

	/**
	 * Get the current page
	 * 
	 * @return The current page
	 */
	public final int getPage() {
		return page;
	}

	@Override
	public final int compare(Object a, Object b) {
		ThumbnailInfo sa = (ThumbnailInfo) a;
		ThumbnailInfo sb = (ThumbnailInfo) b;
		// Titles are compared ignoring case, so "abc" and "ABC" sort as equal.
		return sa.getTitle().compareToIgnoreCase(sb.getTitle());
	}

	/**
	 * Increment page
	 */
	public final void nextPage() {
		page++;
	}

	/**
	 * Get the selected index
	 * 
	 * @return The selected index
	 */
	public final int getSelectedIndex() {
		return selectedIndex;
	}

	/**
	 * Get the paused status
	 * 
	 * @return The paused status
	 */
	public final boolean isPaused() {
		return paused;
	}

	/**
	 * Stop the loading of the queue
	 */
	public final void stopLoading() {
		loadQueue.clear();
		// Queued flags of cleared items stay set, so buildDetailView does not push those items
		// again.
		loaderThread.stopRequested = true;
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		if (simpleMode) {
			return buildSimpleView(position, convertView);
		} else {
			return buildDetailView(position, convertView);
		}
	}

	/**
	 * Set the logged in status
	 * 
	 * @param loggedIn
	 *            The logged in status to set
	 */
	public final void setLoggedIn(boolean loggedIn) {
		this.loggedIn = loggedIn;
	}

	/**
	 * Start the list again from the first page
	 */
	public final void reload() {
		// Unlike reset, the current items are kept.
		this.page = 1;
		this.selectedIndex = -1;
		clearLoadQueue();
	}

	/**
	 * Read the default lwp again (the caller notifies the change)
	 * 
	 * @param notify
	 *            Will the caller notify the change?
	 */
	public final void refresh(boolean notify) {
		// Only the name is reread; rows change on the next data set notification.
		defaultName = TagMatcher.readFirstLine(AppConfig.defaultFile);
	}

	/**
	 * Clear loading queue
	 */
	public final void clearLoadQueue() {
		loadQueue.clear();
	}
}
