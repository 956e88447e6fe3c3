package com.google.android.exoplayer2.source.sabr.parser.misc;

import android.net.Uri;

/** URL helpers of the SABR parser. */
public final class Utils {

  private Utils() {}

  /** Sets one query parameter, replacing its earlier values and keeping the others in order. */
  public static String updateQuery(String url, String key, Object value) {
    Uri uri = Uri.parse(url);
    Uri.Builder builder = uri.buildUpon().clearQuery();
    boolean replaced = false;
    for (String name : uri.getQueryParameterNames()) {
      if (name.equals(key)) {
        if (!replaced) {
          builder.appendQueryParameter(key, String.valueOf(value));
          replaced = true;
        }
        continue;
      }
      for (String other : uri.getQueryParameters(name)) {
        builder.appendQueryParameter(name, other);
      }
    }
    if (!replaced) {
      builder.appendQueryParameter(key, String.valueOf(value));
    }
    return builder.build().toString();
  }
}
