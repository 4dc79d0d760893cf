/** Link placeholder: element type of TileMap.decodeImages' outLinks, which callers always pass as null. */
class Link {
}
