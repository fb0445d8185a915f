package net.mivorio.dev459376.app647429;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {
    /**
     * Only the decode format is set; other builder settings stay unchanged.
     */
    @Override
    public final void a(f_2 builder) {
        // Prefer ARGB_8888 when decoding images
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
