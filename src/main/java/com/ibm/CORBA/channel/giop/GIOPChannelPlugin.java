package com.ibm.CORBA.channel.giop;

import com.ibm.CORBA.iiop.Plugin;

/** The channel framework's GIOP channel; a host supplies it. */
public interface GIOPChannelPlugin extends Plugin {
}
