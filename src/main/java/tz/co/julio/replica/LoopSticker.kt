package tz.co.julio.replica

data class LoopSticker(val id: String, val name: String, val premium: Boolean, val index: Int)
