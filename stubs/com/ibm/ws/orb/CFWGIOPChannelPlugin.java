/*
 * Stand-in for the application server's channel framework GIOP channel, which is not rebuilt here.
 * Its presence alone puts the ORB in CFW mode.
 */
package com.ibm.ws.orb;

import com.ibm.CORBA.channel.giop.GIOPChannelPlugin;
import com.ibm.CORBA.iiop.ORB;

public class CFWGIOPChannelPlugin implements GIOPChannelPlugin {
    public void init(ORB orb) {
    }
}
