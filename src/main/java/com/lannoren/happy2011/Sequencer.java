package com.lannoren.happy2011;

/**
 * Object to control variables animation.
 */
final class Sequencer {
  /** Minimum animation value. */
  public int minValue;
  /** Maximum animation value. */
  public int maxValue;
  /** Pitch of the event's sound; 0 picks a random one. */
  public float soundPitch;
  /** Reverse during playback when animation ends. */
  public boolean pingPong;
  /** File name of the event's sound. */
  public String soundName;
  /** Repeat value limit. */
  public int repeatLimit;
  /** Action that plays the event: 0 idle, 1 touch, 2 release. */
  public int action;
  /** Weight of the event among those of its action, and the loop count of its sound. */
  public int weight, soundLoop;
  
  /** Current sequencer value. */
  private int current;
  /** Repeat count. */
  private int repeatCount;
  /** Animation direction: positive or negative depending on pingPong. */
  private int direction;
  /** Parent animation. */
  private EventAnimation animation;
  
  /**
   * Construct an animation controller for the default event.
   * @param animationCtrl Animation the sequencer belongs to
   */
  Sequencer(final EventAnimation animationCtrl) {
    this.animation = animationCtrl;
  }  
  
  /**
   * Resets the animation.
   */
  public final void reset() {
    current = minValue;
    // Starting at -1 makes the first wrap count as 0. A repeatLimit of 0 allows one full pass, and
    // a negative limit never stops.
    repeatCount = -1;
    direction = 1;
  }
  
  /**
   * (Re)randomize animation value.
   */
  public final void randomize() {
    reset();
    // The random pick is passed the span size. For min 2 and max 5 that is 4.
    current = minValue + TagMatcher.nextRandom(maxValue - minValue + 1);
  }
  
  /**
   * @return Sequencer current number
   */
  public final int getCurrent() {
    return current;
  }
  
  /**
   * Computes the animation value for the current iteration.
   * @return A number between minValue and maxValue, or -1 if
   * the repeat limit has been reached 
   */
  public final int next() {
      // The step comes before the bounds check, so the first call after reset returns minValue +
      // 1, not minValue.
      current = current + direction;
        if (pingPong) {
          // In ping-pong mode the value is clamped and reversed, so each end repeats once. For
          // 0..2 the sequence is 1, 2, 2, 1, 0, 0, 1.
          if ((current < minValue) || (current > maxValue)) {
            repeatCount++;
            if (current < minValue) {
              current = minValue;
              direction = 1;
            } else if (current > maxValue) {
              current = maxValue;
              direction = -1;
            }
          }
        } else {
          // Otherwise the value wraps to minValue. For 0..2 the sequence is 1, 2, 0, 1, 2, 0.
          if (current > maxValue) {
            repeatCount++;
            current = minValue;
          }
        }      
    /*
         * breaks event if repeat-limit is reached
         */
        if ((repeatLimit >= 0) && (repeatCount >= repeatLimit)) {
          // repeatCount only grows, so once the limit is reached every call returns -1 until
          // reset().
          return -1;            
        } else {                
          return current;
        }
  }
}
