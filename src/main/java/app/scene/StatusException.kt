package app.scene

/** A runtime failure that carries a status code along with its message. */
class StatusException(val statusCode: Int, override val message: String) : RuntimeException(message)
