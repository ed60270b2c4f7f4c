// Stand-in for com.smarteist.autoimageslider.IndicatorAnimations (autoimageslider): page indicator animations.
package com.smarteist.autoimageslider;

public enum IndicatorAnimations {
    NONE
}
