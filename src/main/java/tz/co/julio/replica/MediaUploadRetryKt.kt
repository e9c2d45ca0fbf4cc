/*
 * Allows resuming an upload only for the same positive owner, the same non-null credential and the
 * same target, and only while unlocked.
 */
@file:JvmName("MediaUploadRetryKt")

package tz.co.julio.replica

fun mediaUploadMayResume(
    owner: Int,
    credential: String?,
    target: String,
    currentOwner: Int,
    currentCredential: String?,
    currentTarget: String?,
    locked: Boolean
) = owner > 0 &&
    owner == currentOwner &&
    credential != null &&
    credential == currentCredential &&
    target == currentTarget &&
    !locked
