/*
 * Contract to save an image on the device, plus a string constant.
 */
package com.zalvirex.app.interfaces;

public interface SaveImageCall {
    String CUSTOM_SAVE_IMAGE_PACKAGE = "com.zalvirex.custom.save.image";
    void saveImageOnDevice();
}
