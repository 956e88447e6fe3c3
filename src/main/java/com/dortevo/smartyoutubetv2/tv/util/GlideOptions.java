/*
 * Request options of the app's Glide API (GlideRequests/GlideRequest use this type).
 */
package com.dortevo.smartyoutubetv2.tv.util;

import com.bumptech.glide.request.RequestOptions;

public final class GlideOptions extends RequestOptions implements Cloneable {
}
