package com.mivorio.dev130378.app157209;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {

  @Override public final void a(GlideBuilder builder) {
      // ARGB_8888 decoding uses 4 bytes per pixel for full color and alpha, at twice the memory of
      // RGB_565.
      builder.decodeFormat = DecodeFormat.PREFER_ARGB_8888;
  }
}
