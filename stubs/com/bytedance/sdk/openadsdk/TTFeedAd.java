// Stand-in for the ByteDance ad SDK's TTFeedAd: one loaded feed ad. The app's code names it only
// as a type so far; it has no members yet.
package com.bytedance.sdk.openadsdk;

public interface TTFeedAd {
}
