// Stand-in for com.smarteist.autoimageslider.SliderAnimations (autoimageslider): page change animations.
package com.smarteist.autoimageslider;

public enum SliderAnimations {
    FADETRANSFORMATION
}
