/*
 * Sync response that also carries the username of a newly created account.
 */
package com.belvivio.glitterdeep.net;

import com.belvivio.net.SyncResponse;

public class CreateAccountResponse extends SyncResponse {

    public String username;
}
