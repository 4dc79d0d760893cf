/** Link placeholder: element type of TileMap.decodeImages' outLinks, where it only ever stores null. */
class Link {
}
