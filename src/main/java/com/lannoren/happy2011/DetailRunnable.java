package com.lannoren.happy2011;

/**
 * Finalizes the display of the thumbnail detail UI.
 */
final class DetailRunnable implements Runnable {

  /** Detail holder. */
  private DetailHolder holder;
  
  /**
   * Configures the detail display.
   * @param detailHolder Detail holder
   */  
  DetailRunnable(final DetailHolder detailHolder) {
    holder = detailHolder;    
  }

  /**
   * Sets up a thumbnail detail view.
   */
  @Override
  public final void run() {
    // The detail is read when the task runs, not when it is created.
    holder.detail.setupThumb();
  }
}
