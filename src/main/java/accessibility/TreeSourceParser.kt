/*
 * Chooses the decoder by prefix: payloads that begin exactly with {"v": go to JsonTreeDecoder, and
 * everything else goes to HierarchyXmlDecoder.
 */
package accessibility

internal object TreeSourceParser {
    fun isJsonPayload(payload: String): Boolean = payload.startsWith("{\"v\":")

    fun parseTree(payload: String): UiElementTree =
        if (isJsonPayload(payload)) {
            JsonTreeDecoder.decode(payload)
        } else {
            HierarchyXmlDecoder.decode(payload)
        }
}
