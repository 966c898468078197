/*
 * Leaderboard entries, each holding a player's id, name, rank and score.
 */
package com.belvivio.glitterdeep.net;

public class Leaderboard {

    public Entry[] entries;

    public static class Entry {

        public int player_id;
        public String player_name;
        public int rank;
        public int score;
    }
}
