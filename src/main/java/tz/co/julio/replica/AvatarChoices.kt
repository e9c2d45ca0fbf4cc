/*
 * Validates avatar seeds and preset paths; numbered seeds run 1 to 32, and hex ids have 24
 * lowercase digits.
 */
package tz.co.julio.replica

fun avatarStudioSeed(seed: String) = Regex("""^(replica-([1-9]|[12][0-9]|3[0-2])|(look|studio)-[a-f0-9]{24})$""")
    .matches(seed)

fun avatarPresetPath(path: String) = Regex(
    """^/api/mobile/v1/account/avatar-presets/(adventurer|fun-emoji)/((replica-)?([1-9]|[12][0-9]|3[0-2])|(look|studio)-[a-f0-9]{24})$""",
).matches(path)
