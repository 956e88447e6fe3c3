package com.google.android.exoplayer2.source.sabr;

import androidx.annotation.Nullable;

import java.util.function.BooleanSupplier;

/**
 * Whether the device has a network that reaches the internet. Answers true while no supplier is
 * set, so that nothing is held back when the state can't be known.
 */
public final class ValidatedNetwork {

  @Nullable private static volatile BooleanSupplier supplier;

  private ValidatedNetwork() {}

  public static void setSupplier(@Nullable BooleanSupplier newSupplier) {
    supplier = newSupplier;
  }

  public static boolean isAvailable() {
    BooleanSupplier current = supplier;
    return current == null || current.getAsBoolean();
  }
}
