/*
 * Lazily builds a single shared Gson that maps camelCase Java fields to
 * lower_case_with_underscores JSON names, for example updateStatus to "update_status".
 */
package com.talvibex.android.connector.helper;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public final class GsonProvider {

  private static Gson gson;

  public static Gson getGson() {
    if (gson == null) {
      GsonBuilder builder = new GsonBuilder();
      builder.setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES);
      gson = builder.create();
    }
    return gson;
  }

}
