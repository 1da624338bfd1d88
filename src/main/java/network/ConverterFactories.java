/*
 * Wraps the shared Json instance from app.serialization in a Retrofit converter factory; the media
 * type given is the content type of the request bodies it writes.
 */
package network;

import okhttp3.MediaType;

import retrofit2.Converter;
import retrofit2.converter.kotlinx.serialization.KotlinSerializationConverterFactory;

/**
 * The body converter of API answers: JSON read with the app's kotlinx.serialization settings.
 */
public final class ConverterFactories {
  public static Converter.Factory provide() {
    return KotlinSerializationConverterFactory.create(app.serialization.JsonKt.getJson(), MediaType.get("application/json"));
  }

  private ConverterFactories() {
  }
}
