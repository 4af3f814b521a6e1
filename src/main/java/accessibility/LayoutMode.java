package accessibility;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum LayoutMode {
    LIST,

    GRID,

    CAROUSEL;

    /**
     * Built once from values(), so entries follow declaration order: LIST, GRID, CAROUSEL.
     */
    private static final EnumEntries<LayoutMode> entries = EnumEntriesKt.enumEntries(values());
}
