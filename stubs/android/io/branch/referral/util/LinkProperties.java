/*
 * Stand-in for io.branch.sdk.android:library (Branch deep links), which cannot be had here: the
 * link service's server is out of reach, so a session reads the link's data from the opening
 * Uri's own query parameters (e.g. ?event=<uid> or ?transfer_invited_qr=<code>) and hands them to
 * the callback as the content metadata. No Uri (or one without parameters): no data, no error.
 */
package io.branch.referral.util;

/** The link's own properties (channel, campaign...): none are read by the app. */
public class LinkProperties {
}
