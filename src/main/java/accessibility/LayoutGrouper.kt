package accessibility

import ge.devtool.app.devicehierarchy.UiBounds
import kotlin.math.abs
import kotlin.math.sqrt

/**
 * Extracts repeated collections from a flat list of [UiElement]s and emits them as
 * [DetectedList] descriptors. Three strategies run in order and the results are
 * deduplicated by item-bounds key:
 *
 * **Strategy 1 — Ranked clusters.**
 * Elements with a non-negative [UiElement.rank] are split into vertical clusters,
 * one representative item per rank is chosen (largest bounds area wins), and the
 * remaining items are laid out as a grid or list by counting distinct x-columns.
 *
 * **Strategy 2 — Focusable-anchor neighbourhoods.**
 * Any focusable element is treated as a potential collection anchor. Candidates
 * are the clickable elements inside the anchor (any element when "AX" class
 * names are present) that were not already ranked. Only the outermost candidates
 * are kept. If a single candidate covers nearly the whole anchor, it is treated as
 * a wrapper and the search drills into it, up to four levels deep.
 *
 * **Strategy 3 — Similar-width element rows.**
 * Only runs when the other strategies found nothing. Clickable elements (or, when
 * "AX" class names are present, elements with a label or hint) larger than 20px
 * are clustered by similar width, and each cluster is placed on a grid of distinct
 * top and left positions.
 */
object LayoutGrouper {

    /**
     * Comparator that orders list items by their [UiElement.rank].
     */
    class RankComparator : Comparator<UiElement> {
        /**
         * This orders by ascending rank.
         */
        override fun compare(first: UiElement, second: UiElement): Int =
            compareValues(first.rank, second.rank)
    }
    fun detectGroups(elements: List<UiElement>): List<DetectedList> {
        // maxOf below throws on an empty list.
        if (elements.isEmpty()) return emptyList()

        val axApp = hasAxTag(elements)
        val maxDim = elements.maxOf { maxOf(it.bounds.width, it.bounds.height) }
        // tolerance is the larger of 40px and 3% of the biggest element side, so a 2400px-tall
        // screen gives 72 and a 1080px one stays at 40. Strategy 2 uses half of it as containment
        // slack, and Strategy 3 uses a third of it (at least 16) for widths.
        val tolerance = maxOf(40, (maxDim * 0.03).toInt())
        val groupsOut = mutableListOf<DetectedList>()

        // ── Strategy 1: Ranked clusters ────────────────────────────────────────
        //
        // Split the ranked elements into vertical clusters, then build one group
        // per cluster.
        val ranked = elements.filter { it.rank >= 0 }
        if (ranked.isNotEmpty()) {
            for (cluster in clusterRows(ranked)) {
                // ── Deduplicate: pick one representative per unique rank ────────
                // Elements nested within a single item share the same rank. For
                // each rank value, keep the element with the largest bounds area
                // as the representative.
                val byRank = cluster.groupBy { it.rank }
                    .mapValues { (_, group) -> group.maxByOrNull { area(it.bounds) } ?: group.first() }
                // Sorting by rank fixes the index order that buildGridGroup turns into grid
                // positions.
                val deduped = byRank.values.sortedWith(RankComparator())

                // A cluster whose elements all share one rank yields no group.
                if (deduped.size >= 2) {
                    buildGridGroup(deduped, tolerance)?.let { groupsOut.add(it) }
                }
            }
        }

        // ── Strategy 2: Focusable anchor neighbourhoods ────────────────────────
        for (anchor in elements.filter { it.focusable }) {
            val siblings = elements.filter { e ->
                e !== anchor &&
                    isWithin(anchor.bounds, e.bounds, tolerance / 2) &&
                    (axApp || e.clickable) &&
                    e !in ranked          // already handled by Strategy 1
            }
            if (siblings.size < 2) continue

            var neighborhood = findNeighbors(siblings, anchor.bounds)

            // If exactly one neighbor was found and it covers nearly the whole
            // anchor, it is a wrapper — drill into it to find the repeated items.
            var depth = 0
            // Drilling stops after four levels or as soon as more than one neighbour appears.
            while (neighborhood.size == 1 && depth < 4) {
                val inner = neighborhood.first()
                // The wrapper test needs width within tolerance of the anchor and height at least
                // 60% of (anchor height - tolerance). An anchor of 1000x500 with tolerance 40
                // needs at least 960 wide and 276 tall.
                if (!(inner.bounds.width >= anchor.bounds.width - tolerance &&
                    inner.bounds.height >= (anchor.bounds.height - tolerance) * 0.6)
                ) break // noticeably smaller than the anchor → stop drilling

                // Deeper items are drawn only from the anchor's siblings, so an element outside
                // the anchor is never picked up while drilling.
                val deeper = siblings.filter { e ->
                    e !== inner && isWithin(inner.bounds, e.bounds, tolerance / 2)
                }
                if (deeper.size < 2) break
                neighborhood = findNeighbors(deeper, inner.bounds)
                depth++
            }

            if (neighborhood.size < 2) continue

            val sorted = neighborhood.sortedWith(
                compareBy<UiElement>({ it.bounds.top }, { it.bounds.left })
            )
            buildGroupAround(sorted, anchor, tolerance)?.let { groupsOut.add(it) }
        }

        // ── Strategy 3: Similar-width element rows ─────────────────────────────
        if (groupsOut.isEmpty()) {
            val iconCandidates = elements.filter { e ->
                e.clickable || (axApp && (e.label.isNotBlank() || e.hint.isNotBlank()))
            }.filter { e -> e.bounds.width > 20 && e.bounds.height > 20 }

            // Cluster icons by similar width (within a generous tolerance)
            val rowTolerance = maxOf(16, tolerance / 3)
            val clusters = mutableListOf<MutableList<UiElement>>()

            for (icon in iconCandidates) {
                val cluster = clusters.firstOrNull { cl ->
                    val avgW = cl.map { it.bounds.width }.average()
                    // The average is recomputed on every check and drifts as members join, so the
                    // result depends on element order. The first matching cluster takes the
                    // element.
                    abs(icon.bounds.width - avgW) < rowTolerance
                }
                if (cluster != null) cluster.add(icon) else clusters.add(mutableListOf(icon))
            }

            for (cluster in clusters) {
                if (cluster.size < 2) continue
                val sorted = cluster.sortedWith(
                    compareBy<UiElement>({ it.bounds.top }, { it.bounds.left })
                )
                buildRowGroup(sorted, tolerance)?.let { groupsOut.add(it) }
            }
        }

        // Two groups whose items have identical bounds in identical order count as one, and the
        // first is kept. Strategy 1 therefore wins over Strategy 2, and Strategy 2 over Strategy
        // 3.
        return groupsOut.distinctBy { g -> g.items.map { it.bounds } }
    }

