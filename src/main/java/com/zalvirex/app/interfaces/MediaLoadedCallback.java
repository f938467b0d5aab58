/*
 * Single no-argument callback signalling that media has finished loading.
 */
package com.zalvirex.app.interfaces;

public interface MediaLoadedCallback
{
    void onMediaLoaded();
}
