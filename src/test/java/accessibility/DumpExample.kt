/*
 * Reads the dump and chooses a parser by payload shape. It scales elements onto the given image
 * size, annotates detected lists, then prints each element and every detected group.
 */
package accessibility

import java.io.File
import kotlin.system.exitProcess

/**
 * Example: runs the library on one dump file, as its caller does, and prints what it finds.
 * Arguments: <dump file> <image width> <image height>.
 */
fun main(args: Array<String>) {
    if (args.size != 3) {
        System.err.println("usage: <dump file> <image width> <image height>")
        // Exit status 2 marks a usage error.
        exitProcess(2)
    }
    val payload = File(args[0]).readText()
    val width = args[1].toInt()
    val height = args[2].toInt()
    // Payloads that isJsonPayload accepts, or that start with '<', go through TreeSourceParser and
    // ElementScaler; anything else is treated as a macOS snapshot.
    val elements = if (TreeSourceParser.isJsonPayload(payload) || payload.trimStart().startsWith("<")) {
        ElementScaler.scaleElements(TreeSourceParser.parseTree(payload), width, height)
    } else if (DeviceTreeExtractor.isAccessibilityDenied(payload)) {
        println("accessibility access is denied")
        return
    } else {
        DeviceTreeExtractor.extractElements(payload, width, height)
    }
    val annotated = ElementProcessor.annotateDetectedLists(elements)
    for (e in annotated) {
        val b = e.bounds
        val item = e.detectedListCategory?.let { " [$it ${e.rank}]" }.orEmpty()
        println("[${b.left},${b.top}][${b.right},${b.bottom}] ${e.text} \"${e.label}\"$item")
    }
    for (group in LayoutGrouper.detectGroups(annotated)) {
        // Falls back to an item's resourceId when its text is null.
        println("${group.type} columns=${group.columns} items=${group.items.map { it.text ?: it.resourceId }}")
    }
}
