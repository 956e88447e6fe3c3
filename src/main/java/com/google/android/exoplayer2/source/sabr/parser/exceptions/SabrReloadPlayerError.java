package com.google.android.exoplayer2.source.sabr.parser.exceptions;

import androidx.annotation.Nullable;

/** A RELOAD_PLAYER_RESPONSE part: the session must be renewed from a new player response. */
public final class SabrReloadPlayerError extends Exception {

  @Nullable public final String reloadPlaybackToken;

  public SabrReloadPlayerError(@Nullable String reloadPlaybackToken) {
    super("The server asked to reload the player response");
    this.reloadPlaybackToken = reloadPlaybackToken;
  }
}
