package net.mivorio.dev459376.app647429;

/**
 * The styleable arrays the custom views read their attributes from (see res/values/attrs.xml).
 */
final class ResourceTable {
    private ResourceTable() {
    }

    static final class Styleable {
        private Styleable() {
        }

        /** Index 0: duration. */
        static final int[] SlidingPanel = R.styleable.SlidingPanel;
        /** Index 0: tint. */
        static final int[] TintableImageView = R.styleable.TintableImageView;
    }
}
