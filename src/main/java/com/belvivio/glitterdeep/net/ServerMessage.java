/*
 * Title and message text sent by the server, as in Player's motd.
 */
package com.belvivio.glitterdeep.net;

public class ServerMessage {

    public String message;
    public String title;
    
}
