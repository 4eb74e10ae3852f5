package com.aviary.android.feather.sdk;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

/**
 * Stand-in for the image editor SDK (com.aviary.android.feather.sdk.AviaryIntent), an outside app.
 * Its intents target the stand-in content service and the stand-in editor, which returns the
 * image it got.
 */
public final class AviaryIntent {
    static final String EXTRA_OUTPUT_FORMAT = "output-format";

    private AviaryIntent() {
    }

    public static Intent createCdsInitIntent(Context context) {
        return new Intent(context, AviaryCdsService.class);
    }

    public static class Builder {
        private final Context context;
        private Uri data;
        private Bitmap.CompressFormat outputFormat = Bitmap.CompressFormat.JPEG;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setData(Uri data) {
            this.data = data;
            return this;
        }

        public Builder withOutputFormat(Bitmap.CompressFormat outputFormat) {
            this.outputFormat = outputFormat;
            return this;
        }

        public Intent build() {
            Intent intent = new Intent(context, FeatherActivity.class);
            intent.setData(data);
            intent.putExtra(EXTRA_OUTPUT_FORMAT, outputFormat.name());
            return intent;
        }
    }
}
