package ai.melrora.stig.engine

/**
 * Thrown when a user-provided input is invalid for a STIG operation.
 */
class StigInputException : IllegalArgumentException {
    /**
     * Extends IllegalArgumentException, so handlers for that type also catch these.
     */
    constructor(message: String) : super(message)
    constructor(message: String, cause: Throwable) : super(message, cause)
    constructor(cause: Throwable) : super(cause)
}
