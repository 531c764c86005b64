package com.zendalor.core

/**
 * SHA-256 допустимых вариантов foreground-слоя иконки.
 */
object IconSeal {
    /**
     * Пустой список → verify возвращает false.
     */
    val FOREGROUND_HASHES: Set<String> = setOf(
        "5ea2b0fd936c7f303a37d36848e689d850a5696e924ad926a85bf750b2448031",
        "4451e681f19ff3b960d1bad2dbea39724834e6f79370d0cfc833cb7a65850413",
        "fd7798dddde2866d0d62d4210bc87bf72012d40f4334d43814e73eadca5f5216",
        "f1df0c5fbd02085563c20227029d73827eb680b0222e333a8d617a5f484c3c66",
        "35a3bd32a035efcc50f9ae5ba7825889931be4025d43d2036850fbb139590022",
    )
}
