/*
 * Stand-in for com.github.Drjacky:ImagePicker (constant.ImageProvider), which no registry here
 * serves: where the picked image may come from. The stand-in's picker always uses the system's
 * content picker, whatever is chosen here.
 */
package com.github.drjacky.imagepicker.constant;

/**
 * Only BOTH is defined here; the library also has GALLERY and CAMERA.
 */
public enum ImageProvider {
    BOTH
}
