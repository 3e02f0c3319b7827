/*
 * Unchecked exception that carries a message about an unsupported service.
 */
package app.keystore

class UnsupportedServiceException(message: String) : RuntimeException(message)
