package app.keystore

import com.assaabloy.mobilekeys.api.internal.InternalErrorCode

/** An HTTP failure of the endpoint server with the SDK's error code. */
class ErrorCodeEvent(status: Int, code: InternalErrorCode) :
    ApiDataBase(EventBase.NamedEvent("endpoint_error"), "status" to status, "code" to code.name)
