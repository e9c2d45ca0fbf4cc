/*
 * Lists the built-in looping stickers, indexes them by id, and builds the asset path that
 * LoopStickerArtwork loads.
 */
package tz.co.julio.replica

/**
 * Each index equals the entry's position, 0 through 46, and no entry is premium.
 * LoopStickerArtwork uses the index for animation speed and tilt, so changing it changes how a
 * sticker moves. The id names the SVG file, while the name is the accessibility text and may
 * differ from the id, as with loop-soft-panda shown as "Quiet peaks". Ids must stay unique for the
 * map below.
 */
val loopStickers = listOf(
    LoopSticker("loop-cloud-buddy", "Cloud buddy", false, 0),
    LoopSticker("loop-peach-bounce", "Peach bounce", false, 1),
    LoopSticker("loop-heart-pop", "Heart pop", false, 2),
    LoopSticker("loop-hello-leaf", "Hello leaf", false, 3),
    LoopSticker("loop-confetti-spark", "Confetti spark", false, 4),
    LoopSticker("loop-cozy-coffee", "Cozy coffee", false, 5),
    LoopSticker("loop-night-moon", "Night moon", false, 6),
    LoopSticker("loop-happy-sun", "Happy sun", false, 7),
    LoopSticker("loop-jelly-drift", "Jelly drift", false, 8),
    LoopSticker("loop-magic-star", "Magic star", false, 9),
    LoopSticker("loop-paper-rocket", "Paper rocket", false, 10),
    LoopSticker("loop-soft-panda", "Quiet peaks", false, 11),
    LoopSticker("loop-lucky-frog", "Jade gem", false, 12),
    LoopSticker("loop-dancing-bloom", "Dancing bloom", false, 13),
    LoopSticker("loop-ocean-wave", "Ocean wave", false, 14),
    LoopSticker("loop-cosmic-bunny", "Cosmic trail", false, 15),
    LoopSticker("loop-plum-cat", "Plum crane", false, 16),
    LoopSticker("loop-coral-fox", "Coral flame", false, 17),
    LoopSticker("loop-aurora-bear", "Aurora bow", false, 18),
    LoopSticker("loop-crown-pop", "Crown pop", false, 19),
    LoopSticker("loop-love-letter", "Love letter", false, 20),
    LoopSticker("loop-mint-dream", "Mint dream", false, 21),
    LoopSticker("loop-golden-gift", "Golden gift", false, 22),
    LoopSticker("loop-lilac-jelly", "Lilac jelly", false, 23),
    LoopSticker("loop-bubble-tea", "Bubble tea", false, 24),
    LoopSticker("loop-ruby-heart", "Ruby heart", false, 25),
    LoopSticker("loop-neon-orbit", "Neon orbit", false, 26),
    LoopSticker("loop-dream-moon", "Dream moon", false, 27),
    LoopSticker("loop-spark-rocket", "Spark rocket", false, 28),
    LoopSticker("loop-rainbow-bunny", "Rainbow trail", false, 29),
    LoopSticker("loop-sunset-cat", "Sunset crane", false, 30),
    LoopSticker("loop-galaxy-panda", "Galaxy peaks", false, 31),
    LoopSticker("loop-matcha-frog", "Matcha gem", false, 32),
    LoopSticker("loop-pearl-bloom", "Pearl bloom", false, 33),
    LoopSticker("loop-little-victory", "Little victory", false, 34),
    LoopSticker("loop-blue-day", "Blue day", false, 35),
    LoopSticker("loop-soft-hug", "Silk bow", false, 36),
    LoopSticker("loop-electric-star", "Electric star", false, 37),
    LoopSticker("loop-cherry-cheer", "Cherry cheer", false, 38),
    LoopSticker("loop-lucky-peach", "Lucky peach", false, 39),
    LoopSticker("loop-ocean-pal", "Ocean pal", false, 40),
    LoopSticker("loop-velvet-fox", "Velvet flame", false, 41),
    LoopSticker("loop-starlight-gift", "Starlight gift", false, 42),
    LoopSticker("loop-tiny-toast", "Tiny toast", false, 43),
    LoopSticker("loop-glow-planet", "Glow planet", false, 44),
    LoopSticker("loop-sweet-letter", "Sweet letter", false, 45),
    LoopSticker("loop-moon-dancer", "Moon trail", false, 46)
)
/**
 * associateBy keeps the last entry when two share an id.
 */
val loopStickerIndex = loopStickers.associateBy { it.id }
fun loopStickerAsset(id: String) = loopStickerIndex[id]?.let { "file:///android_asset/replica-loops/$id.svg" }
