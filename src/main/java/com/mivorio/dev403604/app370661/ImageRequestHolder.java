package com.mivorio.dev403604.app370661;

import com.bumptech.glide.f.b_2;

/**
 * Lets callers read and replace the b_2 value kept by an implementer.
 */
public interface ImageRequestHolder {
    b_2 getImage();

    void setImage(b_2 request);
}
