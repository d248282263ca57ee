/*
 * Stand-in for the application server's channel framework IIOP channel, which is not rebuilt here.
 * It only puts the ORB in CFW mode and answers the work queue policy that the system property
 * com.ibm.ws.orb.workQueueUsePolicy names (ALWAYS by default).
 */
package com.ibm.ws.orb;

import com.ibm.CORBA.channel.IIOPChannelPlugin;
import com.ibm.CORBA.channel.orb.ORBWorkQueueUsePolicy;
import com.ibm.CORBA.iiop.ORB;

public class CFWIIOPChannelPlugin implements IIOPChannelPlugin {
    public void init(ORB orb) {
    }

    public ORBWorkQueueUsePolicy getOrbWorkQueueUsePolicy() {
        return ORBWorkQueueUsePolicy.valueOf(System.getProperty("com.ibm.ws.orb.workQueueUsePolicy", "ALWAYS"));
    }
}