    // ---- Row adjacency ---------------------------------------------------

    // An element whose left edge differs from the previous element's by more than
    // this, while starting above the previous element's bottom, stays in the
    // current cluster.
    private const val ROW_LEFT_DELTA = 200
    // An element starting more than this below the previous element's bottom
    // opens a fresh cluster.
    private const val ROW_DROP_THRESHOLD = 300

    /**
     * Partitions [ranked] into clusters, walking the elements top-to-bottom and
     * left-to-right and comparing each one with the previous element.
     */
    private fun clusterRows(ranked: List<UiElement>): List<List<UiElement>> {
        if (ranked.isEmpty()) return emptyList()

        // Sort top-to-bottom, left-to-right.
        val sorted = ranked.sortedWith(
            compareBy<UiElement>({ it.bounds.top }, { it.bounds.left })
        )

        val rows = mutableListOf<List<UiElement>>()
        var currentRow = mutableListOf(sorted.first())

        for (i in 1 until sorted.size) {
            val el = sorted[i]
            val previous = sorted[i - 1]
            // Membership test in priority order:
            //   1. Left delta too large AND the element starts above the previous
            //      element's bottom → same cluster.
            //   2. Element starts far below the previous element's bottom →
            //      a new cluster has started.
            //   3. Otherwise → part of the current cluster.
            val leftDelta = abs(el.bounds.left - previous.bounds.left)
            when {
                leftDelta > ROW_LEFT_DELTA && el.bounds.top < previous.bounds.bottom -> {
                    currentRow.add(el)
                }
                // Only a drop of more than ROW_DROP_THRESHOLD below the previous element's bottom
                // splits clusters. With a previous bottom of 500, a top of 801 opens a new cluster
                // and 800 does not. The comparison is with the previous sorted element, not with
                // the first element of the cluster.
                el.bounds.top > previous.bounds.bottom + ROW_DROP_THRESHOLD -> {
                    rows.add(currentRow)
                    currentRow = mutableListOf(el)
                }
                else -> currentRow.add(el)
            }
        }
        rows.add(currentRow)
        return rows
    }

    // ---- Group builders --------------------------------------------------

