/*
 * Marker Plugin type for the GIOP channel; it adds no methods.
 */
package com.ibm.CORBA.channel.giop;

import com.ibm.CORBA.iiop.Plugin;

public interface GIOPChannelPlugin extends Plugin {
}
