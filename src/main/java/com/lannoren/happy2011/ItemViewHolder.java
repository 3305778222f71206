package com.lannoren.happy2011;

import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

/**
 * Holder of interface views for screenlet list items.
 */
public final class ItemViewHolder {

  /** Image thumbnail view. */
  public ImageView thumbnailView;
  /** Screenlet text fields. */
  public TextView nameView, authorView, usedView, touchView, soundView,
      animView, ageView;
  /** Screenlet rating bar. */
  public RatingBar ratingBar;
}
