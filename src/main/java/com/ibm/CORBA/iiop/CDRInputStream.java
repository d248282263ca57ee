package com.ibm.CORBA.iiop;

import com.ibm.rmi.iiop.CDRReader;

public class CDRInputStream extends CDRReader {
}
