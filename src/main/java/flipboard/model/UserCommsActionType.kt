/*
 * Three action kinds, each giving the paired UserCommsAction value a different meaning.
 */
package flipboard.model

/**
 * What accepting a communication does: open a URL, show the next communication of a sequence
 * (the action's value is its id), or a custom action the caller handles.
 */
enum class UserCommsActionType {
    URL,
    SEQUENCE,
    CUSTOM
}
