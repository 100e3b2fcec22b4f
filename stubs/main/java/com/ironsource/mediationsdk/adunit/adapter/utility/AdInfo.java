package com.ironsource.mediationsdk.adunit.adapter.utility;

/**
 * Stand-in for IronSource's ad info (the SDK is not served): an ad that the stand-in delivers.
 */
public class AdInfo {
}
