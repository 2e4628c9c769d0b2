// Stand-in for the Kakao SDK (not served here): only the members the app calls.
package com.kakao.sdk.common.model

enum class AuthErrorCause {
    AccessDenied, InvalidClient, InvalidGrant, InvalidRequest, InvalidScope, Misconfigured, ServerError, Unauthorized
}

class AuthError(val reason: AuthErrorCause) : Exception(reason.name)
