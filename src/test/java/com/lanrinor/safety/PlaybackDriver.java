package com.lanrinor.safety;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import org.robolectric.shadows.ShadowLooper;

/**
 * Drives ExoPlayer under Robolectric's PAUSED looper mode without a reference to the player:
 * each step lets every live "ExoPlayer:Playback" looper run what is due at the current fake time,
 * then advances the fake clock (and runs the main looper) by stepMs.
 */
public final class PlaybackDriver {
  private PlaybackDriver() {}

  public static void step(long stepMs) {
    Looper main = Looper.getMainLooper();
    for (Looper l : ShadowLooper.getAllLoopers()) {
      Thread t = l.getThread();
      if (l != main && t.isAlive() && t.getName().startsWith("ExoPlayer:Playback")) {
        try {
          shadowOf(l).idle();
        } catch (IllegalStateException quitting) {
          // released player: its looper is going away
        }
      }
    }
    shadowOf(main).idleFor(Duration.ofMillis(stepMs));
  }

  /** Steps until done() is true; false if maxRealMs of wall time ran out first. */
  public static boolean runUntil(BooleanSupplier done, long stepMs, long maxRealMs) {
    long end = System.nanoTime() + maxRealMs * 1_000_000L;
    while (!done.getAsBoolean()) {
      if (System.nanoTime() > end) return false;
      step(stepMs);
    }
    return true;
  }
}
