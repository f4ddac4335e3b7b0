package com.mivorio.dev403604.app370661;

import com.bumptech.glide.request.Request;

/**
 * Lets callers read and replace the Request value kept by an implementer.
 */
public interface ImageRequestHolder {
    Request getImage();

    void setImage(Request request);
}
