/*
 * Pairs two read-only integers, httpErrorCode and apiCode, set once at construction.
 */
package com.syvilia.vertimaxinc.incident.api.entity

class HttpError(
    val httpErrorCode:Int,
    val apiCode:Int
)