    /**
     * Builds a [DetectedList] from elements that are supposed to be in reading order.
     * Uses the number of distinct columns to determine grid vs list mode.
     */
    private fun buildGridGroup(elements: List<UiElement>, tolerance: Int): DetectedList? {
        if (elements.isEmpty()) return null

        val columnCount = countColumns(elements, tolerance)
        val mode = if (columnCount > 1) LayoutMode.GRID else LayoutMode.LIST

        // Grid positions come from the rank-sorted index, not from coordinates. With 5 items and 2
        // columns, item 4 lands at row 2, column 0.
        val items = elements.mapIndexed { idx, el ->
            val col = if (columnCount > 1) idx % columnCount else 0
            val row = if (columnCount > 1) idx / columnCount else idx
            DetectedListItem(
                index = idx,
                row = row,
                column = col,
                bounds = el.bounds,
                centerX = el.bounds.centerX,
                centerY = el.bounds.centerY,
                text = el.label.takeIf { it.isNotBlank() } ?: el.hint.takeIf { it.isNotBlank() },
                resourceId = el.resourceId.takeIf { it.isNotBlank() },
                testTag = el.role.takeIf { it.isNotBlank() }
            )
        }

        return DetectedList(type = mode, columns = columnCount, items = items)
    }

    /**
     * Builds a [DetectedList] from the neighbours found inside an anchor element,
     * using the regularity of their spacing to infer the layout mode.
     */
    private fun buildGroupAround(
        neighbors: List<UiElement>,
        anchor: UiElement,
        tolerance: Int
    ): DetectedList? {
        if (neighbors.size < 2) return null

        // Require similar widths
        val widths = neighbors.map { it.bounds.width }
        val avgWidth = widths.average()
        // Every width must be strictly within tolerance of the average width, or no group is
        // built.
        if (widths.any { abs(it - avgWidth) >= tolerance }) return null

        // Regularity of the gaps between item centers along each axis
        val xVariation = gapVariation(neighbors, horizontal = true)
        val yVariation = gapVariation(neighbors, horizontal = false)

        val mode: LayoutMode
        val columns: Int

        // Evenly spaced along x, more regular than along y and nearly every item
        // in its own column → carousel.
        val cols = countColumns(neighbors, tolerance)
        when {
            // cols >= size - 1 lets one pair of items share a column and still count as a
            // carousel.
            xVariation < 0.25 && xVariation < yVariation && cols >= neighbors.size - 1 -> {
                // Mostly horizontal row → carousel
                mode = LayoutMode.CAROUSEL
                columns = cols
            }
            cols > 1 -> {
                mode = LayoutMode.GRID
                columns = cols
            }
            else -> {
                mode = LayoutMode.LIST
                columns = 1
            }
        }

        // The caller passes neighbours sorted by top then left, and row and column are derived
        // from that index.
        val items = neighbors.mapIndexed { idx, el ->
            val col = if (columns > 1) idx % columns else 0
            val row = if (columns > 1) idx / columns else idx
            DetectedListItem(
                index = idx,
                row = row,
                column = col,
                bounds = el.bounds,
                centerX = el.bounds.centerX,
                centerY = el.bounds.centerY,
                text = el.label.takeIf { it.isNotBlank() } ?: el.hint.takeIf { it.isNotBlank() },
                resourceId = el.resourceId.takeIf { it.isNotBlank() },
                testTag = el.role.takeIf { it.isNotBlank() }
            )
        }

        return DetectedList(type = mode, columns = columns, items = items)
    }

