package ui

/**
 * Base of the app's JSON model objects (metadata stored with rows, data from the server). An
 * object prints as its JSON.
 */
open class ModelBase {
    override fun toString(): String = CoreActionConfig.toJson(this)
}
