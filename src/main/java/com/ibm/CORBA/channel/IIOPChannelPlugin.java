package com.ibm.CORBA.channel;

import com.ibm.CORBA.channel.orb.ORBWorkQueueUsePolicy;
import com.ibm.CORBA.iiop.Plugin;

/** The channel framework's IIOP channel; a host supplies it. */
public interface IIOPChannelPlugin extends Plugin {
    ORBWorkQueueUsePolicy getOrbWorkQueueUsePolicy();
}