    /**
     * Builds a [DetectedList] by snapping each element to the distinct top
     * positions (rows) and left positions (columns) of the group. Returns null
     * when the elements don't form a plausible grid.
     */
    private fun buildRowGroup(elements: List<UiElement>, tolerance: Int): DetectedList? {
        if (elements.size < 2) return null

        val rowTops = dedupeCoords(elements.map { it.bounds.top }, tolerance)
        val columnLefts = dedupeCoords(elements.map { it.bounds.left }, tolerance)
        val rowCount = rowTops.size
        val columnCount = columnLefts.size
        if (rowCount == 0 || columnCount == 0) return null
        if (rowCount == 1 && columnCount == 1) return null
        // A group is rejected if there are more elements than grid cells. Unless it is a single
        // row or column, it also needs at least twice the smaller dimension, so a 3x3 grid needs
        // at least 6 elements.
        if (elements.size > rowCount * columnCount) return null
        if (elements.size < minOf(rowCount, columnCount) * 2 && rowCount != 1 && columnCount != 1) return null

        val placed = elements.map { el ->
            val row = rowTops.indexOfFirst { abs(el.bounds.top - it) < tolerance }
            val col = columnLefts.indexOfFirst { abs(el.bounds.left - it) < tolerance }
            Triple(el, row, col)
        }
        if (placed.any { it.second < 0 || it.third < 0 }) return null

        val mode = when {
            rowCount == 1 && columnCount > 1 -> LayoutMode.CAROUSEL
            columnCount > 1 -> LayoutMode.GRID
            else -> LayoutMode.LIST
        }

        val items = placed.mapIndexed { idx, (el, row, col) ->
            DetectedListItem(
                index = idx,
                row = row,
                column = col,
                bounds = el.bounds,
                centerX = el.bounds.centerX,
                centerY = el.bounds.centerY,
                text = el.label.takeIf { it.isNotBlank() } ?: el.hint.takeIf { it.isNotBlank() },
                resourceId = el.resourceId.takeIf { it.isNotBlank() },
                testTag = el.role.takeIf { it.isNotBlank() }
            )
        }

        return DetectedList(type = mode, columns = columnCount, items = items)
    }

    // ---- Helpers ---------------------------------------------------------

    /** Collapses a list of coordinate values to distinct representative values. */
    private fun dedupeCoords(coords: List<Int>, tolerance: Int): List<Int> {
        if (coords.isEmpty()) return emptyList()
        val result = mutableListOf<Int>()
        for (coord in coords.sorted()) {
            // Input is ascending, so the smallest value of each run is kept. With tolerance 40,
            // the values 100, 130, 150 give 100 and 150.
            if (result.none { abs(it - coord) < tolerance }) result.add(coord)
        }
        return result
    }

    /** Returns coefficient-of-variation of gaps along an axis (lower = more regular). */
    private fun gapVariation(elements: List<UiElement>, horizontal: Boolean): Double {
        // Fewer than two items returns MAX_VALUE, which never passes the 0.25 carousel check.
        if (elements.size < 2) return Double.MAX_VALUE
        val positions = elements.map {
            if (horizontal) it.bounds.centerX else it.bounds.centerY
        }.sorted()
        val gaps = positions.zipWithNext { a, b -> (b - a).toDouble() }
            .filter { it > 0 }
        if (gaps.isEmpty()) return Double.MAX_VALUE
        val mean = gaps.average()
        if (mean <= 0) return Double.MAX_VALUE
        val variance = gaps.map { (it - mean) * (it - mean) }.average()
        // This is the coefficient of variation. Gaps 100, 100, 100 give 0, and gaps 50 and 150
        // give 50 / 100 = 0.5.
        return sqrt(variance) / mean
    }

    /** Counts the distinct column positions by similar left edge (±tolerance). */
    private fun countColumns(elements: List<UiElement>, tolerance: Int): Int {
        if (elements.size < 2) return 1
        // Columns are chosen greedily from the smallest left edge. With tolerance 40, left edges
        // 0, 30 and 90 count as 2 columns.
        val uniqueXs = elements.map { it.bounds.left }.distinct().sorted()
        val columns = mutableListOf<Int>()
        for (x in uniqueXs) {
            if (columns.none { abs(it - x) < tolerance }) columns.add(x)
        }
        return columns.size.coerceAtLeast(1)
    }

    /** Keeps the outermost [candidates], ignoring containers whose bounds equal [anchor]. */
    private fun findNeighbors(candidates: List<UiElement>, anchor: UiBounds): List<UiElement> {
        return candidates.filter { c ->
            // Not contained in another, larger candidate
            !candidates.any { d ->
                d !== c &&
                    isWithin(d.bounds, c.bounds, tolerance = 8) &&
                    d.bounds != anchor &&
                    area(d.bounds) > area(c.bounds) + 1
            }
        }
    }

    /**
     * Widening to Long keeps large width × height products from overflowing Int.
     */
    private fun area(b: UiBounds): Long = b.width.toLong() * b.height

    private fun isWithin(outer: UiBounds, inner: UiBounds, tolerance: Int): Boolean =
        inner.left >= outer.left - tolerance &&
            inner.right <= outer.right + tolerance &&
            inner.top >= outer.top - tolerance &&
            inner.bottom <= outer.bottom + tolerance

    /**
     * A single "AX" class name switches every strategy to its AX rules for the whole list.
     */
    private fun hasAxTag(elements: List<UiElement>): Boolean =
        elements.any { it.text.startsWith("AX") }
}
