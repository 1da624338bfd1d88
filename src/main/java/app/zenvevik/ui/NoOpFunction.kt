package app.zenvevik.ui

// Content type used when none is given: always null.
object NoOpFunction : Function1<Any?, Nothing?> {
    /**
     * Ignores its argument, so every item gets the same null type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
