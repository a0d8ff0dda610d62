package com.altatix.scene

/**
 * Runtime exception carrying a status code alongside its message.
 */
class SceneException(val status: Int, override val message: String) : RuntimeException(message)
