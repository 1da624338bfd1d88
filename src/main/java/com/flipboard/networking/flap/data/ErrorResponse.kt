/*
 * Serializable type with no properties, so it carries no error details.
 */
package com.flipboard.networking.flap.data

import kotlinx.serialization.Serializable

@Serializable
class ErrorResponse
