package app.section.cover

import flipboard.model.Image

/** A person credited on a magazine cover: their display [name] and avatar [image], when known. */
data class ContributorItem(val name: String, val image: Image?)
