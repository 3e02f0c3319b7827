package app.keystore

/** The lock service codes the peripheral serves readers of. */
class ReaderRegistryHolder(val lockServiceCodes: List<Int>)
