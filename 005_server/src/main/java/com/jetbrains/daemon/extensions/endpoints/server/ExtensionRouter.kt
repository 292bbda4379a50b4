/*
 * Translates the failure codes that extensions report for a call into HTTP status codes.
 */
package com.jetbrains.daemon.extensions.endpoints.server

import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.tag
import com.jetbrains.daemon.extensions.protocol.shared.CallFailureCode

import io.ktor.http.HttpStatusCode

private val LOG = Logger.tag("extensions")

/**
 * The when has no else branch, so adding a new failure code breaks compilation here until that
 * code is given a status.
 */
private fun CallFailureCode.toHttpStatusCode(): HttpStatusCode =
  when (this) {
    CallFailureCode.BadRequest -> HttpStatusCode.BadRequest
    CallFailureCode.NotFound -> HttpStatusCode.NotFound
    CallFailureCode.Conflict -> HttpStatusCode.Conflict
    CallFailureCode.InternalError -> HttpStatusCode.InternalServerError
  }
