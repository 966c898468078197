/*
 * A server-synced tournament whose ticket bundle reports this tournament as its source. postLoad
 * links the bundle and stamps the local sync time. secondsRemaining counts down from expires_in
 * using that time: with expires_in 120 and 30 s elapsed it gives 90.
 */
package com.belvivio.glitterdeep.net;

import com.belvivio.net.ServerObject;

public class Tournament extends ServerObject implements Bundle.ISource {

    public int campaign_id;
    public State state;
    public String symbol;
    public long vp;
    public Bundle ticket_bundle;
    public RankReward[] rewards;
    public float expires_in;
    public static enum State {
        scheduled,
        announced,
        running,
        complete
    }

    /**
     * Field for keeping track of the last time we sync'd from server.
     */
    private long lastUpdateTime;

    @Override
    public int bundleSourceId() { return id; }

    @Override
    public String bundleSourceSymbol() { return symbol; }

    @Override
    public String bundleSourceType() { return "tournament"; }

    @Override
    public void postLoad() {
        super.postLoad();
        ticket_bundle.setSource(this);
        lastUpdateTime = System.currentTimeMillis();
    }

    /**
     * Expects rewards ordered by ascending starting_rank and returns the last tier starting at or
     * below rank. With starts 1, 4 and 11, rank 5 gives 1, rank 20 gives 2 and rank 0 gives -1.
     */
    public int rankRewardIndexFor(int rank) {
        for (int i = 0; i < rewards.length; i++) {
            if (rewards[i].starting_rank > rank) {
                return i - 1;
            }
        }
        return rewards.length - 1;
    }

    public float secondsRemaining() {
        return expires_in - (System.currentTimeMillis() - lastUpdateTime) / 1000f;
    }

    public static class RankReward {
        public int starting_rank;
        public Bundle.Content[] content;
    }
}
