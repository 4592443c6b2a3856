package com.google.android.play.core.client;

/**
 * Holds the symbolic names for this library's resources.
 */
public final class R {
  private R() {}

  /** The class which holds symbolic names for style resources. */
  public static final class style {
    private style() {}

    public static final int Theme_PlayCore_Transparent=0x7f1201fa;
  }
}
