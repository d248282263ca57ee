/*
 * The two choices an IIOPChannelPlugin reports for ORB work queue use.
 */
package com.ibm.CORBA.channel.orb;

public enum ORBWorkQueueUsePolicy {
    ALWAYS, NEVER
}
