package accessibility;

public enum LayoutMode {
    LIST,

    GRID,

    CAROUSEL
}
