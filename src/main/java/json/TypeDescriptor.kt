/*
 * The type argument is read once, by reflection on the class's generic superclass, when the object
 * is constructed.
 */
package json

import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

/**
 * Captures a generic type for deserialization: create it as an anonymous subclass,
 * `object : TypeDescriptor<List<Foo>>() {}`, and [type] holds `List<Foo>`.
 * A plain `TypeDescriptor<List<String>>()` cannot see its erased argument; its [type] is
 * `Object`, so JSON decodes into Gson's natural shapes (arrays as lists, strings as strings).
 */
open class TypeDescriptor<T> {
    /**
     * Only the direct superclass is inspected, so a class that extends a non-generic subclass also
     * falls back to Object.
     */
    val type: Type = (javaClass.genericSuperclass as? ParameterizedType)?.actualTypeArguments?.get(0)
        ?: Any::class.java
}
