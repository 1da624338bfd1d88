package app.util.delegate

import kotlin.reflect.KProperty

/**
 * Implements the `read/write property` functionality and delegates updated values to the [afterChange] callback.
 */
abstract class ObservableProperty<V>(initialValue: V) : ReadWriteProperty<Any?, V> {
  /**
   * Backing storage, returned as is by getValue.
   */
  private var value = initialValue

  public override operator fun getValue(thisRef: Any?, property: KProperty<*>): V {
    return value
  }

  public override operator fun setValue(thisRef: Any?, property: KProperty<*>, value: V) {
    val oldValue = this.value
    // A veto leaves the stored value unchanged and skips afterChange.
    if (!beforeChange(property, oldValue, value)) {
      return
    }
    this.value = value
    // Runs after the store, so reading the property inside afterChange returns the new value.
    afterChange(property, oldValue, value)
  }

  /**
   * The callback which is called before the property changes its value.
   *
   * @param property the property being changed.
   * @param oldValue the old value of the property.
   * @param newValue the new value of the property.
   * @return true if the change should be processed, false if it should be vetoed.
   */
  protected open fun beforeChange(property: KProperty<*>, oldValue: V, newValue: V): Boolean = true

  /**
   * The callback which is called after the property changes its value.
   *
   * @param property the property being changed.
   * @param oldValue the old value of the property.
   * @param newValue the new value of the property.
   */
  protected open fun afterChange(property: KProperty<*>, oldValue: V, newValue: V): Unit {}
}
