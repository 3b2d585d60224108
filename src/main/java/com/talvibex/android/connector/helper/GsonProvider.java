package com.talvibex.android.connector.helper;

import com.a.a.d_2;
import com.a.a.f;
import com.a.a.g;

public final class GsonProvider {

  private static f gson;

  /**
   * Built on the first call and reused afterwards, so every caller shares one instance with the
   * same naming policy.
   */
  public static f getGson() {
    if (gson == null) {
      g builder = new g();
      builder.a = d_2.LOWER_CASE_WITH_UNDERSCORES;
      gson = builder.a();
    }
    return gson;
  }

}
