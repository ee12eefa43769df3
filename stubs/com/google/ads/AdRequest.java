// Stand-in for the AdMob ad SDK, which can't be had here: a request that carries nothing.
package com.google.ads;

/**
 * Has no members, unlike AdMob's legacy AdRequest, which carries targeting such as keywords.
 */
public class AdRequest {
}
