package com.obletec.hermex.data

/** Kind of backend a connected server is. */
enum class ServerKind { DIRECT, WEBUI, AUTO }
