/*
 * Stand-in for com.github.Drjacky:ImagePicker (ImagePicker and its Builder), which no registry here
 * serves. The builder the Kotlin screens call hands them an Intent for the system picker
 * (ACTION_GET_CONTENT, image/*); the screens launch it, and the picked image's Uri comes back as
 * the result's data. There is no camera, crop or resize step here: those builder calls are kept
 * for the callers only.
 */
package com.github.drjacky.imagepicker;

import android.app.Activity;
import android.content.Intent;

import com.github.drjacky.imagepicker.constant.ImageProvider;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public class ImagePicker {
    /** The result code of a failed pick (the system picker itself never answers with it). */
    public static final int RESULT_ERROR = 64;

    public static Builder with(Activity activity) {
        return new Builder(activity);
    }

    /** The message to show for a RESULT_ERROR result. */
    public static String getError(Intent data) {
        // The data is ignored and the message is fixed; the library reads the error message from
        // the result Intent.
        return "The image could not be picked";
    }

    public static class Builder {
        Builder(Activity activity) {
        }

        public Builder provider(ImageProvider provider) {
            return this;
        }

        public Builder crop() {
            return this;
        }

        public Builder cropOval() {
            return this;
        }

        public Builder cropFreeStyle() {
            return this;
        }

        public Builder maxResultSize(int width, int height, boolean keepRatio) {
            return this;
        }

        /** Hands the picker's Intent to onResult, which launches it for a result. */
        public void createIntentFromDialog(Function1<? super Intent, Unit> onResult) {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            onResult.invoke(intent);
        }
    }
}
