/*
 * Stand-in for the application server's channel framework IIOP channel, which is not rebuilt here.
 */
package com.ibm.ws.orb;

import com.ibm.CORBA.channel.IIOPChannelPlugin;
import com.ibm.CORBA.channel.orb.ORBWorkQueueUsePolicy;

public class CFWIIOPChannelPlugin implements IIOPChannelPlugin {
    public ORBWorkQueueUsePolicy getOrbWorkQueueUsePolicy() {
        return ORBWorkQueueUsePolicy.valueOf(System.getProperty("com.ibm.ws.orb.workQueueUsePolicy", "ALWAYS"));
    }
}
