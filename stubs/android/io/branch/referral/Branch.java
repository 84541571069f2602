/*
 * Stand-in for io.branch.sdk.android:library (Branch deep links), which cannot be had here: the
 * link service's server is out of reach, so a session reads the link's data from the opening
 * Uri's own query parameters (e.g. ?event=<uid> or ?transfer_invited_qr=<code>) and hands them to
 * the callback as the content metadata. No Uri (or one without parameters): no data, no error.
 */
package io.branch.referral;

import android.app.Activity;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import io.branch.indexing.BranchUniversalObject;
import io.branch.referral.util.ContentMetadata;
import io.branch.referral.util.LinkProperties;

public class Branch {
    private Branch() {
    }

    public static InitSessionBuilder sessionBuilder(Activity activity) {
        return new InitSessionBuilder();
    }

    public interface BranchUniversalReferralInitListener {
        void onInitFinished(BranchUniversalObject branchUniversalObject, LinkProperties linkProperties, BranchError error);
    }

    /**
     * Branch's builder also offers withDelay and reInit, but only init exists here.
     */
    public static class InitSessionBuilder {
        private BranchUniversalReferralInitListener callback;
        private Uri data;

        InitSessionBuilder() {
        }

        public InitSessionBuilder withCallback(BranchUniversalReferralInitListener callback) {
            this.callback = callback;
            return this;
        }

        public InitSessionBuilder withData(Uri data) {
            this.data = data;
            return this;
        }

        /** Answers the callback on the main thread, after the caller's own work, as a session would. */
        public void init() {
            // With no callback nothing happens here, while Branch would still open a session.
            if (callback == null) {
                return;
            }
            BranchUniversalObject universalObject = null;
            LinkProperties linkProperties = null;
            if (data != null && data.isHierarchical() && !data.getQueryParameterNames().isEmpty()) {
                ContentMetadata metadata = new ContentMetadata();
                for (String name : data.getQueryParameterNames()) {
                    metadata.addCustomMetadata(name, data.getQueryParameter(name));
                }
                universalObject = new BranchUniversalObject().setContentMetadata(metadata);
                linkProperties = new LinkProperties();
            }
            BranchUniversalReferralInitListener listener = callback;
            BranchUniversalObject result = universalObject;
            LinkProperties properties = linkProperties;
            new Handler(Looper.getMainLooper()).post(() -> listener.onInitFinished(result, properties, null));
        }
    }
}
