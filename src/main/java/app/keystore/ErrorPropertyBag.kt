/*
 * A PropertyBag preset with the DEFAULT entry of ErrorCodeBase.Defaults.
 */
package app.keystore

class ErrorPropertyBag : PropertyBag(ErrorCodeBase.Defaults.DEFAULT)
