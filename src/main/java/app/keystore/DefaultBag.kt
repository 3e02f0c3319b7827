/*
 * An ApiDataBase with the default bag accessor, no values and empty defaults.
 */
package app.keystore

class DefaultBag : ApiDataBase(EventBase.EndpointPropertyResolver.defaultBagAccessor)
