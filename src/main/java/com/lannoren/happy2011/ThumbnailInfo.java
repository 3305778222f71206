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
  /** Seconds since it was published. */
  private int age;
  /** Number of ratings. */
  private int rateCount;
  /** Sum of the ratings. */
  private int rateSum;
  /** Number of users. */
  private int useCount;
  /** Thumbnail image path. */
  private String path;
  /** Plays sounds. */
  private boolean sound;
  /** Reacts to touch. */
  private boolean touch;
  /** Animated. */
  private boolean animated;
  /** Thumbnail image. */
  private Bitmap bitmap;
  
  /** True while its thumbnail waits in the load queue. */
  public boolean queued = false;
  
  /**
   * Creates a thumbnail with information from a template pack.
   * @param id Thumbnail Id
   * @param title Thumbnail Title
   * @param description Thumbnail Description
   * @param author Thumbnail author
   * @param age Seconds since it was published
   * @param rateCount Number of ratings
   * @param rateSum Sum of the ratings
   * @param useCount Number of users
   * @param path Thumbnail path or URL
   * @param hasSound Plays sounds
   * @param hasTouch Reacts to touch
   * @param isAnimated Animated
   */
  public ThumbnailInfo(final String id, final String title, final String description,
      final String author, final int age, final int rateCount, final int rateSum,
      final int useCount, final String path, final boolean hasSound,
      final boolean hasTouch, final boolean isAnimated) {
    // Pack thumbnails start with a null bitmap until setBitmap is called. The path may be a file
    // path or a URL.
    this.id = id;
    this.title = title;
    this.description = description;
    this.author = author;
    this.age = age;
    this.rateCount = rateCount;
    this.rateSum = rateSum;
    this.useCount = useCount;
    this.path = path;
    this.sound = hasSound;
    this.touch = hasTouch;
    this.animated = isAnimated;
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
    // Manual thumbnails have no path, so getPath returns null. Their counts are zero, their
    // feature flags are false, and the bitmap is given directly.
    this.id = id;
    this.title = title;
    this.description = description;
    this.author = author;
    this.age = 0;
    this.rateCount = 0;
    this.rateSum = 0;
    this.useCount = 0;
    this.bitmap = b;
    this.sound = false;
    this.touch = false;
    this.animated = false;
  }
  
  /**
   * @param bmp Bitmap to set
   */
  public final void setBitmap(final Bitmap bmp) {
    // Only the reference is replaced. A previous bitmap is not recycled here.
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
   * @return Number of users
   */  
  public final int getUseCount() {
    return useCount;
  }
  
  /**
   * @return Seconds since it was published
   */
  public final int getAge() {
    // Measured in seconds, so 86400 is one day.
    return age;
  }
  
  /**
   * @return Number of ratings
   */
  public final int getRateCount() {
    // This is 0 for manual thumbnails, so check it before dividing rateSum by it.
    return rateCount;
  }
  
  /**
   * @return Sum of the ratings
   */
  public final int getRateSum() {
    // The average rating is rateSum / rateCount. For example, 45 over 10 ratings gives 4.5.
    return rateSum;
  }
  
  /**
   * @return true if it plays sounds
   */
  public final boolean hasSound() {
    return sound;
  }
  
  /**
   * @return true if it reacts to touch
   */
  public final boolean hasTouch() {
    return touch;
  }
  
  /**
   * @return true if animated
   */
  public final boolean isAnimated() {
    return animated;
  }
  
  /**
   * @return Image source path or URL
   */
  public final String getPath() {
    // Null for thumbnails built with a bitmap.
    return path;
  }
  
  /**
   * @return Thumbnail bitmap
   */  
  public final Bitmap getBitmap() {
    // Null for pack thumbnails until setBitmap is called.
    return bitmap;
  }  
}
