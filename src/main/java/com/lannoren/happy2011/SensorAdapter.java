package com.lannoren.happy2011;

import android.hardware.SensorListener;

/**
 * Compass event listener.
 */
final class SensorAdapter implements SensorListener {
  /** Compass-powered screenlet. */
  private CompassScreenlet screenlet;
  
  /**
   * Construct a compass event listener.
   * @param component Compass screenlet instance
   */
  SensorAdapter(final CompassScreenlet component) {
    screenlet = component;
  }

  /**
   * Listens for compass update events.
   * @param sensor Compass sensor
   * @param values Sensor values
   */
  @Override
  public final void onSensorChanged(final int sensor, final float[] values) {
    // The array reference is kept without copying, so the screenlet sees whatever the array holds
    // when it reads it.
    screenlet.orientation = values;
  }

  /**
   * No-op.
   * @param sensor Compass sensor
   * @param accuracy Accuracy level
   */
  @Override
  public final void onAccuracyChanged(final int sensor, final int accuracy) {
    // unused
  }
}
