package com.lannoren.happy2011;

import android.graphics.Bitmap;

/**
 * Thumbnail information from pack data, or file name and bitmap.
 */
public final class ThumbnailInfo {

  /** Thumbnail Id. */
  private String id;
  /** Thumbnail Title. */
  private String title;
  /** Thumbnail Description. */
  private String description;
  /** Thumbnail Author. */
  private String author;
  /** Thumbnail image width. */
  private int width;
  /** Thumbnail image height. */
  private int height;
  /** Thumbnail duration. */
  private int duration;
  /** Thumbnail file size. */
  private int size;
  /** Thumbnail image path. */
  private String path;
  /** Featured thumbnail. */
  private boolean featured;
  /** Premium thumbnail. */
  private boolean premium;
  /** Free thumbnail. */
  private boolean free;
  /** Thumbnail image. */
  private Bitmap bitmap;
  
  /** True if selected, false otherwise. */
  public boolean selected = false;
  
  /**
   * Creates a thumbnail with information from a template pack.
   * @param id Thumbnail Id
   * @param title Thumbnail Title
   * @param description Thumbnail Description
   * @param author Thumbnail author
   * @param w Image width
   * @param h Image height
   * @param dur Animation time (or 0 if still)
   * @param bytes Thumbnail file size
   * @param path Thumbnail path or URL
   * @param isFeatured Thumbnail is featured
   * @param isPremium Thumbnail is premium
   * @param isFree Thumbnail is free
   */
  public ThumbnailInfo(final String id, final String title, final String description,
      final String author, final int w, final int h, final int dur,
      final int bytes, final String path, final boolean isFeatured,
      final boolean isPremium, final boolean isFree) {
    this.id = id;
    this.title = title;
    this.description = description;
    this.author = author;
    this.width = w;
    this.height = h;
    this.duration = dur;
    this.size = bytes;
    this.path = path;
    this.featured = isFeatured;
    this.premium = isPremium;
    this.free = isFree;
  }
  
  /**
   * Creates a thumbnail with information built manually.
   * @param id Thumbnail Id
   * @param title Thumbnail Title
   * @param description Thumbnail Description
   * @param author Thumbnail author
   * @param b Thumbnail bitmap
   */
  public ThumbnailInfo(final String id, final String title,
      final String description, final String author, final Bitmap b) {
    this.id = id;
    this.title = title;
    this.description = description;
    this.author = author;
    this.width = 0;
    this.height = 0;
    this.duration = 0;
    this.size = 0;
    this.bitmap = b;
    this.featured = false;
    this.premium = false;
    this.free = false;
  }
  
  /**
   * @param bmp Bitmap to set
   */
  public final void setBitmap(final Bitmap bmp) {
    this.bitmap = bmp;
  }
  
  /**
   * @return Thumbnail id
   */
  public final String getId() {
    return id;
  }
  
  /**
   * @return Thumbnail title
   */
  public final String getTitle() {
    return title;
  }
  
  /**
   * @return Thumbnail author
   */
  public final String getAuthor() {
    return author;
  }  
  
  /**
   * @return Thumbnail file size
   */  
  public final int getSize() {
    return size;
  }
  
  /**
   * @return Image width
   */
  public final int getWidth() {
    return width;
  }
  
  /**
   * @return Image height
   */
  public final int getHeight() {
    return height;
  }
  
  /**
   * @return Animation time (in milliseconds)
   */
  public final int getDuration() {
    return duration;
  }
  
  /**
   * @return true if featured
   */
  public final boolean isFeatured() {
    return featured;
  }
  
  /**
   * @return true if premium
   */
  public final boolean isPremium() {
    return premium;
  }
  
  /**
   * @return true if free
   */
  public final boolean isFree() {
    return free;
  }
  
  /**
   * @return Image source path or URL
   */
  public final String getPath() {
    return path;
  }
  
  /**
   * @return Thumbnail bitmap
   */  
  public final Bitmap getBitmap() {
    return bitmap;
  }  
}
