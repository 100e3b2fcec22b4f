package com.ironsource.mediationsdk.model;

/**
 * Stand-in for IronSource's ad placement (the SDK is not served): its name and its reward.
 */
public class Placement {

    private final String mPlacementName;
    private final String mRewardName;
    private final int mRewardAmount;

    public Placement(String placementName, String rewardName, int rewardAmount) {
        mPlacementName = placementName;
        mRewardName = rewardName;
        mRewardAmount = rewardAmount;
    }

    public String getPlacementName() {
        return mPlacementName;
    }

    public String getRewardName() {
        return mRewardName;
    }

    public int getRewardAmount() {
        return mRewardAmount;
    }

    @Override
    public String toString() {
        return mPlacementName + " " + mRewardName + " " + mRewardAmount;
    }
}
