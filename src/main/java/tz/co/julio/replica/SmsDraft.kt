package tz.co.julio.replica

import java.util.UUID

/**
 * An SMS shown for confirmation before it is sent; the id is the request id the send is recorded
 * under, so a confirmed draft is stored once.
 */
data class SmsDraft(val number: String, val body: String, val sim: SmsSim, val parts: Int, val id: String = UUID.randomUUID().toString())
