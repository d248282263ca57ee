/*
 * Resolves the corbaloc part through the superclass to a naming context, then looks up the name
 * after '#' in it with resolve_str.
 */
package com.ibm.rmi.corba;

import org.omg.CORBA.UserException;
import org.omg.CosNaming.NamingContextExtHelper;

/** corbaname:<corbaloc addresses>[/key]#a/b, resolved through the NameService's NamingContextExt. */
public class Corbaname extends Corbaloc {
    public Corbaname(String s) { super(s); }

    public org.omg.CORBA.Object resolve(ORB orb) {
        org.omg.CORBA.Object ctx = super.resolve(orb);
        try {
            // An empty name returns the naming context itself.
            return name.isEmpty() ? ctx : NamingContextExtHelper.narrow(ctx).resolve_str(name);
        } catch (UserException e) {
            throw bad(name + ": " + e);
        }
    }
}
