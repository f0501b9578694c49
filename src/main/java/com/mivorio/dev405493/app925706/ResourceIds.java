package com.mivorio.dev405493.app925706;

/**
 * Resource ids that the app's views read their attributes with.
 */
final class ResourceIds {

    static final class Styleable {
        // Index order: 0 aspectFit, 1 heightRatio, 2 ratioViewId, 3 widthRatio.
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
