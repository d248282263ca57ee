package com.ibm.rmi.pi;

import com.ibm.rmi.corba.ORB;

import org.omg.CORBA.LocalObject;
import org.omg.IOP.Codec;
import org.omg.IOP.CodecFactory;
import org.omg.IOP.Encoding;
import org.omg.IOP.CodecFactoryPackage.UnknownEncoding;

/** STUB until the data-plane issue: CDR encapsulation codecs, GIOP 1.0 to 1.2. */
public class CodecFactoryImpl extends LocalObject implements CodecFactory {
    private final ORB orb;

    public CodecFactoryImpl(ORB orb) {
        this.orb = orb;
    }

    public Codec create_codec(Encoding enc) throws UnknownEncoding {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }
}
