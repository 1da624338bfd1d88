/*
 * Marks item types that carry a nullable topic name.
 */
package feed

/** A valid item that stands for a topic, known by its [name]. */
interface ValidTopic {
    val name: String?
}
