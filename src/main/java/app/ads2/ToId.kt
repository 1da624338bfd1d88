package app.ads2

import flipboard.io.MagazineIdParser

/** The bare magazine id of a magazine's [remoteId] (e.g. "flipboard/magazine%2F12345" gives "12345"). */
fun toId(remoteId: String): String = MagazineIdParser.parseId(remoteId)
