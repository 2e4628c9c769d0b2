/*
 * Gson bodies of the Mint API; each field is nullable, so absent keys read as null.
 */
package com.sysalix.story.network.mint

class MintResponse {
    data class GetMintVersionData(val data: VersionData?)

    data class VersionData(val version: String?)

    data class PushReceiveUpdateData(val result: String?)
}
