/*
 * API session that also carries the signed-in player.
 */
package com.belvivio.glitterdeep.net;

import com.belvivio.net.ApiClient;

public class GlitterdeepUser extends ApiClient.Session {

    public Player player;
}
