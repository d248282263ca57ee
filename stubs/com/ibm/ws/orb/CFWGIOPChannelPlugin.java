/*
 * Stand-in for the application server's channel framework GIOP channel, which is not rebuilt here.
 */
package com.ibm.ws.orb;

import com.ibm.CORBA.channel.giop.GIOPChannelPlugin;

public class CFWGIOPChannelPlugin implements GIOPChannelPlugin {
}
