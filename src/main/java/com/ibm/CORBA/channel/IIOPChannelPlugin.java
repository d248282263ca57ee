/*
 * A Plugin reporting whether ORB work queues are always or never used.
 */
package com.ibm.CORBA.channel;

import com.ibm.CORBA.channel.orb.ORBWorkQueueUsePolicy;
import com.ibm.CORBA.iiop.Plugin;

public interface IIOPChannelPlugin extends Plugin {
    ORBWorkQueueUsePolicy getOrbWorkQueueUsePolicy();
}
