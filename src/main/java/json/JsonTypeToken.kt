package json

/**
 * A generic type captured for [JsonSerializer.fromJson]: subclass it with the wanted type as its
 * argument, e.g. `class ExperimentsType : JsonTypeToken<Map<String, Any>>()`.
 */
typealias JsonTypeToken<T> = TypeDescriptor<T>
